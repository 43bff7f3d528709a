/*
 * Operator manager that limits MultiLanguageString attributes to CONTAINS and DOES_NOT_CONTAIN;
 * every other class gets the operators of the base implementation.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.cuba.core.global.filter.Op;
import com.telsaria.cuba.core.global.filter.OpManagerImpl;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import java.util.EnumSet;

public class ThesisOpManagerImpl extends OpManagerImpl {

    @Override
    public EnumSet<Op> availableOps(Class javaClass) {
        if (MultiLanguageString.class.equals(javaClass))
            return EnumSet.of(Op.CONTAINS, Op.DOES_NOT_CONTAIN);
        return super.availableOps(javaClass);
    }
}
