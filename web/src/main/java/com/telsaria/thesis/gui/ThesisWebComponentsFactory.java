/*
 * Extends the web components factory so that each component created by name is passed to
 * VoiceCompanionsRepository.voiceCompanion before it is returned. It also adds a way to create a
 * lookup field that is replaced by a search picker when the persistence manager service says the
 * entity needs it.
 */
package com.telsaria.thesis.gui;

import com.google.common.base.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.web.gui.WebComponentsFactory;
import com.telsaria.thesis.core.app.ThesisPersistenceManagerService;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

import javax.inject.Inject;

public class ThesisWebComponentsFactory extends WebComponentsFactory {

    @Inject
    protected Metadata metadata;

    public <T extends LookupField> T createLookupFieldOverriddenBySearchField(
            MetaClass entityMetaClass, String componentName) {
        // A null meta class fails here with a NullPointerException before any lookup.
        Preconditions.checkNotNull(entityMetaClass);
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(entityMetaClass);
        // An entity that extends no other has no original class, so the given class itself
        // decides.
        originalMetaClass = originalMetaClass == null ? entityMetaClass : originalMetaClass;
        ThesisPersistenceManagerService persistenceManagerService =
                AppBeans.get("cuba_PersistenceManagerService", ThesisPersistenceManagerService.class);
        boolean useSearchField = persistenceManagerService.isSubstituteLookupFieldBySearchFieldNeeded(originalMetaClass.getName());
        // Both branches go through createComponent below, and the cast to T is unchecked, so the
        // caller's expected type must fit whichever component is created.
        if (useSearchField)
            return (T) createComponent("searchPickerAdapter");
        else
            return (T) createComponent(componentName);
    }

    @Override
    public <T extends Component> T createComponent(String name) {
        T component = super.createComponent(name);
        VoiceCompanionsRepository.voiceCompanion(component);

        return component;
    }
}
