/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.data;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashMap;
import java.util.Map;

/**
 * The process variables of a card ({@link #getVariableTypes()} names them and their types): read
 * from the running process, or from the card's initial variables before it starts; commit writes
 * the changed ones back the same way. Its card is the one set, else the window's parameter "card"; a field is bound to a
 * variable by the meta-class of {@link ProcessVariablesEntity}.
 */
public class ProcessVariablesDatasource extends DatasourceImpl<ProcessVariablesEntity> {

    protected Card card;

    public Card getCard() {
        return card;
    }

    /** The card whose variables are shown; loads them. */
    public void setCard(Card card) {
        this.card = card;
        refresh();
    }

    /** Variable name to its Java type; a new mutable map on each call. */
    protected Map<String, Class> getVariableTypes() {
        return new HashMap<>();
    }

    @Override
    public com.telsaria.chile.core.model.MetaClass getMetaClass() {
        return AppBeans.<com.telsaria.cuba.core.global.Metadata>get(com.telsaria.cuba.core.global.Metadata.NAME)
                .getClassNN(ProcessVariablesEntity.class);
    }

    @Override
    public void refresh() {
        if (card == null && dsContext != null && dsContext.getFrameContext() != null) {
            card = (Card) dsContext.getFrameContext().getParams().get("card");
        }
        if (card == null) {
            return;
        }
        Map<String, Object> source = card.getJbpmProcessId() != null
                ? AppBeans.<WfService>get(WfService.NAME).getProcessVariables(card)
                : card.getInitialProcessVariables();
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Class> e : getVariableTypes().entrySet()) {
            Object value = source == null ? null : source.get(e.getKey());
            values.put(e.getKey(), convert(value, e.getValue()));
        }
        ProcessVariablesEntity prev = item;
        detachListener(prev);
        item = new ProcessVariablesEntity(values);
        attachListener(item);
        modified = false;
        if (state != State.VALID) {
            valid();
        }
        fireItemChanged(prev);
    }

    /** A variable kept as text is given its declared type. */
    protected Object convert(Object value, Class type) {
        if (value instanceof String && Boolean.class.equals(type)) {
            return Boolean.valueOf((String) value);
        }
        if (value instanceof String && Integer.class.equals(type)) {
            return Integer.valueOf((String) value);
        }
        return value;
    }

    @Override
    public void commit() {
        if (!allowCommit || card == null || item == null || item.getChanged().isEmpty()) {
            return;
        }
        Map<String, Object> changed = new HashMap<>(item.getChanged());
        if (card.getJbpmProcessId() == null) {
            if (card.getInitialProcessVariables() == null) {
                card.setInitialProcessVariables(changed);
            } else {
                card.getInitialProcessVariables().putAll(changed);
            }
        } else {
            AppBeans.<WfService>get(WfService.NAME).setProcessVariables(card, changed);
        }
        item.getChanged().clear();
        modified = false;
    }
}
