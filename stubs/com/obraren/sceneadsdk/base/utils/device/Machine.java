/*
 * Stand-in for the maker's ad SDK (not served by any registry): only the member the
 * anti-addiction SDK calls. It answers the device's Android id.
 */
package com.obraren.sceneadsdk.base.utils.device;

import android.content.Context;
import android.provider.Settings;

public final class Machine {

    private Machine() {
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
