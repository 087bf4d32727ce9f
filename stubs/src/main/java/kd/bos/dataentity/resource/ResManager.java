// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.dataentity.resource;

/**
 * Localised texts: this stand-in has one language, so the text is given back as it is.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
