/*
 * An ArrayList subtype with the same two constructors, plus a listener interface for single and
 * bulk additions and removals. The list itself never calls that listener.
 */
package com.obtenor.paint.utils;

import java.util.ArrayList;
import java.util.Collection;

/** The material list of a page layer. */
public class MaterialList<T> extends ArrayList<T> {

    public MaterialList() {
    }

    public MaterialList(Collection<? extends T> c) {
        super(c);
    }

    public interface OnElementChangedListener<T> {
        void onElementAdded(T element);

        void onElementRemoved(T element);

        void onElementsAdded(Collection elements);

        void onElementsRemoved(Collection elements);
    }
}
