/*
 * Picker-field action that opens the "thesis$MultiLanguage.frame" editor as a dialog for the
 * field's current value. It turns the value into text, parses it into a MultiLanguageCaption and
 * passes the field's required and editable state. When the dialog closes with "commit", it writes
 * a new MultiLanguageString built from the edited item back into the field.
 */
package com.telsaria.thesis.web.gui.components.multi_language;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.thesis.core.app.multi_language.MultiLanguageProvider;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageCaption;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.web.ui.multi_language.MultiLanguageFrame;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MultiLanguageEditAction extends AbstractAction {

    protected PickerField pickerField;

    public MultiLanguageEditAction(PickerField pickerField) {
        super("multiLanguageEdit");
        this.pickerField = pickerField;
    }

    @Override
    public void actionPerform(Component component) {
        // Uses the field's own window manager, falling back to the application-wide one when the
        // field is not yet inside a window.
        Window window = ComponentsHelper.getWindow(pickerField);
        WindowManager windowManager;
        if (window == null) {
            windowManager = AppBeans.get(WindowManagerProvider.class).get();
        } else {
            windowManager = window.getWindowManager();
        }
        Object currentValue = pickerField.getValue();
        String value;
        // Reduces the value to text: null becomes "", a MultiLanguageString gives its JSON, and
        // any other type is cast to String, which throws if it is not one.
        if (currentValue == null) value = "";
        else if (currentValue instanceof MultiLanguageString) value = ((MultiLanguageString) currentValue).getJson();
        else value = (String) currentValue;

        // May return null; the CAPTION branch below covers non-blank text that produced no
        // caption.
        MultiLanguageCaption multiLanguageCaption = MultiLanguageProvider.convertToMultiLanguageCaption(value);

        WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo("thesis$MultiLanguage.frame");
        Map<String, Object> params = new HashMap<>();
        // The editor receives the field's current required and editable flags, so it can enforce
        // or lock input the same way.
        params.put("REQUIRED", pickerField.isRequired());
        params.put("EDITABLE", pickerField.isEditable());

        // Non-blank text that could not be parsed is still handed to the frame as CAPTION, so it
        // is not lost.
        if (multiLanguageCaption == null && StringUtils.isNotBlank(value)) {
            params.put("CAPTION", value);
        }

        MetaPropertyPath mpp = pickerField.getMetaPropertyPath();
        // META_PROPERTY is passed only when the field is bound to an entity property.
        if (mpp != null) {
            params.put("META_PROPERTY", mpp.getMetaProperty());
        }

        // The item opened may be null when parsing failed, and the result is cast to
        // MultiLanguageFrame.
        MultiLanguageFrame multiLanguageEditor = (MultiLanguageFrame) windowManager
                .openEditor(windowInfo, (Entity) multiLanguageCaption, WindowManager.OpenType.DIALOG, params);

        multiLanguageEditor.addCloseListener(actionId -> {
            // Any other close action id leaves the field value unchanged.
            if ("commit".equals(actionId)) {
                MultiLanguageCaption entity = multiLanguageEditor.getItem();
                // The edited caption is serialized through toString and wrapped as a new
                // MultiLanguageString.
                Object newValue = MultiLanguageString.create(entity.toString());
                pickerField.setValue(newValue);
            }
        });
    }

    @Override
    public String getIcon() {
        return "icons/edit.png";
    }

}
