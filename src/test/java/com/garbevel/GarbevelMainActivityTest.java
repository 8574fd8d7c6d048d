/*
 * Tests the game's main activity: launch from the package's launch intent, immersive mode when
 * focus arrives, and the static paused flag. It also checks how lifecycle hooks and activity
 * results reach modules registered by class name, callbacks keyed by request code, and loader
 * slaves. Every recorder writes into one static list with a prefix, and recorded filters the list
 * by that prefix.
 */
package com.garbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galbera.juicyfruit.Main;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.ideaworks3d.marmalade.LoaderActivitySlave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GarbevelMainActivityTest {
    /**
     * Static, because modules are built by the activity from class names and the test holds no
     * instance to ask.
     */
    static final List<String> calls = new ArrayList<String>();

    /** Declares only onResume, and throws there. */
    public static class FaultyModule {
        public void onResume() {
            calls.add("module faulty onResume");
            // Throwing checks that a failing module does not keep the next module from getting the
            // same hook.
            throw new IllegalStateException("module fault");
        }
    }

    /**
     * Each method has a hook's name and parameters and records the call under the "module "
     * prefix.
     */
    public static class RecordingModule {
        public void onCreate(Bundle state) { calls.add("module onCreate"); }
        public void onStart() { calls.add("module onStart"); }
        public void onResume() { calls.add("module onResume"); }
        public void onPause() { calls.add("module onPause"); }
        public void onStop() { calls.add("module onStop"); }
        public void onDestroy() { calls.add("module onDestroy"); }
        public void onNewIntent(Intent intent) { calls.add("module onNewIntent " + intent.getAction()); }
        public void onActivityResult(int request, int result, Intent data) {
            calls.add("module onActivityResult " + request + " " + result + " " + data.getAction());
        }
        public void onWindowFocusChanged(boolean hasFocus) { calls.add("module onWindowFocusChanged " + hasFocus); }
        public void onSaveInstanceState(Bundle state) { calls.add("module onSaveInstanceState"); }
    }

    @Before
    public void clear() {
        // The list is static and outlives each test instance, so it is emptied before every test.
        calls.clear();
    }

    /** Modules and slaves stay attached from one test to the next: each test reads its own kind. */
    static List<String> recorded(String kind) {
        // Keeps entries in recording order, with the prefix cut off.
        List<String> result = new ArrayList<String>();
        for (String call : calls) {
            if (call.startsWith(kind)) {
                result.add(call.substring(kind.length()));
            }
        }
        return result;
    }

    public static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is not Main.
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    /** Starts the game as Android does, from the package's launch intent. */
    public static ActivityController<Main> launch() {
        // setup takes Main through create, start, post-create, resume and visible, so callers get
        // a resumed activity.
        return Robolectric.buildActivity(Main.class, launchIntent()).setup();
    }

    @Test
    public void launchIntentStartsMainResumedAndImmersiveOnFocus() {
        ActivityController<Main> controller = launch();
        Main main = controller.get();
        assertSame(main, LoaderActivity.m_Activity);
        assertFalse(GarbevelMainActivity.isPaused());
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // No immersive flags are set at resume; they are set only once the window gets focus.
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        controller.windowFocusChanged(true);
        assertEquals(immersive, main.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        controller.pause();
        assertTrue(GarbevelMainActivity.isPaused());
    }

    @Test
    public void registeredModulesGetEveryHookAndAFaultyOneStopsNone() {
        // The expected list shows the faulty module's onResume before the recording one's,
        // matching registration order, and the unknown class name is skipped without breaking
        // launch.
        GarbevelMainActivity.Modules_Register(FaultyModule.class.getName());
        GarbevelMainActivity.Modules_Register(RecordingModule.class.getName());
        GarbevelMainActivity.Modules_Register("no.such.Module");
        // onSaveInstanceState is registered as an extra hook name for RecordingModule, and the
        // expected list shows it forwarded.
        GarbevelMainActivity.Modules_RegisterMethod(RecordingModule.class, "onSaveInstanceState");
        ActivityController<Main> controller = launch();
        controller.windowFocusChanged(true).newIntent(new Intent("push"));
        controller.get().onActivityResult(7, Activity.RESULT_OK, new Intent("result"));
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();
        // RESULT_OK is -1, hence "7 -1 result"; each hook appears once, from RecordingModule,
        // except the faulty onResume.
        assertEquals(Arrays.asList("onCreate", "onStart", "faulty onResume", "onResume",
                "onWindowFocusChanged true", "onNewIntent push", "onActivityResult 7 -1 result",
                "onSaveInstanceState", "onPause", "onStop", "onDestroy"), recorded("module "));
    }

    @Test
    public void activityResultReachesOnlyTheCallbackOfItsRequestCode() {
        Main main = launch().get();
        GarbevelMainActivity.IGarbevelActivityResult callback = new GarbevelMainActivity.IGarbevelActivityResult() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                calls.add("callback " + requestCode + " " + resultCode);
            }
        };
        // Only request code 42 is tied to the callback: 41 misses it, and after unregistering
        // nothing reaches it, leaving "42 0" since RESULT_CANCELED is 0.
        main.registerGarbevelActivity(42, callback);
        main.onActivityResult(41, Activity.RESULT_OK, null);
        main.onActivityResult(42, Activity.RESULT_CANCELED, null);
        main.unregisterGarbevelActivity(42);
        main.onActivityResult(42, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("42 0"), recorded("callback "));
    }

    @Test
    public void slavesGetTheActivityLifecycleAndResults() {
        // Nothing is done with the slave besides constructing it, and the expected calls show that
        // is enough for it to be attached.
        new LoaderActivitySlave() {
            @Override protected void onResume() { calls.add("slave onResume"); }
            @Override protected void onPause() { calls.add("slave onPause"); }
            @Override public void onDestroy() { calls.add("slave onDestroy"); }
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
                calls.add("slave onActivityResult " + requestCode + " " + resultCode);
            }
        };
        ActivityController<Main> controller = launch();
        controller.get().onActivityResult(3, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // Stop is not overridden, so only resume, the result, pause and destroy are recorded.
        assertEquals(Arrays.asList("onResume", "onActivityResult 3 -1", "onPause", "onDestroy"),
                recorded("slave "));
    }
}
