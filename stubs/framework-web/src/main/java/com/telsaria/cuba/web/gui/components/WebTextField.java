/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Formatter;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.web.widgets.CubaTextField;

/** A text field over a Vaadin text field. */
public class WebTextField<V> extends WebAbstractTextField<CubaTextField, V> implements TextField<V> {

    public WebTextField() {
        component = new CubaTextField();
        initComponent();
    }

    @Override
    public Formatter getFormatter() {
        return formatter;
    }

    @Override
    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        setValueToPresentation(getValue());
    }

    @Override
    public Class getDatatype() {
        return datatype;
    }

    @Override
    public void setDatatype(Class datatype) {
        this.datatype = datatype;
    }
}
