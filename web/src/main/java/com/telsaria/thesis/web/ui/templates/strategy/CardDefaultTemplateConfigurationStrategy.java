/*
 * Describes where the default template for one entity class is kept and how it is found: the
 * setting id, a query offering every instance of that class as a candidate, and loading the chosen
 * instance. It is a prototype-scoped bean built around a single meta class, so each class gets its
 * own instance.
 */
package com.telsaria.thesis.web.ui.templates.strategy;

import com.google.common.base.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.DefaultTemplateConfigurationStrategy;
import com.telsaria.thesis.web.ui.templates.TemplateSettingHelper;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component(CardDefaultTemplateConfigurationStrategy.NAME)
public class CardDefaultTemplateConfigurationStrategy implements DefaultTemplateConfigurationStrategy {

    public static final String NAME = "ts_CardTemplateConfigurationStrategy";
    public static final String EDIT_VIEW = "edit";

    @Inject
    protected Metadata metadata;
    @Inject
    protected DataService dataService;
    @Inject
    protected TemplateSettingHelper templateSettingHelper;

    protected static final String PREFIX = "template.";
    protected MetaClass templateMetaClass;

    public CardDefaultTemplateConfigurationStrategy(MetaClass templateMetaClass) {
        this.templateMetaClass = templateMetaClass;
        // A null meta class makes construction throw, so the methods below never see one.
        Preconditions.checkNotNull(templateMetaClass);
    }

    @Override
    public String getTemplateUserSettingId() {
        // For a class named X the id is "template.X".
        return PREFIX + templateMetaClass.getName();
    }

    @Override
    public String getTemplatesQuery() {
        // There is no filter or ordering, so every instance of the class is offered.
        return String.format("select distinct t from %s t", templateMetaClass.getName());
    }

    @Override
    @Nullable
    public <T extends Card> T loadTemplateEntity() {
        UUID entityId = templateSettingHelper.getSettingUuid(getTemplateUserSettingId());
        // No stored setting means no default template.
        if (entityId == null)
            return null;
        // Uses the "edit" view when the class defines one, and "_local" otherwise.
        Collection<String> viewNames = metadata.getViewRepository().getViewNames(templateMetaClass);
        return (T) dataService.load(new LoadContext(templateMetaClass).setId(entityId)
                .setView(viewNames.contains(EDIT_VIEW) ? EDIT_VIEW : "_local"));
    }
}
