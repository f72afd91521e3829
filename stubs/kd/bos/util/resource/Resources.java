/*
 * Stand-in for the platform's resources: no bundles ship.
 */
package kd.bos.util.resource;

public class Resources {

    public static String getString(String text, String key, String project) {
        return text;
    }
}
