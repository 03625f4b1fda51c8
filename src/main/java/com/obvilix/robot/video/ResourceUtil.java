/*
 * Looks up resource IDs at run time by name in the app's own package, one helper per resource
 * type, each a thin call to Resources.getIdentifier.
 */
package com.obvilix.robot.video;

import android.content.Context;

public class ResourceUtil {
    /**
     * Each helper returns 0 when no resource of that name and type exists, so callers should check
     * for 0 before using the ID.
     */
    public static int getLayoutId(Context context, String id) {
        return context.getResources().getIdentifier(id, "layout", context.getPackageName());
    }

    public static int getStringId(Context context, String id) {
        return context.getResources().getIdentifier(id, "string", context.getPackageName());
    }

    public static int getDrawableId(Context context, String id) {
        return context.getResources().getIdentifier(id, "drawable", context.getPackageName());
    }

    public static int getStyleId(Context context, String id) {
        return context.getResources().getIdentifier(id, "style", context.getPackageName());
    }

    public static int getId(Context context, String id) {
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
    }

    public static int getColorId(Context context, String colorId) {
        return context.getResources().getIdentifier(colorId, "color", context.getPackageName());
    }
}
