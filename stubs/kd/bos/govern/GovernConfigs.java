/*
 * Stand-in for the platform's governance settings.
 */
package kd.bos.govern;

public class GovernConfigs {

    public static boolean getBreakerEnable() {
        return Boolean.getBoolean("breaker.enable");
    }
}
