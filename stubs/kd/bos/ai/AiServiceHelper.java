/*
 * Stand-in for the platform's AI service: answers the text it was given.
 */
package kd.bos.ai;

public class AiServiceHelper {

    public static String chat(String model, String text) {
        return text;
    }
}
