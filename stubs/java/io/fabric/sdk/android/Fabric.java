package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, the crash-reporting host, which no registry here serves: with() starts no
 * service and reports nothing.
 */
public class Fabric {
    /**
     * This stub ignores context and kits, unlike Fabric, which starts each kit it is given.
     */
    public static void with(Context context, Object... kits) {
    }
}
