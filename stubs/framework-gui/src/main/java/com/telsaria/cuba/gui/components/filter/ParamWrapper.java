/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.bali.events.Subscription;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.cuba.core.global.filter.Op;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.SizeUnit;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

import java.util.function.Consumer;

/**
 * The filter's parameter as a component of the filter (what {@code component$<filter>.<param>} resolves to): its
 * value as the query takes it, wrapped in {@code %} for the "like" operations, an enum as its id.
 */
public class ParamWrapper implements HasValue<Object> {

    protected final AbstractCondition condition;
    protected final Param param;
    protected Component parent;

    public ParamWrapper(AbstractCondition condition, Param param) {
        this.condition = condition;
        this.param = param;
    }

    @Override
    public Object getValue() {
        Object value = param.getValue();
        if (value instanceof String && !((String) value).isEmpty()) {
            Op op = condition.getOperator();
            if (Op.CONTAINS.equals(op) || Op.DOES_NOT_CONTAIN.equals(op)) {
                value = wrapValueForLike((String) value);
            } else if (Op.STARTS_WITH.equals(op)) {
                value = wrapValueForLike((String) value, false, true);
            } else if (Op.ENDS_WITH.equals(op)) {
                value = wrapValueForLike((String) value, true, false);
            }
        } else if (value instanceof EnumClass) {
            value = ((EnumClass) value).getId();
        }
        return value;
    }

    protected String wrapValueForLike(String value) {
        return wrapValueForLike(value, true, true);
    }

    protected String wrapValueForLike(String value, boolean before, boolean after) {
        return (before ? "%" : "") + value + (after ? "%" : "");
    }

    @Override
    public void setValue(Object value) {
        param.setValue(value);
    }

    @Override
    public Subscription addValueChangeListener(Consumer<ValueChangeEvent<Object>> listener) {
        return param.addParamValueChangeListener(
                e -> listener.accept(new ValueChangeEvent<>(this, e.getPrevValue(), e.getValue())));
    }

    /**
     * In this stub removing a listener does nothing, so a listener given to addValueChangeListener
     * keeps hearing the parameter's changes, unlike the HasValue contract, under which this call
     * stops it from being notified.
     */
    @Override
    public void removeValueChangeListener(Consumer<ValueChangeEvent<Object>> listener) {
    }

    @Override
    public String getId() {
        return param.getName();
    }

    @Override
    public void setId(String id) {
    }

    @Override
    public Component getParent() {
        return parent;
    }

    @Override
    public void setParent(Component parent) {
        this.parent = parent;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public boolean isResponsive() {
        return false;
    }

    @Override
    public void setResponsive(boolean responsive) {
    }

    @Override
    public String getDebugId() {
        return null;
    }

    @Override
    public void setDebugId(String id) {
    }

    @Override
    public float getHeight() {
        return -1;
    }

    @Override
    public SizeUnit getHeightSizeUnit() {
        return SizeUnit.PIXELS;
    }

    @Override
    public void setHeight(String height) {
    }

    @Override
    public float getWidth() {
        return -1;
    }

    @Override
    public SizeUnit getWidthSizeUnit() {
        return SizeUnit.PIXELS;
    }

    @Override
    public void setWidth(String width) {
    }

    @Override
    public Alignment getAlignment() {
        return null;
    }

    @Override
    public void setAlignment(Alignment alignment) {
    }

    @Override
    public String getStyleName() {
        return null;
    }

    @Override
    public void setStyleName(String styleName) {
    }

    @Override
    public void addStyleName(String styleName) {
    }

    @Override
    public void removeStyleName(String styleName) {
    }

    @Override
    public <X> X unwrap(Class<X> internalComponentClass) {
        return null;
    }

    @Override
    public <X> X unwrapComposition(Class<X> internalCompositionClass) {
        return null;
    }
}
