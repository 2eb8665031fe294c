package kd.hr.hrcs.common.util;

import java.util.regex.Pattern;

/**
 * 富文本转纯文本
 */
public final class RemoveHtmlUtil {
    /**
     * \1 makes the closing tag match the opening one, so a script block ends only at its own
     * </script>.
     */
    private static final Pattern SCRIPT_OR_STYLE = Pattern.compile("<(script|style)[^>]*?>[\\s\\S]*?</\\1>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<[^>]+>");

    private RemoveHtmlUtil() {
    }

    /**
     * The text of rich text without its tags, scripts and styles; null stays null.
     */
    public static String delHTMLTag(String html) {
        if (html == null) {
            return null;
        }
        // Scripts and styles are removed first; stripping the tags first would leave their code
        // behind as text.
        String text = SCRIPT_OR_STYLE.matcher(html).replaceAll("");
        return TAG.matcher(text).replaceAll("").replace("&nbsp;", " ").trim();
    }
}
