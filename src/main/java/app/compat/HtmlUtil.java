package app.compat;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtil {

    /**
     * Converts HTML string to {@code Spanned} depending on build version.
     * @param html HTML string to parse.
     * @return {@code Spanned} object representing tagged text.
     */
    public static Spanned fromHtml(String html) {

        // From Android N a mode is required; legacy mode keeps the output of the older
        // single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }
}
