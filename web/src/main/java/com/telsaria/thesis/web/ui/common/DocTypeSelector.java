/*
 * A deprecated modal Vaadin window that shows one link button per entity type the user may act on.
 * The task entity comes first, then every CardType in discriminator order. Types in the exclusion
 * list, and types without the ENTITY_OP permission "<name>:<postfix>", are left out. Clicking a
 * button stores that name in entityName and closes the window, and callers read getEntityName
 * afterwards. The static isNeeded and getSingleDocType apply the same filter without building any
 * UI. isNeeded tells whether more than one type qualifies, and getSingleDocType returns the first
 * type that does, so callers can skip the window.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectConfig;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@Deprecated
public class DocTypeSelector extends Window {

    private static final String TASK_ENTITY_NAME = "tm$Task";

    /**
     * Window width, a mutable static shared by all instances.
     */
    protected static String WIDTH_WINDOW_PX = "400px";

    /**
     * Set only by a button click, so it stays null when the window is closed without a choice.
     */
    private String entityName;

    private String actionId;

    private GridLayout buttonLayout;

    private VerticalLayout rootLayout;

    private UserSession userSession;

    private List<String> excludedDocTypes;

    /**
     * Suffix of the permission target checked for each button. The constructors default it to
     * "create".
     */
    private String postfix;

    /**
     * Read from configuration in a field initializer, which runs before the constructor body, so
     * init can already use it.
     */
    private int columnsCount = AppBeans.get(Configuration.class)
        .getConfig(DocTypeSelectConfig.class).getColumnsCount();

    public DocTypeSelector(String actionId) {
        this(actionId, Collections.<String>emptyList());
    }

    public DocTypeSelector(String actionId, String postfix) {
        this(actionId, Collections.<String>emptyList(), postfix);
    }

    public DocTypeSelector(String actionId, List<String> excludedDocTypes) {
        this(actionId, excludedDocTypes, "create");
    }

    /**
     * Every other constructor ends here with an empty exclusion list or the "create" postfix. The
     * window is built at once by init.
     */
    public DocTypeSelector(String actionId, List<String> excludedDocTypes, String postfix) {
        this.postfix = postfix;
        this.actionId = actionId;
        this.excludedDocTypes = excludedDocTypes;
        init();
    }

    protected void init() {
        // The caption key depends on the action. For example, actionId "create" reads
        // "docTypeSelector.create".
        setCaption(getMessage("docTypeSelector." + actionId));
        setWidth(WIDTH_WINDOW_PX);
        setResizable(false);
        rootLayout = new VerticalLayout();
        setContent(rootLayout);
        Label messageLabel = new Label(getMessage("docTypeSelector.message"));
        messageLabel.setSizeUndefined();
        rootLayout.addComponent(messageLabel);
        rootLayout.setComponentAlignment(messageLabel, Alignment.MIDDLE_CENTER);

        buttonLayout = new GridLayout();
        buttonLayout.setSizeUndefined();
        buttonLayout.setMargin(true);
        buttonLayout.setSpacing(true);
        buttonLayout.setColumns(columnsCount);
        rootLayout.addComponent(buttonLayout);
        rootLayout.setComponentAlignment(buttonLayout, Alignment.MIDDLE_CENTER);

        // Fetched before any button is added, because addButton checks permissions against this
        // session.
        userSession = AppBeans.get(UserSessionSource.class).getUserSession();

        String taskCaption = getMessage("docTypeSelector.task");
        addButtonCheckExcluded(taskCaption, TASK_ENTITY_NAME);

        List<CardType> list = getDocTypeList();
        if (list != null) {
            for (CardType docType : list) {
                String description = docType.getDescription();
                String name = docType.getName();
                addButtonCheckExcluded(description, name);
            }
        }
    }

    protected void addButtonCheckExcluded(String caption, String entityName) {
        // The exclusion list is matched by exact entity name before any permission is checked.
        if (!excludedDocTypes.contains(entityName)) {
            addButton(caption, entityName);
        }
    }

    protected VerticalLayout getRootLayout() {
        return rootLayout;
    }

    public void show() {
        setModal(true);
        AppUI.getCurrent().addWindow(this);
    }

    protected String getMessage(String key) {
        // Messages are resolved against the runtime class rather than DocTypeSelector itself.
        return AppBeans.get(Messages.class).getMessage(getClass(), key);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private void addButton(String caption, final String entityName) {
        // For example, postfix "create" and "tm$Task" check the permission "tm$Task:create".
        // Without it no button is added.
        if (userSession.isPermitted(PermissionType.ENTITY_OP, entityName + ":" + postfix)) {
            final Button docButton = new Button(caption);
            docButton.addStyleName("link");
            buttonLayout.addComponent(docButton);
            buttonLayout.setComponentAlignment(docButton, Alignment.MIDDLE_CENTER);
            // The intersection cast makes the lambda serializable along with the Vaadin component
            // that holds it.
            docButton.addListener((Component.Listener & Serializable) event -> {
                setEntityName(entityName);
                close();
            });
        }
    }

    /**
     * Shared by the window and the static checks, so all of them see the types in the same
     * discriminator order.
     */
    public static List<CardType> getDocTypeList() {
        LoadContext<CardType> ctx = new LoadContext<>(CardType.class);
        ctx.setQuery(new LoadContext.Query("select d from ts$CardType d order by d.discriminator"));
        ctx.setView("_local");
        return AppBeans.get(DataService.class).loadList(ctx);
    }

    /**
     * Counts the qualifying types. For example, the task plus one permitted card type gives 2, so
     * the result is true; a single qualifying type gives false, and the caller can use
     * getSingleDocType instead.
     */
    public static boolean isNeeded(String privelege, List<String> excludedDocTypes) {
        UserSession userSession =
                AppBeans.get(UserSessionSource.class).getUserSession();
        int c = 0;
        if (!excludedDocTypes.contains(TASK_ENTITY_NAME) && userSession.isPermitted(PermissionType.ENTITY_OP, TASK_ENTITY_NAME + ":" + privelege)) {
            c++;
        }
        List<CardType> list = getDocTypeList();
        if (list != null) {
            for (CardType docType : list) {
                if (!excludedDocTypes.contains(docType.getName()) && userSession.isPermitted(PermissionType.ENTITY_OP, docType.getName() + ":" + privelege)) {
                    c++;
                }
            }
        }
        return c > 1;
    }

    public static boolean isNeeded(String privelege) {
        return isNeeded(privelege, Collections.<String>emptyList());
    }

    public static String getSingleDocType(List<String> excludedDocTypes) {
        return getSingleDocType("create", excludedDocTypes);
    }

    /**
     * Uses the same order as the buttons, so the task wins whenever it qualifies. Returns null
     * when nothing qualifies.
     */
    public static String getSingleDocType(String privelege, List<String> excludedDocTypes) {
        UserSession userSession =
                AppBeans.get(UserSessionSource.class).getUserSession();
        if (!excludedDocTypes.contains(TASK_ENTITY_NAME) && userSession.isPermitted(PermissionType.ENTITY_OP, TASK_ENTITY_NAME + ":" + privelege)) {
            return TASK_ENTITY_NAME;
        }
        List<CardType> list = getDocTypeList();
        if (list != null) {
            for (CardType docType : list) {
                if (!excludedDocTypes.contains(docType.getName()) && userSession.isPermitted(PermissionType.ENTITY_OP, docType.getName() + ":" + privelege)) {
                    return docType.getName();
                }
            }
        }
        return null;
    }
}
