/*
 * Two-step contract for going back and forward. UndoableArrayList returns false from either method
 * when there is nothing to undo or redo.
 */
package com.evmelia.ironicons;

interface UndoableRedoable {
    boolean redo();
    boolean undo();
}
