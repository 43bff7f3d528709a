/*
 * Supplies the default-template setting for one document class and one document kind: a setting id
 * combining both, a query offering only documents flagged as templates of that kind ordered by
 * template name, and loading the chosen template. The kind reaches the query through the
 * custom$docKind parameter, which the caller must bind.
 */
package com.telsaria.thesis.web.ui.templates.strategy;

import com.google.common.base.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.app.DefaultTemplateConfigurationStrategy;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.web.ui.templates.TemplateSettingHelper;
import com.telsaria.workflow.core.entity.Card;

import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component(DocDefaultTemplateConfigurationStrategy.NAME)
public class DocDefaultTemplateConfigurationStrategy implements DefaultTemplateConfigurationStrategy {

    public static final String NAME = "ts_DocTemplateConfigurationStrategy";

    @Inject
    protected Metadata metadata;
    @Inject
    protected DataService dataService;
    @Inject
    protected TemplateSettingHelper templateSettingHelper;

    protected static final String PREFIX = "template.";
    protected MetaClass docMetaClass;
    protected DocKind docKind;

    public DocDefaultTemplateConfigurationStrategy(MetaClass docMetaClass, DocKind docKind) {
        Preconditions.checkNotNull(docMetaClass);
        // Both arguments are required, because the setting id and query read them without null
        // checks.
        Preconditions.checkNotNull(docKind);
        this.docMetaClass = docMetaClass;
        this.docKind = docKind;
    }

    @Override
    public String getTemplateUserSettingId() {
        // A class named X with kind id K gives "template.X.K", so each kind of the same class
        // keeps its own setting.
        return PREFIX + docMetaClass.getName() + "." + docKind.getId();
    }

    @Override
    public String getTemplatesQuery() {
        return String.format("select distinct d from %s d " +
                        "where d.template = true and d.docKind.id = :custom$docKind order by d.templateName",
                docMetaClass.getName());
    }

    @Override
    @Nullable
    public <T extends Card> T loadTemplateEntity() {
        String settingId = getTemplateUserSettingId();
        UUID entityId = templateSettingHelper.getSettingUuid(settingId);
        // Returns null when no template has been chosen for this class and kind.
        if (entityId == null)
            return null;
        // Takes the text after the last dot of "template.X.K", which is the kind id K that
        // UuidProvider then parses back into a UUID.
        String docKindId = StringUtils.substringAfterLast(settingId, ".");
        return (T) templateSettingHelper.loadDocTemplate(docMetaClass.getName(),
                UuidProvider.fromString(docKindId), entityId);
    }
}
