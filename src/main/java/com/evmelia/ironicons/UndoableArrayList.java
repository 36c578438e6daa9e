package com.evmelia.ironicons;

import java.util.ArrayList;

/**
 * List whose undo pops the last item onto a redo stack and whose redo pushes it back.
 */
class UndoableArrayList<T> extends ArrayList<T> implements UndoableRedoable {
    private final ArrayList<Object> mRedoList = new ArrayList<>();

    T getTop() {
        if ( size() == 0 )
            return null;

        return get(size() - 1);
    }

    @Override
    public boolean redo() {
        if ( mRedoList.size() == 0 )
            return false;

        final T item = (T) mRedoList.get(mRedoList.size() - 1);

        // Removes by equality, so with equal items an earlier match may go instead of the last
        // entry.
        mRedoList.remove(item);

        add(item);

        return false;
    }

    /**
     * Throws on an empty list because get(-1) is out of range.
     */
    void replaceTop( T item ) {
        remove(get(size() - 1));

        add(item);
    }

    @Override
    public boolean undo() {
        if ( size() == 0 )
            return false;

        final T item = get(size() - 1);

        remove(item);

        mRedoList.add(item);

        return true;
    }
}
