/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.events.Subscription;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.filter.Clause;
import com.telsaria.cuba.core.global.filter.Condition;
import com.telsaria.cuba.core.global.filter.LogicalCondition;
import com.telsaria.cuba.core.global.filter.LogicalOp;
import com.telsaria.cuba.core.global.filter.Op;
import com.telsaria.cuba.core.global.filter.QueryFilter;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.FilterDataContext;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.components.filter.condition.CustomCondition;
import com.telsaria.cuba.gui.components.filter.condition.FtsCondition;
import com.telsaria.cuba.gui.components.filter.condition.GroupCondition;
import com.telsaria.cuba.gui.components.filter.condition.PropertyCondition;
import com.telsaria.cuba.gui.components.sys.ValuePathHelper;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.model.BaseCollectionLoader;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.gui.settings.SettingsImpl;
import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.gui.theme.ThemeConstantsManager;
import com.telsaria.cuba.security.entity.FilterEntity;
import com.telsaria.cuba.security.entity.SearchFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logic of the generic filter: the saved filter entities of the component and the one chosen, its conditions
 * tree with the parameter editors, the controls (filters popup, search button, settings actions), the generic and
 * the full-text search mode. Applying turns the conditions into the where-clause of the datasource's query filter
 * ({@code {E}} the entity alias, each parameter {@code component$<filter id>.<name>}) and reloads the datasource with
 * the parameters' values; a clause whose parameter has no value is left out.
 */
public class FilterDelegateImpl implements FilterDelegate {

    protected static final Logger log = LoggerFactory.getLogger(FilterDelegateImpl.class);

    protected static final String MESSAGES_PACK = "com.telsaria.cuba.gui.components.filter";
    protected static final String DEFAULT_FILTER_TAG = "defaultFilter";
    protected static final Pattern PARAM_NAME = Pattern.compile(":(\\w+\\$[\\w.]+)");

    /** Conditions (generic) or one full-text search field (FTS). */
    public enum FilterMode {
        GENERIC_MODE, FTS_MODE
    }

    /** Which condition's editor gets the focus when the conditions are laid out. */
    public enum ConditionsFocusType {
        NONE, FIRST, LAST
    }

    /** What the filter filters: the entity's meta-class. */
    public interface DataLoaderAdapter {
        MetaClass getMetaClass();
    }

    protected UiComponents uiComponents;
    protected Messages messages;
    protected Metadata metadata;
    protected ClientConfig clientConfig;
    protected WindowConfig windowConfig;
    protected ThemeConstants theme;
    protected FtsFilterHelper ftsFilterHelper;
    protected FilterHelper filterHelper;
    protected UserSessionSource userSessionSource;

    protected Filter filter;
    protected CollectionDatasource datasource;
    protected DataLoaderAdapter adapter;
    /** The datasource's own query filter, kept under the conditions. */
    protected QueryFilter dsQueryFilter;
    protected Component applyTo;
    protected String caption;
    protected boolean borderVisible = true;
    protected String conditionsLocation = "top";
    protected boolean editable = true;
    protected boolean ftsModeEnabled = true;
    protected int maxResults = -1;
    protected String initialWindowCaption;

    protected FilterMode filterMode = FilterMode.GENERIC_MODE;
    protected ConditionsTree conditions = new ConditionsTree();
    protected ConditionsTree prevConditions;
    protected List<AbstractCondition> initialConditions = new ArrayList<>();
    protected FilterEntity filterEntity;
    protected FilterEntity adHocFilter;
    protected List<FilterEntity> filterEntities = new ArrayList<>();
    protected boolean filtersLookupListenerEnabled = true;
    protected List<Subscription> paramValueChangeSubscriptions;
    protected Map<AbstractCondition, List<Subscription>> conditionSubscriptions = new HashMap<>();

    protected GroupBoxLayout layout;
    protected GroupBoxLayout groupBoxLayout;
    protected ComponentContainer conditionsLayout;
    protected ComponentContainer appliedFiltersLayout;
    protected BoxLayout controlsLayout;
    protected Component controlsLayoutGap;
    protected ComponentContainer filtersPopupBox;
    protected PopupButton filtersPopupButton;
    protected LookupField filtersLookup;
    protected Button searchBtn;
    protected LinkButton addConditionBtn;
    protected PopupButton settingsBtn;
    protected CheckBox ftsSwitch;
    protected TextField<String> ftsSearchCriteriaField;

    protected AbstractAction saveAction;
    protected AbstractAction saveAsAction;
    protected AbstractAction editAction;
    protected AbstractAction removeAction;
    protected AbstractAction makeDefaultAction;
    protected AbstractAction pinAppliedAction;
    protected AbstractAction saveAsSearchFolderAction;
    protected AbstractAction saveAsAppFolderAction;

    /** Saves the filter's settings into its screen's settings when the screen closes. */
    protected final Window.CloseListener saveSettingsOnClose = actionId -> {
        Settings settings = getWindowSettings();
        if (settings != null && saveSettings(getSettingsElement(settings))) {
            settings.setModified(true);
            settings.commit();
        }
    };

