/*
 * Extends the Marmalade LoaderActivity so that modules, named by class at runtime, receive this
 * activity's lifecycle callbacks. Modules_Register loads a class, keeps one instance of it and
 * lists it under a fixed set of callback names. Each overridden callback first runs the base
 * implementation and then calls Modules_Invoke, which looks up the classes registered for that
 * name and reflectively calls the matching method on each stored instance. Callers can also
 * register an IGarbevelActivityResult per request code to receive activity results. A static
 * paused flag tracks onPause and onResume for isPaused.
 */
package com.garbevel;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class GarbevelMainActivity extends LoaderActivity {

    private static final String TAG = "GarbevelMain";
    /**
     * Static, so isPaused can read it without an instance. It starts true, onResume clears it and
     * onPause sets it again.
     */
    private static boolean paused = true;

    /**
     * Holds one instance per module class, created on first registration and used by every
     * dispatch. Being static, it outlives any single activity instance.
     */
    private static final Map<Class<?>, Object> Modules_instances = new HashMap< Class<?>, Object>();
    /**
     * Maps a callback name to the module classes to notify, in registration order. The
     * LinkedHashSet means a class added twice for the same name is still called once.
     */
    private static final Map<String, Collection<Class<?>>> Modules_handlers = new HashMap<String,Collection<Class<?>>>();


    /**
     * Adds cls to the set for method and creates the set on first use. It is protected, so
     * subclasses can add callback names that Modules_Register does not cover.
     */
    protected static void Modules_RegisterMethod(final Class<?> cls, final String method) {
        Log.d (TAG, "Modules_RegisterMethod("
                + cls.getName() +", "
                + method + ")");
        try {
            if (Modules_handlers.containsKey(method)) {
                Modules_handlers.get(method).add(cls);
            } else {
                final Collection<Class< ?>> tmp = new LinkedHashSet<Class<?>>();
                tmp.add(cls);
                Modules_handlers.put(method, tmp);
            }
        } catch (final Exception e) {
            Log.e (TAG, e.toString());
        }
    }


    /**
     * The class must be loadable by name and have an accessible no-argument constructor; otherwise
     * the failure is logged and nothing is registered. Registering the same class again reuses its
     * stored instance.
     */
    public static void Modules_Register (final String className) {
        Log.d (TAG, "Modules_Register(" + className + ")");
        try {
            final Class<?> cls = Class.forName(className);
            if (null == cls) {
                throw new ClassNotFoundException(className);
            }
            final Method[] methods = cls.getDeclaredMethods();
            Log.d (TAG, "There are #" + methods.length + " methods:");
            for (int i = 0; i < methods.length; ++i) {
                Log.v(TAG, "  " + methods[i].toString());
            }

            if (!Modules_instances.containsKey(cls)) {
                Modules_instances.put(cls, cls.newInstance());
            }

            // Only these nine names are registered here. onSaveInstanceState and onBackPressed are
            // dispatched below too, but Modules_Invoke finds no handlers for them unless
            // Modules_RegisterMethod added them.
            Modules_RegisterMethod (cls, "onCreate");
            Modules_RegisterMethod (cls, "onStart");
            Modules_RegisterMethod (cls, "onPause");
            Modules_RegisterMethod (cls, "onResume");
            Modules_RegisterMethod (cls, "onStop");
            Modules_RegisterMethod (cls, "onDestroy");
            Modules_RegisterMethod (cls, "onActivityResult");
            Modules_RegisterMethod (cls, "onNewIntent");
            Modules_RegisterMethod (cls, "onWindowFocusChanged");

        } catch (final IllegalAccessException e) {
            Log.e (TAG, "Access denied to " + className + ". " + e.toString());
        } catch (final InstantiationException e) {
            Log.e (TAG, "Can't create instance of " + className + ". " + e.toString());
        } catch (final ClassNotFoundException e) {
            Log.e (TAG, "Class " + className + " not found.");
        }
    }


    /**
     * First tries an exact lookup built from the runtime classes of args, then falls back to
     * matching by name and argument count. Only methods declared by cls itself are searched, not
     * inherited ones.
     */
    protected void Modules_InvokeClassMethod(final Class<?> cls, final String method, final Object... args)
            throws Exception
    {
        Method m = null;
        final String className = cls.getName();
        try {
            final Class<?>[] signature;
            if (args.length > 0) {
                signature = new Class<?>[args.length];    // FIXME: null is possible
                for (int i = 0, n = args.length; i < n; ++i) {
                    final Object value = args[i];
                    // getClass on a null argument, such as a null savedInstanceState or result
                    // Intent, throws NullPointerException, and the catch below sends the call to
                    // the name-and-count search.
                    final Class<?> type = value.getClass();
                    Log.v (TAG, "  #" + i + ". " + (null == value ? "<null>" : value.toString())
                            + " [" + type.toString() + "]"
                    );
                    signature[i] = type;
                }
            } else {
                // getDeclaredMethod treats a null parameter list as empty, so this finds the
                // no-argument overload.
                signature = null;
            }
            // The exact lookup misses primitive parameters. For example, onActivityResult passes
            // Integer, Integer, Intent, so a module's onActivityResult(int, int, Intent) is not
            // found here and is picked up by the count search.
            m = cls.getDeclaredMethod(method, signature);
        } catch (final NoSuchMethodException ex) {
            // fall back to a manual search by name and parameter count below
        } catch (final NullPointerException ex) {
            // a null argument has no type; fall back to the manual search below
        }

        if (null == m) {
            // getDeclaredMethods returns methods in no particular order, so when several overloads
            // have the same parameter count, which one is chosen is not fixed.
            final Method[] methods = cls.getDeclaredMethods();
            for (int i = 0; i < methods.length; ++i) {
                if (!method.equals(methods[i].getName())) {
                    continue;
                }
                if (methods[i].getParameterTypes().length != args.length) {
                    continue; // only the parameter count is compared
                }
                m = methods[i]; // the last match wins
                Log.v (TAG, "Found method: '" + m.toString() + "'");
            }
            if (null == m) {
                Log.w (TAG, "Method '" + method + "' not found");
            }
            else {
                Log.v (TAG, "Best match method: '" + m.toString() + "'");
            }
        }

        if (null == m) {
            throw new NoSuchMethodException (
                    className + ":" + method + "(" + args.toString() + ")"
            );
        }

        // invoke unboxes Integer to int and checks argument types. A type mismatch after the
        // count-only match raises IllegalArgumentException, and an exception thrown inside the
        // module arrives wrapped in InvocationTargetException.
        m.invoke(Modules_instances.get(cls), args);
    }


    /**
     * Calls method on each registered module in order. A failure in one module is logged and does
     * not stop the others, and no exception reaches the lifecycle caller.
     */
    protected void Modules_Invoke (final String method, final Object... args) {
        Log.d (TAG, "Modules_Invoke(" + method + ", #" + args.length + ")");
        try {
            final Collection<Class<?>> handlers = Modules_handlers.get(method);
            if (null != handlers) {
                for (final Class<?> cls : handlers) {
                    final String className = cls.getName();
                    try {
                        Log.v(TAG, "Trying class " + className + "...");
                        Modules_InvokeClassMethod(cls, method, args);
                    } catch (NoSuchMethodException ex) {
                        Log.w(TAG, "No such method: " + className + ":" + method + " (" + ex.toString() + ")");
                    } catch (InvocationTargetException ex) {
                        Log.w(TAG, "Invocation caused exception: " + className + ":" + method + " (" + ex.getCause().toString() + ")");
                    } catch (Exception ex) {
                        Log.w(TAG, "Can't invoke: " + className + ":" + method + " (" + ex.toString() + ")");
                    }
                }
            } else {
                Log.w(TAG, "There are no handlers for method " + method);
            }
        } catch (final Exception e) {
            Log.e (TAG, e.toString());
        }
    }


    /**
     * Receives a result whose request code was registered through registerGarbevelActivity.
     */
    public interface IGarbevelActivityResult
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Static and keyed by request code. Registering the same code again replaces the earlier
     * callback, and an entry stays until unregisterGarbevelActivity removes it.
     */
    static Map<Integer, IGarbevelActivityResult> garbevelActivityResults = new HashMap<Integer, IGarbevelActivityResult>();

    public void registerGarbevelActivity(int requestCode, IGarbevelActivityResult callback)
    {
        garbevelActivityResults.put(requestCode, callback);
    }

    public void unregisterGarbevelActivity(int requestCode)
    {
        garbevelActivityResults.remove(requestCode);
    }

    /**
     * Reports the last onPause or onResume of any instance of this activity, since the flag is
     * static.
     */
    public static boolean isPaused()
    {
        return paused;
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data)
    {
        Log.v(TAG, "onActivityResult request=" + requestCode + " result=" + result + " Intent=" + data);

        super.onActivityResult(requestCode, result, data);

        Modules_Invoke ("onActivityResult", requestCode, result, data);

        // Runs after the modules have been notified. The callback stays registered after the call,
        // so later results with the same code reach it too.
        IGarbevelActivityResult callback = GarbevelMainActivity.garbevelActivityResults.get(requestCode);
        if (null != callback)
        {
            Log.d(TAG, "onActivityResult sended to " + callback);
            callback.onActivityResult(requestCode, result, data);
        }
    }

    /**
     * Does nothing below API 19 (KitKat). The sticky immersive flag lets the bars reappear briefly
     * on a swipe and then hide again on their own.
     */
    protected void hideSystemUI() {
        // immersive full screen: hide status and navigation bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN          // hide status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION     // hide nav bar
            );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.v (TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        Modules_Invoke ("onWindowFocusChanged", hasFocus);
        // The flags are reapplied each time the window regains focus, after the modules have seen
        // the change.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.v (TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        Modules_Invoke ("onSaveInstanceState", outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v (TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Modules run after super.onCreate, so the base loader is already set up when any module's
        // onCreate runs.
        Modules_Invoke ("onCreate", savedInstanceState);
    }

    @Override
    protected void onStart() {
        Log.v (TAG, "onStart");
        super.onStart();
        Modules_Invoke ("onStart");
    }

    @Override
    protected void onPause() {
        Log.v (TAG, "onPause");
        super.onPause();
        // Set after super.onPause but before the modules are told, so a module that reads isPaused
        // in its own onPause already sees true.
        paused = true;
        Modules_Invoke ("onPause");
    }

    @Override
    protected void onResume() {
        Log.v (TAG, "onResume");
        super.onResume();
        // Cleared before the modules' onResume runs, so isPaused returns false inside it.
        paused = false;

        Modules_Invoke ("onResume");
    }

    @Override
    protected void onStop() {
        Log.v (TAG, "onStop");
        super.onStop();
        Modules_Invoke ("onStop");
    }

    @Override
    protected void onDestroy() {
        Log.v (TAG, "onDestroy");
        super.onDestroy();

        Modules_Invoke ("onDestroy");
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.v (TAG, "onNewIntent");
        super.onNewIntent(intent);
        Modules_Invoke ("onNewIntent", intent);
    }

    @Override
    public void onBackPressed()
    {
        Log.v (TAG, "onBackPressed");
        super.onBackPressed();
        Modules_Invoke ("onBackPressed");
    }
}
