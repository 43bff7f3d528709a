package com.telsaria.thesis.gui.processaction.doc;

import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Used as a boolean condition over the "card" parameter; a missing card yields false.
 */
public class IsPackageDocCondition implements Callable {

    public Map<String, Object> params;

    public IsPackageDocCondition(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Boolean call() {
        Card card = (Card) params.get("card");
        return card instanceof PackageDoc;
    }
}
