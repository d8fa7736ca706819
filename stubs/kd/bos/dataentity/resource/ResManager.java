// Stand-in of the host platform: resource strings are returned as given, formatted with their arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return String.format(text, args);
    }

    public static String getLanguage() {
        return System.getProperty("fi.language", "zh_CN");
    }
}
