// Stand-in for the host platform: texts by resource id; the given text, formatted with any args.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String component, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
