package com.telsaria.thesis.gui.processaction.doc;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.components.DatasourceComponent;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.OptionsField;
import com.telsaria.cuba.gui.components.SearchField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.app.AppIntegrationService;
import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.enums.CategoryAttrsPlace;
import com.telsaria.thesis.gui.components.EditableListeners;
import com.telsaria.thesis.gui.components.WithEditableListeners;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.thesis.shared.workflow.permission.DefaultDocAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(DefaultDocAccessData.NAME)
@Scope("prototype")
public class DefaultDocAccessData<T extends Doc> extends DefaultCardAccessData<T> {

    public static final String NAME = "thesis_DefaultDocAccessData";

    protected List<FieldInfo> fieldInfos;

    protected boolean allowByConstraints = true;
    protected boolean readOnlyIfDisallowedByConstraints = false;

    protected Map<Datasource, Boolean> dataSourcesWaitingForFieldEditable = new HashMap<>();

    @Inject
    protected CardService cardService;

    @Inject
    protected AppIntegrationService appIntegrationService;

    public DefaultDocAccessData(Map<String, Object> params) {
        super(params);
    }

    @Override
    public DefaultDocAccessManager<T> getAccessManager() {
        return (DefaultDocAccessManager<T>) cardAccessManager;
    }

    @Override
    public void setItem(T item) {
        // Only an explicit false disables constraint bypass; null or a missing key skips the
        // reload and keeps allowByConstraints true. A null result from the constrained load means
        // the current user cannot see the doc.
        if (BooleanUtils.isFalse((Boolean) params.get("useSecurityConstraints"))) {
            LoadContext<Doc> context = new LoadContext(Doc.class).setView("_minimal").setId(item.getId());
            allowByConstraints = (dataService.load(context) != null);
        }

        // Read before super.setItem so the flags are set before any inherited setup that may query
        // save or edit state.
        readOnlyIfDisallowedByConstraints =
                BooleanUtils.isTrue((Boolean) params.get("readOnlyIfDisallowedByConstraints"));

        super.setItem(item);

        // Documents without a kind keep fieldInfos unset and add nothing to fieldInfoByName.
        if (item.getDocKind() != null) {
            fieldInfos = item.getDocKind().getFields(true);
            for (FieldInfo fieldInfo : fieldInfos) {
                fieldInfoByName.put(fieldInfo.getName(), fieldInfo);
            }
        }
    }

    @Override
    public boolean getSaveEnabled() {
        return isEnableButtonsSaving();
    }

    @Override
    public boolean getSaveAndCloseEnabled() {
        return isEnableButtonsSaving();
    }

    /**
     * Saving needs a non-version doc, one of three grants, and no constraint-driven read-only
     * lock; the lock wins over every grant.
     */
    protected boolean isEnableButtonsSaving() {
        return getNotVersion()
                && (getGlobalEditable() || isUserRolesSecretaryAndNotTemplate() || isUserAllowedBySecurity())
                && !isReadOnlyBySecurity();
    }

    /**
     * True only when the caller asked for read-only mode and the constrained load found nothing.
     */
    protected boolean isReadOnlyBySecurity() {
        return readOnlyIfDisallowedByConstraints && !allowByConstraints;
    }

    protected boolean isUserAllowedBySecurity() {
        return !item.getTemplate() && allowByConstraints;
    }

    protected boolean isUserRolesSecretaryAndNotTemplate() {
        return userSessionTools.isCurrentUserInRole("doc_secretary") && !getTemplate();
    }

    @Override
    public boolean getStartProcessEnabled() {
        return false;
    }

    @Override
    public boolean getStartCardProcessEnabled() {
        return super.getStartCardProcessEnabled() && !isReadOnlyBySecurity();
    }

    @Override
    public boolean getRemoveCardProcessEnabled() {
        return userSessionTools.isCurrentUserInRole("doc_initiator") && !isReadOnlyBySecurity();
    }

    @Override
    public boolean getAddCardProcessEnabled(Card card) {
        return
                userSessionTools.isCurrentUserCardCreator(card) &&
                        userSessionTools.isCurrentUserInRole("doc_initiator") &&
                        !isReadOnlyBySecurity();
    }

    @Override
    protected boolean canVisitDatasourceComponent(DatasourceComponent component) {
        // Besides the inherited cases, components bound to the docOfficeData datasource are also
        // visited.
        if(super.canVisitDatasourceComponent(component)) {
            return true;
        }

        Datasource datasource = component.getDatasource();
        MetaClass docOfficeDataMetaClass = item.getMetaClass()
                .getProperty("docOfficeData")
                .getRange()
                .asClass();

        return datasource != null
                && datasource.getMetaClass().equals(docOfficeDataMetaClass);
    }

    @Override
    protected void visitDatasourceComponent(com.telsaria.cuba.gui.components.Component component,
            Collection<com.telsaria.cuba.gui.components.Component> components, MetaProperty property) {
        super.visitDatasourceComponent(component, components, property);

        FieldInfo fieldInfo = findField(property);
        if (fieldInfo != null) {
            Label label = findLabel(component, components);

            if (!fieldInfo.getVisible()) {
                component.setVisible(false);
                if (label != null) {
                    label.setVisible(false);
                }
            }
            // Templates ignore the kind's required flag, but a mandatory meta property is required
            // even on a template.
            if (component instanceof Field && ((!getTemplate() && fieldInfo.getRequired()) || property.isMandatory())) {
                ((Field)component).setRequired(true);
                // The required message is set only when the label has a value; otherwise the field
                // keeps its default message.
                if (label != null && label.getValue() != null)
                    ((Field)component).setRequiredMessage(
                        messages.formatMessage(messages.getMainMessagePack(), "error.requiredValue", label.getValue().toString()));
            }
        }
        // Runs for every options field, even when no FieldInfo matches the property.
        if (component instanceof OptionsField) {
            CollectionDatasource collectionDatasource = ((OptionsField) component).getOptionsDatasource();
            activateDs(collectionDatasource, (OptionsField) component);
        }
    }

