/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.ListEditor;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.components.listeditor.ListEditorDelegateImpl;

import java.util.List;

/**
 * A list editor: the delegate's layout (values as text, a button opening the editor popup) over Vaadin components; the
 * delegate is the application's bean "cuba_ListEditorDelegate" where it declares one.
 */
public class WebListEditor<V> extends WebAbstractField<com.vaadin.ui.Component, V> implements ListEditor<V> {

    protected static final String DELEGATE_BEAN = "cuba_ListEditorDelegate";

    protected ListEditorDelegateImpl delegate;

    @SuppressWarnings("unchecked")
    public WebListEditor() {
        delegate = com.telsaria.cuba.core.global.AppBeans.containsBean(DELEGATE_BEAN)
                ? com.telsaria.cuba.core.global.AppBeans.getPrototype(DELEGATE_BEAN) : new ListEditorDelegateImpl();
        delegate.setValueChangeListener(value -> setValueFromPresentation((V) value));
        component = WebComponentsHelper.getComposition(delegate.getLayout());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setValueToPresentation(V value) {
        delegate.setValue((List) value);
    }

    @Override
    public Options getOptions() {
        return delegate.getOptions();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setOptions(Options options) {
        delegate.setOptions(options);
    }

    @Override
    public void setFrame(com.telsaria.cuba.gui.components.Frame frame) {
        super.setFrame(frame);
        delegate.setFrame(frame);
    }
}
