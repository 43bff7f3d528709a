/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.listeditor;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.data.Options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The popup of a list editor (opened by its delegate with the parameters "values" and "options"): the values being
 * edited, a row each with its remove button in "valuesLayout"; in "addBox" a new value picked from the field's options
 * (typed where there are none) and its add button; the values are handed back on commit ("commitBtn", "cancelBtn").
 */
public class ListEditorPopupWindow extends AbstractWindow {

    protected final List<Object> values = new ArrayList<>();
    protected Field<Object> valueField;

    @SuppressWarnings("unchecked")
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (params.get("values") != null) {
            values.addAll((Collection<Object>) params.get("values"));
        }
        UiComponents uiComponents = AppBeans.get(UiComponents.NAME);
        Options<Object> options = (Options<Object>) params.get("options");
        if (options != null) {
            LookupField<Object> lookup = uiComponents.create(LookupField.NAME);
            lookup.setOptionsList(options.getOptions().collect(Collectors.toList()));
            valueField = lookup;
        } else {
            valueField = uiComponents.create(TextField.NAME);
        }
        Button add = uiComponents.create(Button.NAME);
        add.setCaption(messages.getMainMessage("actions.Add"));
        add.addClickListener(e -> {
            Object value = valueField.getValue();
            if (value != null && !"".equals(value) && !values.contains(value)) {
                values.add(value);
                valueField.setValue(null);
                showValues();
            }
        });
        BoxLayout addBox = (BoxLayout) getComponentNN("addBox");
        addBox.add(valueField);
        addBox.add(add);
        showValues();
    }

    protected void showValues() {
        UiComponents uiComponents = AppBeans.get(UiComponents.NAME);
        BoxLayout valuesLayout = (BoxLayout) getComponentNN("valuesLayout");
        valuesLayout.removeAll();
        for (Object value : values) {
            HBoxLayout row = uiComponents.create(HBoxLayout.NAME);
            row.setSpacing(true);
            Label<String> label = uiComponents.create(Label.NAME);
            label.setValue(value instanceof Instance ? ((Instance) value).getInstanceName() : String.valueOf(value));
            Button remove = uiComponents.create(Button.NAME);
            remove.setCaption(messages.getMainMessage("actions.Remove"));
            remove.addClickListener(e -> {
                values.remove(value);
                showValues();
            });
            row.add(label);
            row.add(remove);
            valuesLayout.add(row);
        }
    }

    public List<Object> getValue() {
        return values;
    }

    public void commit() {
        close(COMMIT_ACTION_ID);
    }

    public void cancel() {
        close(CLOSE_ACTION_ID);
    }
}
