/*
 * Computes and holds per-card access data for a card editor. The constructor looks up service
 * beans. setItem then loads the card's assignments, reassignment strategy, process-actions manager
 * and access manager, and caches the disabled property names. Most getters delegate to those two
 * managers, so setItem must run first. applyAccessDataForContainerEditable walks a component tree
 * and makes it read-only when editing is off. For each component it also calls visitComponent,
 * which locks fields bound to the card's disabled properties.
 */
package com.telsaria.thesis.gui.processaction;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.telsaria.bali.util.Preconditions;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.DatasourceComponent;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.HasButtonsPanel;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.global.ThesisReassignInfo;
import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategy;
import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategyFactory;
import com.telsaria.thesis.gui.components.AbstractAccessData;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManager;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManagerFactory;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManagerFactory;
import com.telsaria.thesis.shared.workflow.permission.DefaultCardAccessManager;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.core.global.ReassignInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class DefaultCardAccessData<T extends Card> extends AbstractAccessData implements CardAccessData<T> {
    protected Messages messages;
    protected Metadata metadata;
    protected WfService wfService;
    protected DataService dataService;
    protected UserSessionSource userSessionSource;
    protected UserSessionTools userSessionTools;
    protected ClientConfiguration configuration;

    /**
     * The card passed to setItem; the delegating getters and canVisitDatasourceComponent read it.
     */
    protected T item;
    protected List<AssignmentInfo> assignmentInfos;
    /**
     * Null when no ReassignmentStrategyFactory bean is defined.
     */
    protected ReassignmentStrategy<T> reassignmentStrategy;
    protected CardProcessActionsManager<T> cardProcessActionsManager;
    protected DefaultCardAccessManager<T> cardAccessManager;
    /**
     * Names of card properties whose fields visitComponent makes non-editable. It stays null until
     * setItem runs.
     */
    protected Collection<String> disabledProperties;

    protected Map<String, FieldInfo> fieldInfoByName = new HashMap<>();

    /**
     * Beans are fetched once here, by name, and kept for the object's lifetime. params go to
     * AbstractAccessData and are later copied into the access manager's parameters.
     */
    public DefaultCardAccessData(Map<String, Object> params) {
        super(params);

        messages = (Messages) AppBeans.get(Messages.NAME);
        metadata = (Metadata) AppBeans.get(Metadata.NAME);
        wfService = (WfService) AppBeans.get(WfService.NAME);
        dataService = (DataService) AppBeans.get(DataService.NAME);
        userSessionTools = (UserSessionTools) AppBeans.get("thesis_UserSessionTools");
        userSessionSource = (UserSessionSource) AppBeans.get("cuba_UserSessionSource");
        configuration = (ClientConfiguration) AppBeans.get(ClientConfiguration.NAME);
    }

    public List<AssignmentInfo> getAssignmentInfos() {
        return assignmentInfos;
    }

    public DefaultCardAccessManager<T> getAccessManager() {
        return cardAccessManager;
    }

    @Override
    public void setItem(T item) {
        this.item = item;

        // A fresh list on every call replaces any list from a previous card.
        assignmentInfos = new ArrayList<>();
        assignmentInfos.addAll(wfService.getAssignmentInfos(item));

        // A missing factory bean is tolerated. getReassignInfo and
        // isReassignButtonVisibleForCurrentUser check for the resulting null.
        try {
            reassignmentStrategy = AppBeans.get(ReassignmentStrategyFactory.class).getReassignmentStrategy(item);
        } catch (NoSuchBeanDefinitionException e) {
            reassignmentStrategy = null;
        }

        cardProcessActionsManager = AppBeans.get(CardProcessActionsManagerFactory.class).getCardProcessActionsManager(item);

        // Copying params keeps the added flag out of the caller's map.
        Map<String, Object> accessManagerParams = Maps.newHashMap(params);
        // True when the card has at least one active assignment.
        accessManagerParams.put("hasActiveAssignment", !assignmentInfos.isEmpty());
        // The cast throws ClassCastException if the factory returns a manager of another type.
        cardAccessManager = (DefaultCardAccessManager<T>) AppBeans.get(CardAccessManagerFactory.class).getCardAccessManager(item, accessManagerParams);
        // Cached once per setItem, so later changes inside the manager are not seen by
        // visitComponent.
        disabledProperties = cardAccessManager.getDisabledProperties();
    }

    /**
     * True only when the card has a process and a state that is not blank. A whitespace-only state
     * counts as blank.
     */
    public boolean isShowProcessHeaderVisible() {
        if (item.getProc() == null)
            return false;

        if (StringUtils.isNotBlank(item.getState()))
            return true;
        return false;
    }

    public AssignmentInfo getAssignmentInfo() {
        return cardProcessActionsManager.getAdditionalActionsAssignmentInfo(item);
    }

    public boolean getSaveEnabled() {
        return true;
    }

    public boolean getSaveAndCloseEnabled() {
        return true;
    }

    public boolean getGlobalEditable() {
        return cardAccessManager.isGlobalEditable();
    }

    public boolean isCardRolesEditable() {
        return cardAccessManager.isCardRolesEditable();
    }

    public boolean getStartProcessEnabled() {
        return false;
    }

    public boolean getStartCardProcessEnabled() {
        return cardProcessActionsManager.isStartProcessEnabled(item);
    }

    public boolean getAddCardProcessEnabled(Card card) {
        return true;
    }

    public boolean getRemoveCardProcessEnabled() {
        return true;
    }

    /**
     * Final, so subclasses cannot change how cancel availability is decided.
     */
    public final boolean getCancelProcessEnabled() {
        return cardProcessActionsManager.isCancelProcessEnabled(item);
    }

    @Override
    public List<String> getVisibleActions(T card) {
        return cardProcessActionsManager.getVisibleActions(card, assignmentInfos);
    }

    @Override
    public List<String> getEnabledActions(T card) {
        // Every visible action is also reported as enabled.
        return getVisibleActions(card);
    }

    @Override
    public void visitComponent(Component component, Collection<Component> components) {
        // Throws if setItem has not run yet.
        Preconditions.checkNotNullArgument(disabledProperties, "Disabled properties must be initialized before visitComponent traverse");

        // Only components bound to a datasource of the card's own meta class are handled. A
        // component bound to a related entity is skipped.
        if (component instanceof DatasourceComponent && canVisitDatasourceComponent(((DatasourceComponent) component))) {
            MetaProperty property = ((DatasourceComponent) component).getMetaPropertyPath().getMetaProperty();
            visitDatasourceComponent(component, components, property);
        }
    }

    protected boolean canVisitDatasourceComponent( DatasourceComponent component) {
        Datasource datasource = component.getDatasource();
        // Components without a datasource are skipped.
        return datasource != null && datasource.getMetaClass().equals(item.getMetaClass());
    }

    protected void visitDatasourceComponent(Component component, Collection<Component> components, MetaProperty property) {
        // A component is locked only if it is a visible Field and its property name is in the
        // disabled set. This method never makes anything editable again.
        if (disabledProperties.contains(property.getName()) &&
                component instanceof Field &&
                component.isVisible()) {
            ((Field) component).setEditable(false);
        }
    }

    /**
     * Finds a sibling Label by the convention id + "Label"; for example, a component "number"
     * pairs with "numberLabel". Returns null when the component has no id or no sibling matches.
     */
    protected Label findLabel(Component component, Collection<Component> components) {
        String id = component.getId();
        if (id == null)
            return null;

        String labelId = id + "Label";
        for (Component c : components) {
            if ((c instanceof Label) && labelId.equals(c.getId())) {
                return ((Label) c);
            }
        }
        return null;
    }

    protected FieldInfo findField(MetaProperty property) {
        // Returns null when no FieldInfo is stored under the property's name.
        return fieldInfoByName.get(property.getName());
    }

    /**
     * Reaches the container's direct children and one level below them. For a nested container
     * that means its components, and for a FieldGroup the component of each field. Deeper levels
     * are not visited. With globalEditable true, only visitComponent has any effect.
     */
    public void applyAccessDataForContainerEditable(ComponentContainer container, boolean globalEditable) {
        for (Component component : container.getComponents()) {
            // The container's children are passed as the sibling set for each direct child.
            applyToComponent(component, globalEditable, this, container.getComponents());

            Collection<Component> content = Collections.emptyList();
            if (component instanceof ComponentContainer) {
                content = ((ComponentContainer) component).getComponents();
            } else if (component instanceof FieldGroup) {
                // FieldGroup fields are mapped to their components by field id, so their disabled
                // properties are checked like ordinary components.
                content = FluentIterable.from(((FieldGroup) component).getFields())
                        .transform(fieldConfig -> ((FieldGroup) component).getFieldComponent(fieldConfig.getId()))
                        .toList();
            }

            if (CollectionUtils.isNotEmpty(content)) {
                for (Component c : content) {
                    applyToComponent(c, globalEditable, this, content);
                }
            }
        }
    }

    /**
     * Only narrows access. With editable false it makes components non-editable and turns off
     * buttons; with editable true it only runs the visitor.
     */
    protected void applyToComponent(Component component, boolean editable, AbstractAccessData data, Collection<Component> components) {
        // set editable
        if (component instanceof Component.Editable && !editable) {
            ((Component.Editable) component).setEditable(false);
        }

        // disable buttons panel
        if (component instanceof HasButtonsPanel && !editable) {
            ButtonsPanel buttonsPanel = ((HasButtonsPanel) component).getButtonsPanel();
            if (buttonsPanel != null) {
                // Buttons are iterated over a copy of the panel's component list.
                Collection<Component> buttons = new ArrayList<>(buttonsPanel.getComponents());
                for (Component button : buttons) {
                    button.setEnabled(false);
                    // For a Button, its action is disabled as well. For a PopupButton, each of its
                    // actions is disabled.
                    if (button instanceof Button && (((Button) button).getAction() != null)) {
                        ((Button) button).getAction().setEnabled(false);
                    } else if (button instanceof PopupButton) {
                        for (Action action : ((PopupButton) button).getActions()) {
                            action.setEnabled(false);
                        }
                    }
                }
            }
        }

        if (data != null) {
            // The visitor runs regardless of editable, so disabled properties are locked even when
            // the container stays editable.
            data.visitComponent(component, components);
        }
    }

    public boolean isCardAttachmentsEditable() {
        return cardAccessManager.isCardAttachmentsEditable();
    }

    public boolean getSecurityFrameEditable() {
        return cardAccessManager.isSecurityFrameEditable();
    }

    public boolean isAttachmentMainColumnEnabled() {
        return cardAccessManager.isAttachmentMainColumnEnabled();
    }

    public boolean isAttachmentSignColumnEnabled() {
        return cardAccessManager.isAttachmentSignColumnEnabled();
    }

    public boolean isNewVersionMainAttachmentDialogEnabled(Attachment attachment) {
        return cardAccessManager.isNewVersionMainAttachmentDialogEnabled(attachment);
    }

    public boolean isUserCanSelectMainAttachments() {
        return cardAccessManager.isUserCanSelectMainAttachments();
    }

    public boolean isUserCanSelectSignAttachments() {
        return cardAccessManager.isUserCanSelectSignAttachments();
    }

    @Override
    public ReassignmentStrategy<T> getReassignmentStrategy() {
        return reassignmentStrategy;
    }

    @Override
    public ReassignInfo getReassignInfo() {
        // Null when setItem found no reassignment strategy.
        return reassignmentStrategy != null ? reassignmentStrategy.getReassignInfo() : null;
    }

    @Override
    public boolean isReassignButtonVisibleForCurrentUser(ReassignInfo reassignInfo) {
        // A null or non-Thesis reassign info, or a missing strategy, gives false without
        // consulting the strategy.
        return reassignInfo instanceof ThesisReassignInfo &&
                reassignmentStrategy != null &&
                reassignmentStrategy.isReassignButtonVisibleForCurrentUser();
    }

    public boolean isComparisonEnable() {
        return true;
    }

    protected Collection<String> disabledComponents;

    /** The ids of the editor's frames disabled for the card; null when none are. */
    public Collection<String> getDisabledComponents() {
        return disabledComponents;
    }
}
