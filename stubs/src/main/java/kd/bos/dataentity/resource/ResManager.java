// Stand-in for the host platform: the multi-language text resources.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Only one language is kept, so the given text is the result.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
