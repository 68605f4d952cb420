/*
 * Stand-in for Fabric's SDK entry point (no registry serves it): starts no kit, as crash
 * reporting is not rebuilt here.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
