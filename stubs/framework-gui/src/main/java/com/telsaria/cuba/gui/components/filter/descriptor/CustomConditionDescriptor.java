/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.descriptor;

import com.telsaria.cuba.gui.components.filter.Param;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.components.filter.condition.CustomCondition;

/**
 * A custom condition offered by the filter: its where fragment (and join), where {@code ?} stands for the
 * parameter, of the given class.
 */
public class CustomConditionDescriptor extends AbstractConditionDescriptor {

    protected final String where;
    protected final String join;
    protected final Class paramClass;

    public CustomConditionDescriptor(String name, String caption, String where, String join, Class paramClass,
                                     String filterComponentName) {
        super(name, caption, filterComponentName);
        this.where = where;
        this.join = join;
        this.paramClass = paramClass;
    }

    @Override
    public AbstractCondition createCondition() {
        Param param = null;
        String w = where;
        if (paramClass != null) {
            String paramName = createParamName(name);
            param = new Param(new Param.Builder().setName(paramName).setJavaClass(paramClass));
            w = where.replace("?", ":" + paramName);
        }
        return new CustomCondition(name, caption, w, join, param);
    }
}
