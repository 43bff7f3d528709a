/*
 * Chooses the reassignment strategy bean for a card from a map keyed by the card's process code.
 * It falls back to the default bean name when no non-blank entry exists, then creates the bean as
 * a prototype with the card as its argument. Both setters must be called before the first lookup.
 */
package com.telsaria.thesis.gui.app.reassignment;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ReassignmentStrategyFactory {

    public static final String NAME = "ts_ReassignmentStrategyFactory";

    protected String defaultStrategy;
    protected Map<String, String> strategiesMap;

    public <T extends Card> ReassignmentStrategy<T> getReassignmentStrategy(T card) {
        // Returns null for a null card, or when getIfAccessible yields null for the proc
        // attribute, so callers must be ready for no strategy.
        if (card == null || TsPersistenceHelper.getIfAccessible((Entity) card, "proc") == null)
            return null;

        String strategyBeanName = strategiesMap.get(card.getProc().getCode());
        if (StringUtils.isBlank(strategyBeanName))
            strategyBeanName = defaultStrategy;

        // Since the card is passed as a constructor argument, every call gets a new strategy
        // instance.
        return AppBeans.getPrototype(strategyBeanName, card);
    }

    public void setStrategiesMap(Map<String, String> strategiesMap) {
        this.strategiesMap = strategiesMap;
    }

    public void setDefaultStrategy(String defaultStrategy) {
        this.defaultStrategy = defaultStrategy;
    }
}
