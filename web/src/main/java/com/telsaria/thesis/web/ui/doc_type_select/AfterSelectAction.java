/*
 * Callback that receives the chosen meta-class name, possibly null.
 */
package com.telsaria.thesis.web.ui.doc_type_select;

import javax.annotation.Nullable;

public interface AfterSelectAction {
    void afterSelect(@Nullable String metaClass);
}
