/*
 * Checked exception carrying an integer code that callers read through getCode.
 */
package app.items;

public class TemplateException extends Exception {

    public int code;

    public TemplateException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
