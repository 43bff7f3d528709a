package com.telsaria.thesis.gui.components;

/**
 * Информирование родителей о том, что этот элемент блокирует/разблокирует поля ввода
 */
public interface WithEditableListeners {

    /**
     * Gives access to the listener set of a component that locks or unlocks input fields.
     */
    EditableListeners getEditableListeners();
}
