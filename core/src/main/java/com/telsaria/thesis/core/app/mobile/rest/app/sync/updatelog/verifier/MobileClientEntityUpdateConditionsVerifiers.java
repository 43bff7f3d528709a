/*
 * Holds the verifiers that the update log manager offers each change to. They are every bean
 * implementing the verifier interface, collected when the application context is initialized, plus
 * verifiers registered at runtime under an entity name. getAllVerifiers returns a fresh list with
 * the beans first and the runtime ones after, and the manager uses the first that accepts.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.events.AppContextInitializedEvent;

import java.util.List;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component(MobileClientEntityUpdateConditionsVerifiers.NAME)
public class MobileClientEntityUpdateConditionsVerifiers {

    public static final String NAME = "thesis_updateConditionVerifiers";

    /**
     * Stays null until init runs, so getAllVerifiers needs the context-initialized event to have
     * fired.
     */
    protected List<MobileClientEntityUpdateConditionVerifier> staticVerifiers;

    /**
     * The HashMultimap stores a given name and verifier pair only once, and the order of the
     * runtime verifiers is not defined.
     */
    protected Multimap<String, MobileClientEntityUpdateConditionVerifier> dynamicVerifiersByEntityName = HashMultimap.create();

    @EventListener(AppContextInitializedEvent.class)
    protected void init() {
        staticVerifiers = Lists.newArrayList(AppBeans.getAll(MobileClientEntityUpdateConditionVerifier.class).values());
    }

    public void registerVerifier(String entityName, MobileClientEntityUpdateConditionVerifier verifier) {
        dynamicVerifiersByEntityName.put(entityName, verifier);
    }

    /**
     * Removes every verifier registered under this name and leaves other names untouched.
     */
    public void removeAllDynamicVerifiersForEntity(String entityName) {
        dynamicVerifiersByEntityName.removeAll(entityName);
    }

    public List<MobileClientEntityUpdateConditionVerifier> getAllVerifiers() {
        List<MobileClientEntityUpdateConditionVerifier> verifiers = Lists.newArrayList();
        verifiers.addAll(staticVerifiers);
        verifiers.addAll(dynamicVerifiersByEntityName.values());
        return verifiers;
    }
}
