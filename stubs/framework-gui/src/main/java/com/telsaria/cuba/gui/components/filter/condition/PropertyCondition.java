/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.condition;

import com.telsaria.cuba.core.global.filter.Op;
import com.telsaria.cuba.gui.components.filter.Param;

/**
 * A condition on a property of the filtered entity: the property path, the operation and a parameter; its where
 * clause compares {@code {E}.path} with the parameter as the operation says (text comparisons ignore case).
 */
public class PropertyCondition extends AbstractCondition {

    public PropertyCondition(String name, String caption, Op operator, Param param) {
        this.name = name;
        this.caption = caption;
        this.operator = operator;
        this.param = param;
    }

    protected PropertyCondition(PropertyCondition other) {
        super(other);
    }

    @Override
    public String getWhere() {
        String property = "{E}." + name;
        String p = param == null ? null : ":" + param.getName();
        Op op = operator == null ? Op.EQUAL : operator;
        boolean text = param != null && String.class.equals(param.getJavaClass());
        switch (op) {
            case NOT_EMPTY:
                return property + " is not null";
            case CONTAINS:
            case STARTS_WITH:
            case ENDS_WITH:
                return "lower(" + property + ") like lower(" + p + ")";
            case DOES_NOT_CONTAIN:
                return "lower(" + property + ") not like lower(" + p + ")";
            case IN:
            case NOT_IN:
                return property + " " + op.getText() + " " + p;
            case EQUAL:
                return text ? "lower(" + property + ") = lower(" + p + ")" : idPath(property) + " = " + p;
            default:
                return idPath(property) + " " + op.getText() + " " + p;
        }
    }

    /** The path compared with a single value: an entity parameter's value reaches the query as its id. */
    protected String idPath(String property) {
        return param != null && param.getType() == Param.Type.ENTITY ? property + ".id" : property;
    }

    @Override
    public String getOperationCaption() {
        return operator == null ? "" : operator.getText();
    }

    @Override
    public AbstractCondition createCopy() {
        return new PropertyCondition(this);
    }
}
