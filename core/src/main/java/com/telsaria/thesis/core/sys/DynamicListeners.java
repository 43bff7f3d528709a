/*
 * Builds a map from entity classes to entity-listener bean names when the bean is constructed, and
 * hands these pairs to the platform EntityListenerManager only when performRegistration() is
 * called. ThesisAppContextLoader makes that call after the application context is initialized. One
 * class can get several listeners, as Assignment gets three. A second Card listener is added only
 * when RemotingConfig enables remote processes. Subclasses can add pairs by extending
 * postConstruct() or filter them by overriding needAddListener().
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.sys.listener.EntityListenerManager;
import com.telsaria.cuba.security.entity.LoggedEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.config.RemotingConfig;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.WorkCalendarEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(DynamicListeners.NAME)
public class DynamicListeners {

    public static final String NAME = "thesis_DynamicListeners";

    @Inject
    protected EntityListenerManager entityListenerManager;

    @Inject
    protected RemotingConfig remotingConfig;

    /**
     * Sets drop duplicate names per class. HashMap and HashSet iteration order is unspecified, so
     * listeners are not registered in the order of the calls in postConstruct().
     */
    protected Map<Class<? extends Entity>, Set<String>> listenerByClass = new HashMap<>();

    @PostConstruct
    protected void postConstruct() {
        addListenerByClass(User.class, "thesis_UserEntityListener");
        addListenerByClass(CardRole.class, "thesis_CardRoleEntityListener");
        addListenerByClass(CategoryAttribute.class, "thesis_CategoryAttributeEntityListener");
        addListenerByClass(LoggedEntity.class, "thesis_LoggedEntityListener");
        addListenerByClass(WorkCalendarEntity.class, "thesis_WorkCalendarEntityListener");
        addListenerByClass(Card.class, "thesis_ParentCardAccessEntityListener");
        addListenerByClass(Assignment.class, "thesis_AssignmentCalendarEventListener");
        addListenerByClass(Assignment.class, "thesis_AssignmentEntityListener");
        addListenerByClass(Assignment.class, "thesis_AssignmentCardEntityListener");
        addListenerByClass(CardInfo.class, "thesis_CardInfoEntityListener");
        addListenerByClass(UserRole.class, "thesis_userRoleListener");
        // Injection is complete before @PostConstruct runs, so remotingConfig is available here
        // and the flag is read once, at construction.
        if (remotingConfig.getUseRemoteProcesses()) {
            addListenerByClass(Card.class, "thesis_CardFinishProcessListener");
        }
    }

    protected void addListenerByClass(Class<? extends Entity> entityClass, String listenerName) {
        // Creates the set the first time a class is seen, so later calls for the same class add to
        // it.
        Set<String> set = listenerByClass.computeIfAbsent(entityClass, k -> new HashSet<>());
        set.add(listenerName);
    }

    public void performRegistration() {
        for (Map.Entry<Class<? extends Entity>, Set<String>> entry : listenerByClass.entrySet()) {
            for (String listenerName : entry.getValue()) {
                // Every class and name pair is checked separately, so an override can skip one
                // listener of a class while keeping the others.
                if (needAddListener(entry.getKey(), listenerName)) {
                    entityListenerManager.addListener(entry.getKey(), listenerName);
                }
            }
        }
    }

    /**
     * Method can be overridden to choose if listener should be added
     *
     * @param entityClass class of listened entity
     * @param listenerName name of listener bean
     * @return is listener should be added
     */
    protected boolean needAddListener(Class<? extends Entity> entityClass, String listenerName) {
        return true;
    }
}
