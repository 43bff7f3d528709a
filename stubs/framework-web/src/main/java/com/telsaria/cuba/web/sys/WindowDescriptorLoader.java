/* Stand-in for the framework's screen descriptor loading (layout loaders of the web tier), written from the project's
   descriptors and callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Layout;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a legacy screen's components from its XML descriptor (the screen's template): the elements under
 * {@code <layout>} are made by the UiComponents bean from their element names, given the common attributes (id,
 * caption/value with {@code msg://} of the descriptor's pack and {@code mainMsg://} of the main pack, width, height,
 * stylename, align, visible, spacing, margin, a box's expand) and added to their parent; a button's {@code invoke}
 * calls that public method of the controller. Every component with an id is registered in the frame, so the
 * controller finds it by id. An element no component is registered for is skipped (logged).
 */
public class WindowDescriptorLoader {

    private static final Logger log = LoggerFactory.getLogger(WindowDescriptorLoader.class);

    protected final Frame frame;
    protected final Object controller;
    protected String messagesPack;

    public WindowDescriptorLoader(Frame frame, Object controller) {
        this.frame = frame;
        this.controller = controller;
    }

    /** Reads the descriptor at the class-path location and adds its layout's components to the frame. */
    public void load(String template) {
        String path = template.startsWith("/") ? template.substring(1) : template;
        Document document;
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("No screen descriptor " + template);
            }
            document = new SAXReader().read(stream);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read screen descriptor " + template, e);
        }
        Element root = document.getRootElement();
        messagesPack = root.attributeValue("messagesPack");
        if (messagesPack == null) {
            int slash = path.lastIndexOf('/');
            messagesPack = slash < 0 ? "" : path.substring(0, slash).replace('/', '.');
        }
        String caption = root.attributeValue("caption");
        if (caption != null) {
            frame.setCaption(message(caption));
        }
        loadDsContext(root.element("dsContext"), root.attributeValue("datasource"));
        Element layout = root.element("layout");
        if (layout == null) {
            return;
        }
        for (Element element : layout.elements()) {
            Component component = loadComponent(element);
            if (component != null) {
                frame.add(component);
            }
        }
        String expand = layout.attributeValue("expand");
        if (expand != null && frame.getComponent(expand) != null) {
            frame.getComponent(expand).setHeight("100%");
        }
        bindActionsAndLookup(root);
    }

    protected Component loadComponent(Element element) {
        if ("frame".equals(element.getName())) {
            return loadFrame(element);
        }
        UiComponents uiComponents = AppBeans.get(UiComponents.NAME);
        Component component;
        try {
            component = uiComponents.create(element.getName());
        } catch (RuntimeException e) {
            log.warn("Screen descriptor element <" + element.getName() + "> skipped", e);
            return null;
        }
        if (component instanceof Component.BelongToFrame && ((Component.BelongToFrame) component).getFrame() == null) {
            ((Component.BelongToFrame) component).setFrame(frame);
        }
        loadAttributes(component, element);
        loadChildren(component, element);
        if (component.getId() != null) {
            frame.registerComponent(component);
        }
        return component;
    }

    protected void loadAttributes(Component component, Element element) {
        String id = element.attributeValue("id");
        if (id != null) {
            component.setId(id);
        }
        String caption = element.attributeValue("caption");
        if (caption != null && component instanceof Component.HasCaption) {
            ((Component.HasCaption) component).setCaption(message(caption));
        }
        String value = element.attributeValue("value");
        if (value != null && component instanceof Label) {
            ((Label) component).setValue(message(value));
        }
        String width = element.attributeValue("width");
        if (width != null) {
            component.setWidth(width);
        }
        String height = element.attributeValue("height");
        if (height != null) {
            component.setHeight(height);
        }
        String styleName = element.attributeValue("stylename");
        if (styleName != null) {
            component.setStyleName(styleName);
        }
        String align = element.attributeValue("align");
        if (align != null) {
            component.setAlignment(Component.Alignment.valueOf(align));
        }
        String visible = element.attributeValue("visible");
        if (visible != null) {
            component.setVisible(Boolean.parseBoolean(visible));
        }
        if (component instanceof Layout.Spacing && element.attributeValue("spacing") != null) {
            ((Layout.Spacing) component).setSpacing(Boolean.parseBoolean(element.attributeValue("spacing")));
        }
        if (component instanceof Layout.Margin && element.attributeValue("margin") != null) {
            ((Layout.Margin) component).setMargin(Boolean.parseBoolean(element.attributeValue("margin")));
        }
        if (component instanceof SplitPanel) {
            if ("horizontal".equals(element.attributeValue("orientation"))) {
                ((SplitPanel) component).setOrientation(SplitPanel.ORIENTATION_HORIZONTAL);
            } else if ("vertical".equals(element.attributeValue("orientation"))) {
                ((SplitPanel) component).setOrientation(SplitPanel.ORIENTATION_VERTICAL);
            }
        }
        String type = element.attributeValue("type");
        if (type != null && component instanceof Embedded) {
            ((Embedded) component).setType(Embedded.Type.valueOf(type));
        }
        String invoke = element.attributeValue("invoke");
        if (invoke != null && component instanceof Button) {
            ((Button) component).setAction(new InvokeAction(id != null ? id : invoke, invoke,
                    ((Button) component).getCaption()));
        }
        bindDatasource(component, element);
        loadFieldAttributes(component, element);
    }

    protected void loadChildren(Component component, Element element) {
        for (Element child : element.elements()) {
            if ("initialLayout".equals(child.getName()) && component instanceof AppWorkArea) {
                VBoxLayout initialLayout = AppBeans.<UiComponents>get(UiComponents.NAME).create(VBoxLayout.class);
                initialLayout.setSizeFull();
                for (Element layoutChild : child.elements()) {
                    Component c = loadComponent(layoutChild);
                    if (c != null) {
                        initialLayout.add(c);
                    }
                }
                ((AppWorkArea) component).setInitialLayout(initialLayout);
                continue;
            }
            if ("columns".equals(child.getName()) && component instanceof Table) {
                for (Element column : child.elements("column")) {
                    ((Table) component).addColumn(new Table.Column(column.attributeValue("id")));
                }
                continue;
            }
            if (loadListChild(component, child)) {
                continue;
            }
            if ("tab".equals(child.getName()) && component instanceof com.telsaria.cuba.gui.components.TabSheet) {
                loadTab((com.telsaria.cuba.gui.components.TabSheet) component, child);
                continue;
            }
            if (!(component instanceof Component.Container)) {
                continue;
            }
            Component c = loadComponent(child);
            if (c != null) {
                ((Component.Container) component).add(c);
            }
        }
        String expand = element.attributeValue("expand");
        if (expand != null && component instanceof BoxLayout && frame.getComponent(expand) != null) {
            ((BoxLayout) component).expand(frame.getComponent(expand));
        }
    }

    /** {@code msg://key}: the descriptor's pack; {@code mainMsg://key}: the main pack; else the text itself. */
    protected String message(String ref) {
        Messages messages = AppBeans.get(Messages.NAME);
        if (ref.startsWith("msg://")) {
            return messages.getMessage(messagesPack, ref.substring("msg://".length()));
        }
        if (ref.startsWith("mainMsg://")) {
            return messages.getMainMessage(ref.substring("mainMsg://".length()));
        }
        return ref;
    }

    /** A button's {@code invoke}: calls the controller's public method of that name (no arguments, or the component). */
    protected class InvokeAction extends AbstractAction {

        protected final String methodName;

        protected InvokeAction(String id, String methodName, String caption) {
            super(id);
            this.methodName = methodName;
            setCaption(StringUtils.defaultString(caption));
        }

        @Override
        public void actionPerform(Component component) {
            try {
                Method method;
                try {
                    method = controller.getClass().getMethod(methodName);
                    method.invoke(controller);
                } catch (NoSuchMethodException e) {
                    method = controller.getClass().getMethod(methodName, Component.class);
                    method.invoke(controller, component);
                }
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No method " + methodName + " in " + controller.getClass().getName(), e);
            }
        }
    }

    /**
     * The descriptor's datasources: {@code datasource}, {@code collectionDatasource}, {@code groupDatasource},
     * {@code hierarchicalDatasource} of an entity {@code class} with its {@code view} (a collection one with its
     * {@code query}, loaded at once when the query has no parameters), nested ones of a {@code property} of their
     * parent datasource, {@code runtimePropsDatasource} of its {@code mainDs}; each registered in the frame's
     * datasource context. The window's {@code datasource} is an editor's main datasource.
     */
    protected void loadDsContext(Element dsContextElement, String windowDatasource) {
        if (dsContextElement == null || frame.getDsContext() == null) {
            return;
        }
        java.util.List<com.telsaria.cuba.gui.data.CollectionDatasource> toRefresh = new java.util.ArrayList<>();
        for (Element element : dsContextElement.elements()) {
            loadDatasource(element, null, toRefresh);
        }
        if (windowDatasource != null && controller instanceof com.telsaria.cuba.gui.components.AbstractEditor) {
            ((com.telsaria.cuba.gui.components.AbstractEditor) controller)
                    .setDatasource(frame.getDsContext().get(windowDatasource));
        }
        for (com.telsaria.cuba.gui.data.CollectionDatasource ds : toRefresh) {
            ds.refresh();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void loadDatasource(Element element, com.telsaria.cuba.gui.data.Datasource master,
                                  java.util.List<com.telsaria.cuba.gui.data.CollectionDatasource> toRefresh) {
        com.telsaria.cuba.gui.data.DsContext dsContext = frame.getDsContext();
        String id = element.attributeValue("id");
        String property = element.attributeValue("property");
        String name = element.getName();
        com.telsaria.cuba.gui.data.Datasource ds;
        if ("runtimePropsDatasource".equals(name)) {
            ds = new com.telsaria.cuba.gui.data.impl.RuntimePropsDatasourceImpl(dsContext.get(element.attributeValue("mainDs")));
            ((com.telsaria.cuba.gui.data.impl.DatasourceImpl) ds).setup(dsContext, dsContext.getDataSupplier(), id, null, null);
        } else if (master != null && property != null) {
            if ("collectionDatasource".equals(name)) {
                ds = new com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl();
            } else if ("hierarchicalDatasource".equals(name)) {
                ds = new com.telsaria.cuba.gui.data.impl.HierarchicalPropertyDatasourceImpl();
            } else if ("groupDatasource".equals(name)) {
                ds = new com.telsaria.cuba.gui.data.impl.GroupPropertyDatasourceImpl();
            } else {
                ds = new com.telsaria.cuba.gui.data.impl.PropertyDatasourceImpl();
            }
            ((com.telsaria.cuba.gui.data.NestedDatasource) ds).setup(id, master, property);
        } else {
            String datasourceClass = element.attributeValue("datasourceClass");
            if (datasourceClass != null) {
                try {
                    ds = (com.telsaria.cuba.gui.data.Datasource) Class.forName(datasourceClass).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to create datasource " + datasourceClass, e);
                }
            } else if ("collectionDatasource".equals(name)) {
                ds = new com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl();
            } else if ("hierarchicalDatasource".equals(name)) {
                ds = new com.telsaria.cuba.gui.data.impl.HierarchicalDatasourceImpl();
            } else if ("groupDatasource".equals(name)) {
                ds = new com.telsaria.cuba.gui.data.impl.GroupDatasourceImpl();
            } else {
                ds = new com.telsaria.cuba.gui.data.impl.DatasourceImpl();
            }
            com.telsaria.chile.core.model.MetaClass metaClass = null;
            com.telsaria.cuba.core.global.View view = null;
            String entityClass = element.attributeValue("class");
            if (entityClass != null) {
                try {
                    metaClass = AppBeans.<com.telsaria.cuba.core.global.Metadata>get(com.telsaria.cuba.core.global.Metadata.NAME)
                            .getClassNN(Class.forName(entityClass));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("No entity class " + entityClass, e);
                }
                String viewName = element.attributeValue("view");
                if (viewName != null) {
                    view = AppBeans.<com.telsaria.cuba.core.global.ViewRepository>get(com.telsaria.cuba.core.global.ViewRepository.NAME)
                            .getView(metaClass, viewName);
                }
            }
            ds.setup(dsContext, dsContext.getDataSupplier(), id, metaClass, view);
            if (ds instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
                Element query = element.element("query");
                if (query != null && !query.getTextTrim().isEmpty()) {
                    ((com.telsaria.cuba.gui.data.CollectionDatasource) ds).setQuery(query.getTextTrim(), query.element("filter") == null
                            ? null : new com.telsaria.cuba.core.global.filter.QueryFilter(query.element("filter")));
                    if (!query.getTextTrim().contains(":")) {
                        toRefresh.add((com.telsaria.cuba.gui.data.CollectionDatasource) ds);
                    }
                }
            }
        }
        dsContext.register(ds);
        for (Element nested : element.elements()) {
            if (!"query".equals(nested.getName())) {
                loadDatasource(nested, ds, toRefresh);
            }
        }
    }

    /** A field's {@code datasource} and {@code property}; a table's {@code datasource}; {@code optionsDatasource}. A table's
     *  {@code <columns>} are read in loadChildren (a column by its id). */
    @SuppressWarnings("rawtypes")
    protected void bindDatasource(Component component, Element element) {
        com.telsaria.cuba.gui.data.DsContext dsContext = frame.getDsContext();
        String datasource = element.attributeValue("datasource");
        if (dsContext == null) {
            return;
        }
        String options = element.attributeValue("optionsDatasource");
        if (options != null && component instanceof com.telsaria.cuba.gui.components.OptionsField
                && dsContext.get(options) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            ((com.telsaria.cuba.gui.components.OptionsField) component)
                    .setOptionsDatasource((com.telsaria.cuba.gui.data.CollectionDatasource) dsContext.get(options));
        }
        if (datasource == null || dsContext.get(datasource) == null) {
            return;
        }
        String property = element.attributeValue("property");
        if (property != null && component instanceof com.telsaria.cuba.gui.components.DatasourceComponent) {
            ((com.telsaria.cuba.gui.components.DatasourceComponent) component).setDatasource(dsContext.get(datasource), property);
        } else if (component instanceof Table && dsContext.get(datasource) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            ((Table) component).setDatasource((com.telsaria.cuba.gui.data.CollectionDatasource) dsContext.get(datasource));
        }
    }

    /** A tab of a tab sheet: its components in a vertical box registered under the tab's id. */
    protected void loadTab(com.telsaria.cuba.gui.components.TabSheet tabSheet, Element element) {
        VBoxLayout box = AppBeans.<UiComponents>get(UiComponents.NAME).create(VBoxLayout.class);
        String id = element.attributeValue("id");
        box.setId(id);
        for (Element child : element.elements()) {
            Component c = loadComponent(child);
            if (c != null) {
                box.add(c);
            }
        }
        com.telsaria.cuba.gui.components.TabSheet.Tab tab = tabSheet.addTab(id, box);
        String caption = element.attributeValue("caption");
        if (caption != null) {
            tab.setCaption(message(caption));
        }
    }

    /**
     * A nested frame: the screen of its {@code screen} id (controller and descriptor) or the descriptor at its
     * {@code src}; it shares the window's datasource context, gets its own components from its descriptor, its
     * injections, and is initialized; registered in the window under its id (not laid out: null is returned).
     */
    protected Component loadFrame(Element element) {
        com.telsaria.cuba.gui.config.WindowConfig windowConfig = AppBeans.get(com.telsaria.cuba.gui.config.WindowConfig.NAME);
        String screen = element.attributeValue("screen");
        com.telsaria.cuba.gui.config.WindowInfo info = screen == null ? null : windowConfig.findWindowInfo(screen);
        String template = info != null ? info.getTemplate() : element.attributeValue("src");
        Class<?> controllerClass = info != null ? info.getControllerClass()
                : new com.telsaria.cuba.gui.config.WindowInfo(element.attributeValue("id"), element, template, null).getControllerClass();
        if (controllerClass == null) {
            log.warn("Frame <" + element.attributeValue("id") + "> skipped: no screen " + screen);
            return null;
        }
        com.telsaria.cuba.gui.components.AbstractFrame nested;
        try {
            nested = (com.telsaria.cuba.gui.components.AbstractFrame) controllerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create frame " + controllerClass.getName(), e);
        }
        nested.setId(element.attributeValue("id"));
        nested.setFrame(frame);
        nested.setDsContext(frame.getDsContext());
        nested.setContext(frame.getContext());
        if (template != null) {
            new WindowDescriptorLoader(nested, nested).load(template);
        }
        new com.telsaria.cuba.gui.sys.ControllerDependencyInjector(nested, nested, null).inject();
        nested.init(new java.util.HashMap<>());
        // found by its id in the window; it has no Vaadin composition of its own to lay out
        frame.registerComponent(nested);
        return null;
    }
    // Table actions and buttons panels, buttons bound to actions, field attributes, the lookup component

    /** Buttons with an {@code action} ("component.actionId" or a window action id), bound once the layout is loaded. */
    protected final java.util.Map<Button, String> pendingActions = new java.util.LinkedHashMap<>();

    /**
     * A list component's {@code <actions>} (the standard list actions by their ids: create, edit, remove, refresh,
     * excel) and {@code <buttonsPanel>} (its buttons above the list).
     */
    protected boolean loadListChild(Component component, Element child) {
        if (!(component instanceof com.telsaria.cuba.gui.components.ListComponent)) {
            return false;
        }
        com.telsaria.cuba.gui.components.ListComponent list = (com.telsaria.cuba.gui.components.ListComponent) component;
        if ("actions".equals(child.getName())) {
            for (Element actionElement : child.elements("action")) {
                com.telsaria.cuba.gui.components.Action action = createListAction(list, actionElement.attributeValue("id"));
                if (action != null) {
                    list.addAction(action);
                }
            }
            return true;
        }
        if ("buttonsPanel".equals(child.getName()) && component instanceof com.telsaria.cuba.gui.components.HasButtonsPanel) {
            Component panel = loadComponent(child);
            if (panel instanceof com.telsaria.cuba.gui.components.ButtonsPanel) {
                ((com.telsaria.cuba.gui.components.HasButtonsPanel) component)
                        .setButtonsPanel((com.telsaria.cuba.gui.components.ButtonsPanel) panel);
            }
            return true;
        }
        return false;
    }

    protected com.telsaria.cuba.gui.components.Action createListAction(com.telsaria.cuba.gui.components.ListComponent list, String id) {
        switch (String.valueOf(id)) {
            case "create":
                return new com.telsaria.cuba.gui.components.actions.CreateAction(list);
            case "edit":
                return new com.telsaria.cuba.gui.components.actions.EditAction(list);
            case "remove":
                return new com.telsaria.cuba.gui.components.actions.RemoveAction(list);
            case "refresh":
                return new com.telsaria.cuba.gui.components.actions.RefreshAction(list);
            case "excel":
                return new com.telsaria.cuba.gui.components.actions.ExcelAction(list,
                        AppBeans.get(com.telsaria.cuba.gui.export.ExportDisplay.class));
            default:
                log.warn("List action <" + id + "> skipped");
                return null;
        }
    }

    /**
     * A field's {@code editable}, {@code required} and {@code requiredMessage}; a lookup field bound to an enum
     * property without options offers the enum's values. A button's {@code action} is bound after the layout.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void loadFieldAttributes(Component component, Element element) {
        if (element.attributeValue("editable") != null && component instanceof Component.Editable) {
            ((Component.Editable) component).setEditable(Boolean.parseBoolean(element.attributeValue("editable")));
        }
        if (component instanceof com.telsaria.cuba.gui.components.Field) {
            com.telsaria.cuba.gui.components.Field field = (com.telsaria.cuba.gui.components.Field) component;
            if (element.attributeValue("required") != null) {
                field.setRequired(Boolean.parseBoolean(element.attributeValue("required")));
            }
            if (element.attributeValue("requiredMessage") != null) {
                field.setRequiredMessage(message(element.attributeValue("requiredMessage")));
            }
        }
        if (component instanceof com.telsaria.cuba.gui.components.LookupField
                && component instanceof com.telsaria.cuba.gui.components.DatasourceComponent
                && element.attributeValue("property") != null && element.attributeValue("optionsDatasource") == null) {
            com.telsaria.cuba.gui.data.Datasource ds = ((com.telsaria.cuba.gui.components.DatasourceComponent) component).getDatasource();
            com.telsaria.chile.core.model.MetaProperty property = ds == null || ds.getMetaClass() == null
                    ? null : ds.getMetaClass().getProperty(element.attributeValue("property"));
            if (property != null && property.getRange().isEnum()) {
                ((com.telsaria.cuba.gui.components.LookupField) component)
                        .setOptionsEnum(property.getRange().asEnumeration().getJavaClass());
            }
        }
        if (component instanceof com.telsaria.cuba.gui.components.TokenList && frame.getDsContext() != null) {
            com.telsaria.cuba.gui.components.TokenList tokenList = (com.telsaria.cuba.gui.components.TokenList) component;
            if (frame.getDsContext().get(String.valueOf(element.attributeValue("datasource"))) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
                tokenList.setDatasource(frame.getDsContext().get(element.attributeValue("datasource")));
            }
            if (frame.getDsContext().get(String.valueOf(element.attributeValue("optionsDatasource"))) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
                tokenList.setOptionsDatasource(frame.getDsContext().get(element.attributeValue("optionsDatasource")));
            }
        }
        if (component instanceof Button && element.attributeValue("action") != null) {
            pendingActions.put((Button) component, element.attributeValue("action"));
        }
    }

    /**
     * Binds the buttons to their actions (an action the controller adds in its init is bound when the button is first
     * shown); an {@code AbstractLookup}'s {@code lookupComponent}.
     */
    protected void bindActionsAndLookup(Element root) {
        for (java.util.Map.Entry<Button, String> e : pendingActions.entrySet()) {
            Button button = e.getKey();
            String ref = e.getValue();
            if (!bindAction(button, ref)) {
                com.vaadin.ui.Component vButton = com.telsaria.cuba.web.gui.components.WebComponentsHelper.getComposition(button);
                vButton.addAttachListener(new com.vaadin.server.ClientConnector.AttachListener() {
                    @Override
                    public void attach(com.vaadin.server.ClientConnector.AttachEvent event) {
                        vButton.removeAttachListener(this);
                        if (!bindAction(button, ref)) {
                            log.warn("Button action <" + ref + "> not found");
                        }
                    }
                });
            }
        }
        pendingActions.clear();
        String lookupComponent = root.attributeValue("lookupComponent");
        if (lookupComponent != null && controller instanceof com.telsaria.cuba.gui.components.AbstractLookup) {
            ((com.telsaria.cuba.gui.components.AbstractLookup) controller).setLookupComponent(frame.getComponent(lookupComponent));
        }
    }

    protected boolean bindAction(Button button, String ref) {
        int dot = ref.lastIndexOf('.');
        com.telsaria.cuba.gui.components.Action action;
        if (dot > 0) {
            Component owner = frame.getComponent(ref.substring(0, dot));
            action = owner instanceof com.telsaria.cuba.gui.components.ActionsHolder
                    ? ((com.telsaria.cuba.gui.components.ActionsHolder) owner).getAction(ref.substring(dot + 1)) : null;
        } else {
            action = frame.getAction(ref);
        }
        if (action == null) {
            return false;
        }
        String caption = button.getCaption();
        button.setAction(action);
        if (StringUtils.isNotEmpty(caption)) {
            button.setCaption(caption);
        }
        return true;
    }
}
