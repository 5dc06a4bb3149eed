/*
 * Holds one mutable boolean, which is false until it is set.
 */
package ar;

public final class Flag {
    public boolean enabled;
}
