package com.lanredex;

import android.content.Context;

/**
 * Looks the SDK's resources up by name, so the SDK needs no R class of the app that holds them.
 */
public class Res {

    public static int layout(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int style(Context context, String name) {
        return id(context, name, "style");
    }

    public static int Id(Context context, String name) {
        return id(context, name, "id");
    }

    public static int drawable(Context context, String name) {
        return id(context, name, "drawable");
    }

    /**
     * An attribute the app does not declare is taken from the framework's.
     */
    public static int attr(Context context, String name) {
        int id = id(context, name, "attr");
        // A 0 from the app's own package sends the lookup to package android.
        return id != 0 ? id : context.getResources().getIdentifier(name, "attr", "android");
    }

    private static int id(Context context, String name, String type) {
        // getIdentifier gives 0, not an exception, when the package holds no resource of that name
        // and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
