/*
 * Stand-in for the maker's ad SDK (not served by any registry): only the member the
 * anti-addiction SDK calls. It is never in debug mode.
 */
package com.obraren.sceneadsdk.adcore.core;

public final class SceneAdSdk {

    private SceneAdSdk() {
    }

    public static boolean isDebug() {
        return false;
    }
}
