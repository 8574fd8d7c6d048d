/*
 * Resolves resource ids by name and type with Resources.getIdentifier in the package of a context
 * held statically; SetContext must run first, since every lookup dereferences that context.
 */
package com.garbevel.downloader;

import android.content.Context;

/**
 * Looks resources up by name in the package of the context given to SetContext.
 */
public class RR {
    private static Context sContext;

    public static void SetContext(Context context) {
        sContext = context;
    }

    /**
     * getIdentifier gives 0 for an unknown name or type rather than throwing, so callers must
     * check for 0 themselves.
     */
    private static int get(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static int string(String name) {
        return get(name, "string");
    }

    public static int layout(String name) {
        return get(name, "layout");
    }

    public static int id(String name) {
        return get(name, "id");
    }

    public static int drawable(String name) {
        return get(name, "drawable");
    }
}