    public void init() {
        uiComponents = AppBeans.get(UiComponents.NAME);
        messages = AppBeans.get(Messages.NAME);
        metadata = AppBeans.get(Metadata.NAME);
        userSessionSource = AppBeans.get(UserSessionSource.NAME);
        clientConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
        windowConfig = AppBeans.containsBean(WindowConfig.NAME) ? AppBeans.get(WindowConfig.NAME) : null;
        theme = AppBeans.get(ThemeConstantsManager.class).getConstants();
        ftsFilterHelper = AppBeans.containsBean(FtsFilterHelper.NAME) ? AppBeans.get(FtsFilterHelper.NAME) : null;
        filterHelper = AppBeans.containsBean(FilterHelper.NAME) ? AppBeans.get(FilterHelper.NAME) : new FilterHelper();

        adHocFilter = metadata.create(FilterEntity.class);
        adHocFilter.setName(messages.getMessage(MESSAGES_PACK, "Filter.adHocFilter"));
        adHocFilter.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        filterEntity = adHocFilter;

        createLayout();
    }

    public void createLayout() {
        if (layout == null) {
            layout = uiComponents.create(GroupBoxLayout.class);
        } else {
            for (Component component : new ArrayList<>(layout.getComponents())) {
                layout.remove(component);
            }
        }
        appliedFiltersLayout = uiComponents.create(VBoxLayout.class);
        conditionsLayout = uiComponents.create(HBoxLayout.class);
        groupBoxLayout = uiComponents.create(GroupBoxLayout.class);
        groupBoxLayout.add(conditionsLayout);
        if (filterMode == FilterMode.GENERIC_MODE) {
            createControlsLayoutForGeneric();
        } else {
            createControlsLayoutForFts();
        }
        layout.add(controlsLayout);
        layout.add(groupBoxLayout);
    }

    protected void createControlsLayoutForGeneric() {
        controlsLayout = uiComponents.create(HBoxLayout.class);
        filtersPopupBox = uiComponents.create(HBoxLayout.class);
        filtersPopupButton = uiComponents.create(PopupButton.class);
        filtersPopupBox.add(filtersPopupButton);
        filtersLookup = uiComponents.create(LookupField.class);
        searchBtn = uiComponents.create(Button.class);
        searchBtn.setAction(new AbstractAction("search") {
            @Override
            public void actionPerform(Component component) {
                apply(false);
            }
        });
        addConditionBtn = uiComponents.create(LinkButton.class);
        settingsBtn = uiComponents.create(PopupButton.class);
        createFilterActions();
        controlsLayoutGap = uiComponents.create(Label.class);
        createControlsLayoutBuilder(clientConfig.getGenericFilterControlsLayout()).build();
    }

    protected void createControlsLayoutForFts() {
        controlsLayout = uiComponents.create(HBoxLayout.class);
        ftsSearchCriteriaField = uiComponents.create(TextField.class);
        controlsLayout.add(ftsSearchCriteriaField);
        searchBtn = uiComponents.create(Button.class);
        searchBtn.setAction(new AbstractAction("search") {
            @Override
            public void actionPerform(Component component) {
                applyFts();
            }
        });
        searchBtn.setCaption(messages.getMessage(MESSAGES_PACK, "Filter.search"));
        controlsLayout.add(searchBtn);
        controlsLayoutGap = uiComponents.create(Label.class);
        controlsLayout.add(controlsLayoutGap);
        controlsLayout.expand(controlsLayoutGap);
    }

    /** The filter's whole layout: the controls and the conditions. */
    public ComponentContainer getLayout() {
        return layout;
    }

    protected ControlsLayoutBuilder createControlsLayoutBuilder(String layoutDescription) {
        return new ControlsLayoutBuilder(layoutDescription);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public CollectionDatasource getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(CollectionDatasource datasource) {
        this.datasource = datasource;
        this.dsQueryFilter = datasource.getQueryFilter();
        this.adapter = datasource::getMetaClass;
        initMaxResults();
    }

    @Override
    public BaseCollectionLoader getDataLoader() {
        // Always returns null in this stub, even when the filter is bound to a data loader. The
        // framework's delegate returns the loader that the filter was given, so this stub can
        // filter data only through a datasource.
        return null;
    }

    @Override
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        initMaxResults();
    }

    protected void initMaxResults() {
        if (datasource != null && maxResults > 0) {
            datasource.setMaxResults(maxResults);
        }
    }

