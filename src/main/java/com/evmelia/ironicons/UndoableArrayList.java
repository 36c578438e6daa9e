/*
 * ArrayList used as a stack whose last element is the top. undo() moves the top onto a separate
 * redo stack and redo() moves it back. Adding items directly leaves the redo stack as it is.
 */
package com.evmelia.ironicons;

import java.util.ArrayList;

class UndoableArrayList<T> extends ArrayList<T> implements UndoableRedoable {
    private final ArrayList<Object> mRedoList = new ArrayList<>();

    /**
     * Returns null on an empty list instead of throwing.
     */
    T getTop() {
        if ( size() == 0 )
            return null;

        return get(size() - 1);
    }

    @Override
    public boolean redo() {
        if ( mRedoList.size() == 0 )
            return false;

        // The unchecked cast holds because only undo() fills mRedoList, and it only adds elements
        // of type T.
        final T item = (T) mRedoList.remove(mRedoList.size() - 1);

        add(item);

        return true;
    }

    /**
     * Throws on an empty list because index -1 is out of range.
     */
    void replaceTop( T item ) {
        remove(size() - 1);

        add(item);
    }

    @Override
    public boolean undo() {
        if ( size() == 0 )
            return false;

        final T item = remove(size() - 1);

        mRedoList.add(item);

        return true;
    }
}
