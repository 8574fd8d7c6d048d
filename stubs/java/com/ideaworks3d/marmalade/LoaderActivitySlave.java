package com.ideaworks3d.marmalade;

import android.content.Intent;

/**
 * Stand-in for the Marmalade engine's activity slave: creating one attaches it to the engine, and
 * LoaderActivity hands it the activity's lifecycle. Each hook does nothing unless overridden.
 */
public class LoaderActivitySlave {
    public LoaderActivitySlave() {
        synchronized (LoaderActivity.slaves) {
            LoaderActivity.slaves.add(this);
        }
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