    /**
     * Only datasources in NEVER refresh mode are touched; they are switched to ALWAYS once, so
     * later calls skip them.
     */
    protected void activateDs(Datasource datasource, OptionsField optionsField) {
        if (datasource instanceof CollectionDatasource.SupportsRefreshMode) {
            if (((CollectionDatasource.SupportsRefreshMode) datasource).getRefreshMode()
                    .equals(CollectionDatasource.RefreshMode.NEVER)) {

                // Fields without editable listeners cannot be waited on, so they are loaded at
                // once even when hidden or read-only. Search fields get ALWAYS mode but no
                // immediate refresh.
                if (optionsField.isVisible() && optionsField.isEditable() || !(optionsField instanceof WithEditableListeners)) {
                    ((CollectionDatasource.SupportsRefreshMode)datasource).setRefreshMode(CollectionDatasource.RefreshMode.ALWAYS);
                    if (!(optionsField instanceof SearchField)) {
                        datasource.refresh();
                    }
                } else {
                    refreshDsWhenFieldBecomeEditable((CollectionDatasource.SupportsRefreshMode) datasource, optionsField);
                }
            }
        }
    }

    /**
     * The flag makes the deferred refresh run only once even if the field toggles editable several
     * times.
     */
    protected void refreshDsWhenFieldBecomeEditable(final CollectionDatasource.SupportsRefreshMode datasource, OptionsField optionsField) {
        dataSourcesWaitingForFieldEditable.put(datasource, true);
        EditableListeners editableListeners = ((WithEditableListeners) optionsField).getEditableListeners();
        editableListeners.addSetEditableListener(new EditableListeners.EditableListener() {
            @Override
            public void editableChanged(boolean editable) {
                if (editable) {
                    refreshWaitingForFieldEditableDs(datasource);
                }
            }
        });
    }

    protected void refreshWaitingForFieldEditableDs(CollectionDatasource.SupportsRefreshMode datasource) {
        // The Boolean is unboxed; this is only reached for datasources registered by
        // refreshDsWhenFieldBecomeEditable, so the key is present.
        if (dataSourcesWaitingForFieldEditable.get(datasource)) {
            datasource.setRefreshMode(CollectionDatasource.RefreshMode.ALWAYS);
            datasource.refresh();
            dataSourcesWaitingForFieldEditable.put(datasource, false);
        }
    }

    public boolean getCreateSubDocEnabled() {
        return getAccessManager().getCreateSubDocEnabled() && !isReadOnlyBySecurity();
    }

    public boolean getLogTransferEditable() {
        return getAccessManager().isLogTransferEditable() && !isReadOnlyBySecurity();
    }

    public boolean getTemplate() {
        return getAccessManager().getTemplate();
    }

    public boolean getNotVersion() {
        return getAccessManager().getNotVersion();
    }

    public boolean getRuntimePropertiesInMainTab() {
        // Assumes the doc has a kind; a null kind throws here.
        return item.getDocKind().getCategoryAttrsPlace() == CategoryAttrsPlace.MAIN_TAB;
    }

    public boolean getRuntimePropertiesInSeparateTab() {
        return item.getDocKind().getCategoryAttrsPlace() == CategoryAttrsPlace.SEPARATE_TAB;
    }

    public FieldInfo getFieldInfo(MetaProperty metaProperty) {
        if (metaProperty == null)
            return null;
        return findField(metaProperty);
    }

    public boolean isPostTrackingAllowed() {
        // A doc kind without a postTrackingNumber field allows tracking; a configured field must
        // be visible.
        FieldInfo fieldInfo = fieldInfoByName.get("postTrackingNumber");
        return (fieldInfo == null || fieldInfo.getVisible()) && !getTemplate();
    }

    public boolean getOfficeEditable() {
        return getAccessManager().isOfficeDataEditable() && !isReadOnlyBySecurity();
    }

    public boolean getOfficeHeaderInRegisteredDocEditable() {
        boolean isAdmin = userSessionTools.isCurrentUserAdministrator();

        // Administrators may edit unless the archive marks the doc read-only; SUPER_ACCESS grants
        // it to anyone.
        return isAdmin && checkArchiveConstraints() != ArchiveService.AccessToken.READ_ONLY
                || checkArchiveConstraints() == ArchiveService.AccessToken.SUPER_ACCESS;
    }

    public ArchiveService.AccessToken checkArchiveConstraints() {
        return getAccessManager().checkArchiveConstraints();
    }

    public boolean getRegistrationButtonVisible() {
        // Registration is offered only while the archive grants no special access token.
        return userSessionTools.isCurrentUserInRole("doc_secretary")
                && checkArchiveConstraints() == ArchiveService.AccessToken.NONE
                && !isReadOnlyBySecurity();
    }

    @Override
    public boolean isComparisonEnable() {
        return BooleanUtils.isNotTrue(item.isTemplateInstance());
    }
}
