/*
 * Builds an id by appending the number's decimal digits to prefix.
 */
package ar;

public final class IdFormatter {
    public static String format(String prefix, int id) {
        return prefix + id;
    }
}
