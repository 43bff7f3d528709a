/*
 * Reuses the SimpleDoc state rules for Contract cards, changing only the entity class used in the
 * applicability check.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.state;

import com.telsaria.thesis.core.entity.Contract;

import org.springframework.stereotype.Component;

@Component(ContractPropertyComponentStateBuilder.NAME)
public class ContractPropertyComponentStateBuilder extends SimpleDocPropertyComponentStateBuilder {

    public static final String NAME = "thesis_ContractPropertyComponentStateBuilder";

    @Override
    protected Class<?> getEntityClass() {
        return Contract.class;
    }
}
