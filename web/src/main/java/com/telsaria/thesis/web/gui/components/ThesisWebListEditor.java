/*
 * In test mode only, sets a cubaId on the list editor's button. It looks for the first Button
 * among the layout's own components whose style name is exactly c-listeditor-button, unwraps it to
 * a CubaButton and sets the id. If none matches, nothing changes.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebListEditor;
import com.telsaria.cuba.web.widgets.CubaButton;

public class ThesisWebListEditor<V> extends WebListEditor<V> {

    @SuppressWarnings("Duplicates")
    public void setButtonsCubaId(String cubaId) {
        if (AppUI.getCurrent().isTestMode()) {
            delegate.getLayout().getOwnComponentsStream()
                    .filter(c -> c instanceof Button && "c-listeditor-button".equals(c.getStyleName()))
                    .findFirst()
                    .ifPresent(c -> ((CubaButton) WebComponentsHelper.unwrap(c)).setCubaId(cubaId));
        }
    }
}
