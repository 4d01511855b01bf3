/*
 * One int constant fixed at compile time; the compiler copies its value into every class that
 * reads it.
 */
package app.ids;

public final class BoolIds {

    public static final int preferences = 2132017165;
}