    public void setCaption(String caption) {
        this.caption = caption;
        if (groupBoxLayout != null) {
            groupBoxLayout.setCaption(caption);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Whether the user may change the filters: the filter's security permission. */
    protected boolean userCanEditFilers() {
        return userSessionSource.getUserSession().isSpecificPermitted("cuba.gui.filter.edit");
    }

    public boolean isFtsModeEnabled() {
        return ftsModeEnabled && ftsFilterHelper != null;
    }

    protected WindowManager getWindowManager() {
        Frame frame = filter == null ? null : filter.getFrame();
        return frame == null ? null : frame.getWindowManager();
    }

    // filter entities

    /**
     * Loads the saved filters of the component, then applies the user's default one (kept in the settings of the
     * screen, which are saved when it closes) or the ad hoc filter.
     */
    public void loadFiltersAndApplyDefault() {
        loadFilterEntities();
        Settings settings = getWindowSettings();
        Element defaultElement = settings == null ? null : getSettingsElement(settings).element(DEFAULT_FILTER_TAG);
        FilterEntity defaultFilter = null;
        for (FilterEntity fe : filterEntities) {
            if (defaultElement != null && fe.getId().toString().equals(defaultElement.attributeValue("id"))) {
                fe.setIsDefault(true);
                fe.setApplyDefault(Boolean.valueOf(defaultElement.attributeValue("applyDefault")));
            }
            if (Boolean.TRUE.equals(fe.getIsDefault())) {
                defaultFilter = fe;
            }
        }
        setFilterEntity(defaultFilter != null ? defaultFilter : adHocFilter);
        initFilterSelectComponents();
        if (defaultFilter != null && Boolean.TRUE.equals(defaultFilter.getApplyDefault())) {
            apply(true);
        }
        if (settings != null) {
            ComponentsHelper.getWindow(filter).addCloseListener(saveSettingsOnClose);
        }
    }

    /** The filters saved for this component, the user's own and the global ones. */
    protected void loadFilterEntities() {
        DataManager dataManager = AppBeans.get(DataManager.NAME);
        LoadContext<FilterEntity> ctx = new LoadContext<>(FilterEntity.class);
        ctx.setQueryString("select f from sec$Filter f where f.componentId = :component"
                + " and (f.user.id = :userId or f.user is null) order by f.name")
                .setParameter("component", ComponentsHelper.getFilterComponentPath(filter))
                .setParameter("userId", userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getId());
        filterEntities = new ArrayList<>(dataManager.loadList(ctx));
    }

    /** Makes the filter entity the current one: its conditions are read from its XML. */
    public void setFilterEntity(FilterEntity filterEntity) {
        this.filterEntity = filterEntity;
        conditions = parseConditions(filterEntity.getXml());
        initialConditions = conditions.toConditionsList();
        prevConditions = null;
        if (paramValueChangeSubscriptions != null) {
            paramValueChangeSubscriptions.forEach(Subscription::remove);
            paramValueChangeSubscriptions.clear();
        }
        if (conditionsLayout != null) {
            fillConditionsLayout(ConditionsFocusType.FIRST);
        }
        if (saveAction != null) {
            setFilterActionsEnabled();
        }
        updateWindowCaption();
    }

    public String getFilterCaption(FilterEntity filterEntity) {
        String name = filterEntity.getName();
        if (StringUtils.isBlank(name) && filterEntity.getCode() != null) {
            name = messages.getMainMessage(filterEntity.getCode());
        }
        return name == null ? "" : name;
    }

    /** Fills the filters lookup and the filters popup with the filter entities. */
    protected void initFilterSelectComponents() {
        if (filtersLookup != null) {
            filtersLookupListenerEnabled = false;
            try {
                List<FilterEntity> options = new ArrayList<>(filterEntities);
                if (!options.contains(adHocFilter)) {
                    options.add(0, adHocFilter);
                }
                filtersLookup.setOptionsList(options);
            } finally {
                filtersLookupListenerEnabled = true;
            }
        }
        initFiltersPopupButton();
    }

    protected void initFiltersPopupButton() {
        if (filtersPopupButton != null) {
            filtersPopupButton.removeAllActions();
            addFiltersPopupActions();
        }
    }

    protected void addFiltersPopupActions() {
        addResetFilterAction(filtersPopupButton);
        int count = 0;
        for (FilterEntity fe : filterEntities) {
            if (count++ >= clientConfig.getGenericFilterPopupListSize()) {
                addShowMoreFilterEntitiesAction(filtersPopupButton);
                break;
            }
            addSetFilterEntityAction(filtersPopupButton, fe);
        }
    }

    protected void addResetFilterAction(PopupButton popupButton) {
        popupButton.addAction(new AbstractAction("resetFilter") {
            @Override
            public void actionPerform(Component component) {
                setFilterEntity(adHocFilter);
            }
        });
    }

    protected void addSetFilterEntityAction(PopupButton popupButton, FilterEntity fe) {
        AbstractAction action = new AbstractAction("filterEntity_" + fe.getId()) {
            @Override
            public void actionPerform(Component component) {
                setFilterEntity(fe);
                apply(false);
            }
        };
        action.setCaption(getFilterCaption(fe));
        popupButton.addAction(action);
    }

    /** "More": puts the filters beyond the popup's size into the popup too. */
    protected void addShowMoreFilterEntitiesAction(PopupButton popupButton) {
        popupButton.addAction(new AbstractAction("showMoreFilterEntities") {
            @Override
            public void actionPerform(Component component) {
                popupButton.removeAction(this);
                List<FilterEntity> rest = filterEntities.subList(
                        Math.min(clientConfig.getGenericFilterPopupListSize(), filterEntities.size()),
                        filterEntities.size());
                for (FilterEntity fe : new ArrayList<>(rest)) {
                    addSetFilterEntityAction(popupButton, fe);
                }
            }
        });
    }

    // conditions

    /** The conditions tree of a filter's XML ({@code <and>}/{@code <or>} groups of {@code <c>} conditions). */
    protected ConditionsTree parseConditions(@Nullable String xml) {
        ConditionsTree tree = new ConditionsTree();
        if (StringUtils.isBlank(xml)) {
            return tree;
        }
        Document document;
        try {
            document = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new IllegalStateException("Unable to read the filter's XML", e);
        }
        for (Element element : document.getRootElement().elements()) {
            if ("and".equals(element.getName())) {
                for (Element child : element.elements()) {
                    tree.getRootNodes().add(parseNode(child));
                }
            } else {
                tree.getRootNodes().add(parseNode(element));
            }
        }
        return tree;
    }

    protected Node<AbstractCondition> parseNode(Element element) {
        if ("and".equals(element.getName()) || "or".equals(element.getName())) {
            Node<AbstractCondition> node = new Node<>(new GroupCondition(LogicalOp.fromString(element.getName())));
            for (Element child : element.elements()) {
                node.addChild(parseNode(child));
            }
            return node;
        }
        String name = element.attributeValue("name");
        String caption = resolveCaption(element.attributeValue("caption"));
        Element paramElement = element.element("param");
        Param param = null;
        if (paramElement != null) {
            Class javaClass = String.class;
            String className = StringUtils.defaultIfBlank(paramElement.attributeValue("javaClass"),
                    element.attributeValue("class"));
            if (StringUtils.isNotBlank(className)) {
                try {
                    javaClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Unknown class of a filter parameter: " + className, e);
                }
            }
            param = new Param(new Param.Builder().setName(paramElement.attributeValue("name")).setJavaClass(javaClass));
            String text = paramElement.getTextTrim();
            if (StringUtils.isNotEmpty(text) && !"NULL".equals(text) && String.class.equals(javaClass)) {
                param.setValue(text);
            } else if (StringUtils.isNotEmpty(text) && !"NULL".equals(text)
                    && com.telsaria.cuba.core.entity.Entity.class.isAssignableFrom(javaClass)) {
                // an entity parameter's text is its id
                param.setValue(AppBeans.get(DataManager.class).load(
                        LoadContext.create(javaClass).setId(java.util.UUID.fromString(text))));
            }
        }
        StringBuilder where = new StringBuilder();
        for (Object content : element.content()) {
            if (content instanceof org.dom4j.Text || content instanceof org.dom4j.CDATA) {
                where.append(((org.dom4j.Node) content).getText());
            }
        }
        String whereText = where.toString().trim();
        String type = element.attributeValue("type");
        AbstractCondition condition;
        if ("FTS".equals(type)) {
            condition = new FtsCondition(name, caption, whereText, param);
        } else if ("PROPERTY".equals(type)) {
            String op = element.attributeValue("operatorType");
            condition = new PropertyCondition(name, caption, op == null ? Op.EQUAL : Op.valueOf(op), param);
        } else {
            condition = new CustomCondition(name, caption, whereText, element.attributeValue("join"), param);
        }
        condition.setHidden(Boolean.parseBoolean(element.attributeValue("hidden")));
        return new Node<>(condition);
    }

    protected String resolveCaption(@Nullable String caption) {
        if (caption != null && caption.startsWith("msg://")) {
            String ref = caption.substring("msg://".length());
            int slash = ref.lastIndexOf('/');
            return slash < 0 ? messages.getMainMessage(ref)
                    : messages.getMessage(ref.substring(0, slash), ref.substring(slash + 1));
        }
        return caption;
    }

    /** The filter's XML of the conditions tree, the values of string parameters included. */
    protected String getConditionsXml() {
        Document document = DocumentHelper.createDocument();
        Element and = document.addElement("filter").addElement("and");
        for (Node<AbstractCondition> node : conditions.getRootNodes()) {
            writeNode(and, node);
        }
        return document.asXML();
    }

    protected void writeNode(Element parent, Node<AbstractCondition> node) {
        AbstractCondition condition = node.getData();
        if (condition instanceof GroupCondition) {
            Element group = parent.addElement(((GroupCondition) condition).getGroupType().getId());
            for (Node<AbstractCondition> child : node.getChildren()) {
                writeNode(group, child);
            }
            return;
        }
        Element c = parent.addElement("c");
        c.addAttribute("name", condition.getName());
        c.addAttribute("caption", condition.getLocCaption());
        if (condition instanceof FtsCondition) {
            c.addAttribute("type", "FTS");
        } else if (condition instanceof PropertyCondition) {
            c.addAttribute("type", "PROPERTY");
            c.addAttribute("operatorType", condition.getOperator() == null ? null : condition.getOperator().name());
        } else {
            c.addAttribute("type", "CUSTOM");
            c.addAttribute("join", condition.getJoin());
            c.addText(StringUtils.defaultString(condition.getWhere()));
        }
        if (condition.getParam() != null) {
            Param param = condition.getParam();
            Element p = c.addElement("param");
            p.addAttribute("name", param.getName());
            p.addAttribute("javaClass", param.getJavaClass() == null ? null : param.getJavaClass().getName());
            p.setText(param.getValue() instanceof String ? (String) param.getValue() : "NULL");
        }
    }

    /** Adds a condition at the root of the tree and lays the conditions out again. */
    protected void addCondition(AbstractCondition condition) {
        conditions.getRootNodes().add(new Node<>(condition));
        fillConditionsLayout(ConditionsFocusType.LAST);
        updateFilterModifiedIndicator();
    }

    /** Keeps a subscription of the condition, removed with it. */
    protected void addConditionListener(AbstractCondition condition, Subscription subscription) {
        conditionSubscriptions.computeIfAbsent(condition, c -> new ArrayList<>()).add(subscription);
    }

    /** A change of a parameter value applies the filter at once when the filter is set so (not by default). */
    protected void applyWithImmediateMode() {
    }

    protected void setConditionsLayoutVisible(boolean visible) {
        conditionsLayout.setVisible(visible);
    }

    /** Lays out the editors of the conditions. */
    protected void fillConditionsLayout(ConditionsFocusType conditionsFocusType) {
        for (Component component : new ArrayList<>(conditionsLayout.getComponents())) {
            conditionsLayout.remove(component);
        }
        List<Node<AbstractCondition>> visible = new ArrayList<>();
        for (Node<AbstractCondition> node : conditions.getRootNodes()) {
            if (!node.getData().getHidden()) {
                visible.add(node);
            }
        }
        if (!visible.isEmpty()) {
            recursivelyCreateConditionsLayout(conditionsFocusType, false, visible, conditionsLayout, 0);
        }
    }

    /**
     * A grid of the conditions of one level, three to a row: each condition's caption and editor (a group's box
     * spans a row); the last row is completed with gaps.
     */
    protected void recursivelyCreateConditionsLayout(ConditionsFocusType conditionsFocusType, boolean initialFocusSet,
                                                     List<Node<AbstractCondition>> nodes,
                                                     ComponentContainer parentContainer, int level) {
        int columns = 3;
        GridLayout grid = uiComponents.create(GridLayout.class);
        grid.setColumns(columns * 2);
        grid.setRows(1);
        int row = 0;
        int col = 0;
        FilterDataContext filterDataContext = new FilterDataContext(filter.getFrame());
        for (int i = 0; i < nodes.size(); i++) {
            Node<AbstractCondition> node = nodes.get(i);
            AbstractCondition condition = node.getData();
            if (condition.isGroup()) {
                if (col > 0) {
                    completeGridRowWithGaps(grid, row, col, false);
                    row++;
                    col = 0;
                    grid.setRows(row + 1);
                }
                grid.add(createGroupConditionBox(condition, node, conditionsFocusType, initialFocusSet, level + 1),
                        0, row, columns * 2 - 1, row);
                row++;
                grid.setRows(row + 1);
                continue;
            }
            ParamEditor paramEditor = createParamEditor(condition, filterDataContext);
            paramEditor.createParamEditLayout();
            if (paramEditor.captionLbl != null) {
                grid.add(paramEditor.captionLbl, col * 2, row);
            }
            if (paramEditor.paramEditComponent != null) {
                grid.add(paramEditor.paramEditComponent, col * 2 + 1, row);
            }
            col++;
            if (col == columns && i < nodes.size() - 1) {
                completeGridRowWithGaps(grid, row, col, false);
                row++;
                col = 0;
                grid.setRows(row + 1);
            }
        }
        completeGridRowWithGaps(grid, row, col, true);
        parentContainer.add(grid);
    }

    /** Fills the rest of a grid row with empty labels. */
    protected void completeGridRowWithGaps(GridLayout grid, int row, int startColumn, boolean lastRow) {
        for (int c = startColumn * 2; c < grid.getColumns(); c++) {
            grid.add(uiComponents.create(Label.class), c, row);
        }
    }

    protected ParamEditor createParamEditor(AbstractCondition condition, FilterDataContext filterDataContext) {
        return new ParamEditor(condition, filterDataContext, !initialConditions.contains(condition), isEditable());
    }

    protected Component createGroupConditionBox(AbstractCondition condition, Node<AbstractCondition> node,
                                                ConditionsFocusType conditionsFocusType, boolean focusSet,
                                                int level) {
        GroupBoxLayout groupBox = uiComponents.create(GroupBoxLayout.class);
        groupBox.setCaption(condition.getLocCaption());
        if (!node.getChildren().isEmpty()) {
            recursivelyCreateConditionsLayout(conditionsFocusType, focusSet, node.getChildren(), groupBox, level);
        }
        return groupBox;
    }

    // applying

    /**
     * Applies the conditions (in full-text mode the search of its field) to the datasource and reloads it; false when
     * there is no datasource.
     */
    @Override
    public boolean apply(boolean isNewWindow) {
        // Returns false only when no datasource is set. This stub never checks whether the
        // conditions' required parameters have values, whereas the framework's delegate reports
        // empty required conditions to the user and returns false without reloading.
        if (datasource == null) {
            return false;
        }
        if (filter != null && filter.getApplyTo() != null) {
            applyTo = filter.getApplyTo();
        }
        if (filterMode == FilterMode.FTS_MODE) {
            applyFts();
        } else {
            applyDatasourceFilter();
            refreshDatasource();
        }
        return true;
    }

    /** Sets the datasource's query filter: the where-clauses of the conditions, under the datasource's own. */
    protected void applyDatasourceFilter() {
        if (datasource == null) {
            return;
        }
        LogicalCondition root = new LogicalCondition("root", LogicalOp.AND);
        if (dsQueryFilter != null && dsQueryFilter.getRoot() != null) {
            root.getConditions().add(dsQueryFilter.getRoot());
        }
        for (Node<AbstractCondition> node : conditions.getRootNodes()) {
            Condition c = toQueryCondition(node);
            if (c != null) {
                root.getConditions().add(c);
            }
        }
        datasource.setQueryFilter(new QueryFilter(root));
    }

    protected Condition toQueryCondition(Node<AbstractCondition> node) {
        AbstractCondition condition = node.getData();
        if (condition instanceof GroupCondition) {
            LogicalCondition group = new LogicalCondition(condition.getName(),
                    ((GroupCondition) condition).getGroupType());
            for (Node<AbstractCondition> child : node.getChildren()) {
                Condition c = toQueryCondition(child);
                if (c != null) {
                    group.getConditions().add(c);
                }
            }
            return group.getConditions().isEmpty() ? null : group;
        }
        String where = condition.getWhere();
        if (StringUtils.isBlank(where)) {
            return null;
        }
        return new Clause(condition.getName(), where, condition.getJoin(), null, condition.getLocCaption());
    }

    /** Reloads the datasource with the parameter values of the conditions, over the last refresh's parameters. */
    @SuppressWarnings("unchecked")
    protected void refreshDatasource() {
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, Object> last = datasource.getLastRefreshParameters();
        if (last != null) {
            params.putAll(last);
        }
        params.putAll(getParamValues());
        datasource.refresh(params);
    }

    /**
     * The values of the conditions' parameters by full name ({@code component$<filter>.<name>}), each read through
     * the filter's own component of the parameter ({@link #getOwnComponent(String)}); the FTS condition's search
     * term becomes the query key of the ids the full-text search found.
     */
    protected Map<String, Object> getParamValues() {
        Map<String, Object> values = new HashMap<>();
        for (AbstractCondition condition : conditions.toConditionsList()) {
            Param param = condition.getParam();
            if (param == null || condition.isGroup()) {
                continue;
            }
            Object value;
            if (condition instanceof FtsCondition) {
                Object term = param.getValue();
                lastFtsSearchResult = term instanceof String && StringUtils.isNotBlank((String) term)
                        && ftsFilterHelper != null
                        ? ftsFilterHelper.search((String) term, adapter.getMetaClass().getName()) : null;
                value = lastFtsSearchResult == null ? null : lastFtsSearchResult.getQueryKey();
                Matcher m = PARAM_NAME.matcher(StringUtils.defaultString(condition.getWhere()));
                while (m.find()) {
                    if (m.group(1).startsWith("component$")) {
                        values.put(m.group(1), value);
                    }
                }
            } else {
                String name = param.getName();
                Component component = getOwnComponent(name.substring(name.lastIndexOf('.') + 1));
                value = component instanceof HasValue ? ((HasValue) component).getValue() : param.getValue();
            }
            values.put(param.getName(), value);
        }
        return values;
    }

    /** The component of a condition's parameter, by the last part of the parameter's name. */
    public Component getOwnComponent(String id) {
        for (AbstractCondition condition : conditions.toConditionsList()) {
            Param param = condition.getParam();
            if (param != null && id.equals(param.getName().substring(param.getName().lastIndexOf('.') + 1))) {
                return new ParamWrapper(condition, param);
            }
        }
        return null;
    }

    /** Searches the full text for the term of the FTS field and shows the entities found. */
    protected void applyFts() {
        if (datasource == null || ftsFilterHelper == null) {
            return;
        }
        String term = ftsSearchCriteriaField == null ? null : ftsSearchCriteriaField.getValue();
        conditions = new ConditionsTree();
        if (StringUtils.isNotBlank(term)) {
            Param param = new Param(new Param.Builder().setName(FTS_QUERY_KEY_PARAM).setJavaClass(String.class));
            param.setValue(term);
            conditions.getRootNodes().add(new Node<>(new FtsCondition("fts", messages.getMessage(MESSAGES_PACK,
                    "Filter.ftsCondition"), ftsFilterHelper.createFtsWhereClause(adapter.getMetaClass().getName()),
                    param)));
        }
        applyDatasourceFilter();
        refreshDatasource();
    }

    protected static final String FTS_QUERY_KEY_PARAM = "component$genericFilter.fts";

    /** The last full-text search of the filter: where the term was found in each entity. */
    protected FtsFilterHelper.FtsSearchResult lastFtsSearchResult;

    /** Adds the list's "showFilterInfo" action: where the search term was found in the selected entity. */
    protected void initFtsDetailsAction(com.telsaria.cuba.gui.components.ListComponent listComponent,
                                        String searchTerm) {
        if (listComponent == null) {
            return;
        }
        AbstractAction action = new AbstractAction("showFilterInfo") {
            @Override
            public void actionPerform(Component component) {
                com.telsaria.cuba.core.entity.Entity item = listComponent.getSingleSelected();
                if (item == null || lastFtsSearchResult == null || lastFtsSearchResult.getHitInfos() == null) {
                    return;
                }
                String hits = lastFtsSearchResult.getHitInfos().get(item.getId());
                getWindowManager().showNotification(searchTerm, StringUtils.defaultString(hits),
                        Frame.NotificationType.HUMANIZED);
            }
        };
        action.setCaption(messages.getMessage(MESSAGES_PACK, "Filter.showFilterInfo"));
        listComponent.addAction(action);
    }

    // window caption, settings

    protected void updateWindowCaption() {
        Window window = filter == null ? null : ComponentsHelper.getWindow(filter);
        if (window == null) {
            return;
        }
        if (initialWindowCaption == null) {
            initialWindowCaption = window.getCaption();
        }
        WindowManager windowManager = getWindowManager();
        if (windowManager != null && filterEntity != null && filterEntity != adHocFilter) {
            windowManager.setWindowCaption(window, initialWindowCaption, getFilterCaption(filterEntity));
        }
    }

    /** Whether the conditions differ from the saved filter's: the save action follows it. */
    protected void updateFilterModifiedIndicator() {
        if (saveAction != null) {
            boolean modified = !conditions.toConditionsList().equals(initialConditions);
            saveAction.setEnabled(filterEntity != adHocFilter && modified && userCanEditFilers());
        }
    }

    /** Writes the filter's settings into the component's settings element (the default filter); true when they changed. */
    public boolean saveSettings(Element element) {
        FilterEntity defaultFilter = null;
        for (FilterEntity fe : filterEntities) {
            if (Boolean.TRUE.equals(fe.getIsDefault())) {
                defaultFilter = fe;
            }
        }
        Element e = element.element(DEFAULT_FILTER_TAG);
        String id = defaultFilter == null ? null : defaultFilter.getId().toString();
        String applyDefault = defaultFilter == null ? null : String.valueOf(Boolean.TRUE.equals(defaultFilter.getApplyDefault()));
        if (StringUtils.equals(id, e == null ? null : e.attributeValue("id"))
                && StringUtils.equals(applyDefault, e == null ? null : e.attributeValue("applyDefault"))) {
            return false;
        }
        if (e != null) {
            element.remove(e);
        }
        if (defaultFilter != null) {
            element.addElement(DEFAULT_FILTER_TAG).addAttribute("id", id).addAttribute("applyDefault", applyDefault);
        }
        return true;
    }

    /** The user's settings of the filter's screen, kept under the screen's id; null outside a screen. */
    @Nullable
    protected Settings getWindowSettings() {
        Window window = filter == null ? null : ComponentsHelper.getWindow(filter);
        return window == null || window.getId() == null ? null : new SettingsImpl(window.getId());
    }

    /** The filter's element in its screen's settings, named by its path within the screen. */
    protected Element getSettingsElement(Settings settings) {
        String[] path = ValuePathHelper.parse(ComponentsHelper.getFilterComponentPath(filter));
        return settings.get(ValuePathHelper.format(Arrays.copyOfRange(path, 1, path.length)));
    }

    /** Saves a search folder made of the current filter. */
    @Nullable
    protected AbstractSearchFolder saveFolder(AbstractSearchFolder folder) {
        DataManager dataManager = AppBeans.get(DataManager.NAME);
        return dataManager.commit(folder);
    }

    // actions

    protected void createFilterActions() {
        saveAction = new AbstractAction("save") {
            @Override
            public void actionPerform(Component component) {
                saveFilterEntity(filterEntity);
            }
        };
        saveAsAction = new AbstractAction("saveAs") {
            @Override
            public void actionPerform(Component component) {
                openFilterEditor(newFilterEntity());
            }
        };
        editAction = new AbstractAction("edit") {
            @Override
            public void actionPerform(Component component) {
                openFilterEditor(filterEntity == adHocFilter ? newFilterEntity() : filterEntity);
            }
        };
        removeAction = new AbstractAction("remove") {
            @Override
            public void actionPerform(Component component) {
                if (filterEntity != adHocFilter) {
                    DataManager dataManager = AppBeans.get(DataManager.NAME);
                    dataManager.remove(filterEntity);
                    filterEntities.remove(filterEntity);
                    setFilterEntity(adHocFilter);
                    initFilterSelectComponents();
                }
            }
        };
        makeDefaultAction = new AbstractAction("makeDefault") {
            @Override
            public void actionPerform(Component component) {
                for (FilterEntity fe : filterEntities) {
                    fe.setIsDefault(false);
                }
                filterEntity.setIsDefault(true);
                // the filter editor has no "apply by default": a filter made default is applied on opening
                filterEntity.setApplyDefault(true);
                initFilterSelectComponents();
                setFilterActionsEnabled();
            }
        };
        pinAppliedAction = new AbstractAction("pin") {
            @Override
            public void actionPerform(Component component) {
                ComponentContainer appliedFilterLayout = uiComponents.create(HBoxLayout.class);
                Label<String> label = uiComponents.create(Label.class);
                label.setValue(getFilterCaption(filterEntity));
                appliedFilterLayout.add(label);
                addAppliedFilterLayoutHook(appliedFilterLayout);
                appliedFiltersLayout.add(appliedFilterLayout);
                if (dsQueryFilter == null) {
                    dsQueryFilter = datasource.getQueryFilter();
                }
            }
        };
        saveAsSearchFolderAction = new AbstractAction("saveAsSearchFolder") {
            @Override
            public void actionPerform(Component component) {
                SearchFolder folder = metadata.create(SearchFolder.class);
                folder.setName(getFilterCaption(filterEntity));
                folder.setFilterComponentId(ComponentsHelper.getFilterComponentPath(filter));
                folder.setFilterXml(getConditionsXml());
                folder.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
                filterHelper.openFolderEditWindow(false, folder, null, () -> {
                    saveFolder(folder);
                    filterHelper.refreshFolders();
                });
            }
        };
        saveAsAppFolderAction = new AbstractAction("saveAsAppFolder") {
            @Override
            public void actionPerform(Component component) {
                SearchFolder folder = metadata.create(SearchFolder.class);
                folder.setName(getFilterCaption(filterEntity));
                folder.setFilterComponentId(ComponentsHelper.getFilterComponentPath(filter));
                folder.setFilterXml(getConditionsXml());
                saveFolder(folder);
            }
        };
        for (AbstractAction action : new AbstractAction[]{saveAction, saveAsAction, editAction, removeAction,
                makeDefaultAction, pinAppliedAction, saveAsSearchFolderAction, saveAsAppFolderAction}) {
            action.setCaption(messages.getMessage(MESSAGES_PACK, "Filter." + action.getId()));
        }
    }

    /** A new filter of the user for this component. */
    protected FilterEntity newFilterEntity() {
        FilterEntity fe = metadata.create(FilterEntity.class);
        fe.setComponentId(ComponentsHelper.getFilterComponentPath(filter));
        fe.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        return fe;
    }

    /** The filter editor (its name) on the filter; its OK saves the filter with the conditions shown. */
    protected void openFilterEditor(FilterEntity fe) {
        Map<String, Object> params = new HashMap<>();
        params.put("filterEntity", fe);
        params.put("filter", filter);
        params.put("conditionsTree", conditions);
        getWindowManager().openWindow(windowConfig.getWindowInfo("filterEditor"), WindowManager.OpenType.DIALOG,
                params).addCloseListener(actionId -> {
                    if ("commit".equals(actionId)) {
                        saveFilterEntity(fe);
                    }
                });
    }

    protected void saveFilterEntity(FilterEntity fe) {
        fe.setXml(getConditionsXml());
        if (fe.getComponentId() == null) {
            fe.setComponentId(ComponentsHelper.getFilterComponentPath(filter));
        }
        DataManager dataManager = AppBeans.get(DataManager.NAME);
        FilterEntity saved = dataManager.commit(fe);
        filterEntities.remove(fe);
        filterEntities.add(saved);
        setFilterEntity(saved);
        initFilterSelectComponents();
    }

    /** Called with the layout of each pinned (applied) filter. */
    protected void addAppliedFilterLayoutHook(ComponentContainer layout) {
    }

    /** What the user may do with the current filter entity. */
    public void setFilterActionsEnabled() {
        boolean isAdHoc = filterEntity == adHocFilter;
        boolean own = filterEntity.getUser() != null;
        boolean canEdit = userCanEditFilers() && isEditable();
        saveAction.setEnabled(canEdit && !isAdHoc && own);
        saveAsAction.setEnabled(canEdit);
        editAction.setEnabled(canEdit);
        removeAction.setEnabled(canEdit && !isAdHoc && own);
        makeDefaultAction.setEnabled(!isAdHoc);
        pinAppliedAction.setEnabled(datasource != null);
        saveAsSearchFolderAction.setEnabled(canEdit);
        saveAsAppFolderAction.setEnabled(canEdit);
    }

    protected void setFilterActionsVisible() {
        for (AbstractAction action : new AbstractAction[]{saveAction, saveAsAction, editAction, removeAction,
                makeDefaultAction, pinAppliedAction, saveAsSearchFolderAction, saveAsAppFolderAction}) {
            action.setVisible(true);
        }
    }

    /**
     * Puts the controls in the order of the layout description ({@code [filters_popup] [search] [settings | save,
     * ...]}): each bracket a control, the settings button with the actions named after the bar.
     */
    protected class ControlsLayoutBuilder {

        protected final String layoutDescription;
        protected Map<String, AbstractAction> filterActions = new LinkedHashMap<>();

        public ControlsLayoutBuilder(String layoutDescription) {
            this.layoutDescription = layoutDescription;
        }

        public void build() {
            initFilterActions();
            Matcher m = Pattern.compile("\\[([^\\]]*)\\]").matcher(StringUtils.defaultString(layoutDescription));
            while (m.find()) {
                String[] parts = m.group(1).split("\\|");
                String name = parts[0].trim();
                List<String> actionNames = new ArrayList<>();
                if (parts.length > 1) {
                    for (String a : parts[1].split(",")) {
                        if (!a.trim().isEmpty()) {
                            actionNames.add(a.trim());
                        }
                    }
                }
                Component component = getControl(name);
                if (component != null && component.getParent() == null) {
                    controlsLayout.add(component);
                }
                if ("settings".equals(name)) {
                    fillSettingsBtn(actionNames);
                }
            }
        }

        protected Component getControl(String name) {
            switch (name) {
                case "filters_popup":
                    return filtersPopupBox;
                case "filters_lookup":
                    return filtersLookup;
                case "search":
                    return searchBtn;
                case "add_condition":
                    return addConditionBtn;
                case "spacer":
                    return controlsLayoutGap;
                case "settings":
                    return settingsBtn;
                case "fts_switch":
                    return ftsSwitch;
                default:
                    return null;
            }
        }

        protected void initFilterActions() {
            filterActions.put("save", saveAction);
            filterActions.put("save_as", saveAsAction);
            filterActions.put("edit", editAction);
            filterActions.put("remove", removeAction);
            filterActions.put("make_default", makeDefaultAction);
            filterActions.put("pin", pinAppliedAction);
            filterActions.put("save_search_folder", saveAsSearchFolderAction);
            filterActions.put("save_app_folder", saveAsAppFolderAction);
        }

        protected void fillSettingsBtn(List<String> actionNames) {
            if (settingsBtn == null) {
                return;
            }
            for (String actionName : actionNames) {
                AbstractAction action = filterActions.get(actionName);
                if (action != null && isActionAllowed(actionName)) {
                    settingsBtn.addAction(action);
                }
            }
        }

        /** Folder actions need the user's permission for folders; the others are always offered. */
        protected boolean isActionAllowed(String actionName) {
            if ("save_search_folder".equals(actionName) || "save_app_folder".equals(actionName)) {
                return userSessionSource.getUserSession().isSpecificPermitted("cuba.gui.searchFolder.create");
            }
            return true;
        }
    }
}
