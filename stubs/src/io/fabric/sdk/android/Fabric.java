/*
 * Stand-in for Fabric, the crash-reporting host, which is not served: it takes the kits that the
 * app hands it and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Starts no kit here and ignores its arguments.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
