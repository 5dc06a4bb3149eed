/*
 * An iterator with no elements: hasNext is always false, and next returns null instead of
 * throwing.
 */
package app.iter;

import app.util.IoUtil;

import java.util.Iterator;

public final class EmptyIterator extends IoUtil implements Iterator {
    @Override
    public final boolean hasNext() {
        return false;
    }

    @Override
    public final Object next() {
        return null;
    }
}
