/*
 * Reports the bundled Kotlin runtime version, or null when that class cannot load.
 */
package app.components;

import kotlin.KotlinVersion;

public final class KotlinVersionUtil {
    public static String getKotlinVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
