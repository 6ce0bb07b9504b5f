package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the Android support library: the permission check handed on to the framework.
 */
public class ContextCompat {
    /**
     * Unlike the support library, this calls Context.checkSelfPermission, which exists only from
     * API 23.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
