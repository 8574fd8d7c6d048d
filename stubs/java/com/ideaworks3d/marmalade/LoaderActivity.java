package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Marmalade engine's Java side (not served by any registry): the activity that
 * hosts the native game. It publishes itself as m_Activity and hands onResume, onPause, onDestroy
 * and onActivityResult to every attached LoaderActivitySlave.
 */
public class LoaderActivity extends Activity {
    public static LoaderActivity m_Activity;

    static final List<LoaderActivitySlave> slaves = new ArrayList<LoaderActivitySlave>();

    private static List<LoaderActivitySlave> slaves() {
        synchronized (slaves) {
            return new ArrayList<LoaderActivitySlave>(slaves);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LoaderActivitySlave slave : slaves()) {
            slave.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LoaderActivitySlave slave : slaves()) {
            slave.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LoaderActivitySlave slave : slaves()) {
            slave.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (LoaderActivitySlave slave : slaves()) {
            slave.onActivityResult(requestCode, resultCode, data);
        }
    }
}
