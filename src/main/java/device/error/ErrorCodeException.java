/*
 * Stores a category and a code joined by bitwise OR, and masks split them back apart; codes above
 * 255 would overlap the category bits. Example: 0x203 yields category 0x200 and code 3.
 */
package device.error;

public class ErrorCodeException extends Exception {

    public int code;

    public ErrorCodeException(int category, int code, String description, Throwable cause) {
        super(description, cause);
        this.code = combine(category, code);
    }

    public int getCode() {
        return code;
    }

    public static int combine(int category, int code) {
        return category | code;
    }

    public static int extractCategory(int code) {
        return (code & 0x0f00);
    }

    public static int extractCode(int code) {
        return (code & 0xff);
    }
}
