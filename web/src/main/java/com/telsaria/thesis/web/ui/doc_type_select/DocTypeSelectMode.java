/*
 * Sets the caption key and permission: READ for SELECT, CREATE for CREATE.
 */
package com.telsaria.thesis.web.ui.doc_type_select;

public enum DocTypeSelectMode {
    CREATE,
    SELECT,
    OTHER
}
