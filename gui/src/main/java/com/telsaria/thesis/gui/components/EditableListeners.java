package com.telsaria.thesis.gui.components;

/**
 * Информирование родителей о том, что этот элемент блокирует/разблокирует поля ввода
 */
public interface EditableListeners {
    /**
     * Components that lock or unlock input fields report it through these listeners to their
     * parents.
     */
    void addSetEditableListener(EditableListener listener);
    void removeSetEditableListener(EditableListener listener);
    void notifyEditableListeners(boolean editable);
    interface EditableListener {
        void editableChanged(boolean editable);
    }

}
