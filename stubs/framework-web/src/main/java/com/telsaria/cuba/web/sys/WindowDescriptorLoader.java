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
 * calls that public method of the controller, its {@code action} performs the frame's action of that id. Every
 * component with an id is registered in the frame, so the controller finds it by id; a lookup's
 * {@code lookupComponent} is the one it picks from; a table's {@code <actions>} are its standard list actions or,
 * with {@code invoke}, calls of the controller's method; a query naming {@code component$id} runs again when that
 * component's value changes. An element no component is registered for is skipped (logged).
 */
public class WindowDescriptorLoader {

    private static final Logger log = LoggerFactory.getLogger(WindowDescriptorLoader.class);

    protected final Frame frame;
    protected final Object controller;
    protected String messagesPack;
    /** While a window is being opened, its loader: the datasources of its descriptor and its frames' are loaded after its init. */
    protected WindowDescriptorLoader windowLoader;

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
        if (messagesPack != null) {
            // the pack the controller's getMessage reads
            frame.setMessagesPack(messagesPack);
        } else {
            int slash = path.lastIndexOf('/');
            messagesPack = slash < 0 ? "" : path.substring(0, slash).replace('/', '.');
        }
        String caption = root.attributeValue("caption");
        if (caption != null) {
            frame.setCaption(message(caption));
        }
        loadDsContext(root.element("dsContext"), root.attributeValue("datasource"));
        loadData(root.element("data"));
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
        String lookupComponent = root.attributeValue("lookupComponent");
        if (lookupComponent != null && controller instanceof com.telsaria.cuba.gui.components.AbstractLookup) {
            ((com.telsaria.cuba.gui.components.AbstractLookup) controller).setLookupComponent(frame.getComponent(lookupComponent));
        }
        refreshOnComponentValues();
    }

    /** A query (or its filter) naming {@code component$id} is run again whenever that component's value changes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void refreshOnComponentValues() {
        if (frame.getDsContext() == null) {
            return;
        }
        for (com.telsaria.cuba.gui.data.Datasource ds : frame.getDsContext().getAll()) {
            if (!(ds instanceof com.telsaria.cuba.gui.data.CollectionDatasource)) {
                continue;
            }
            com.telsaria.cuba.gui.data.CollectionDatasource cds = (com.telsaria.cuba.gui.data.CollectionDatasource) ds;
            StringBuilder text = new StringBuilder(StringUtils.defaultString(cds.getQuery()));
            if (cds.getQueryFilter() != null) {
                for (com.telsaria.cuba.core.global.filter.ParameterInfo info : cds.getQueryFilter().getParameters()) {
                    text.append(" :").append(info.getType().getPrefix()).append('$').append(info.getPath());
                }
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(":component\\$(\\w+)").matcher(text);
            java.util.Set<String> ids = new java.util.HashSet<>();
            while (m.find()) {
                Component c = frame.getComponent(m.group(1));
                if (ids.add(m.group(1)) && c instanceof com.telsaria.cuba.gui.components.HasValue) {
                    ((com.telsaria.cuba.gui.components.HasValue) c).addValueChangeListener(e -> cds.refresh());
                }
            }
        }
    }

    protected Component loadComponent(Element element) {
        if ("frame".equals(element.getName())) {
            return loadFrame(element);
        }
        if ("fragment".equals(element.getName())) {
            return loadFragment(element);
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
        // registered before its children: a nested frame among them may look it up
        if (component.getId() != null) {
            frame.registerComponent(component);
        }
        loadChildren(component, element);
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
        String description = element.attributeValue("description");
        if (description != null && component instanceof Component.HasCaption) {
            ((Component.HasCaption) component).setDescription(message(description));
        }
        String icon = element.attributeValue("icon");
        if (icon != null && component instanceof Component.HasIcon) {
            ((Component.HasIcon) component).setIcon(icon);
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
        if (component instanceof com.telsaria.cuba.gui.components.ListComponent && element.attributeValue("multiselect") != null) {
            ((com.telsaria.cuba.gui.components.ListComponent) component).setMultiSelect(Boolean.parseBoolean(element.attributeValue("multiselect")));
        }
        if (component instanceof Table && element.attributeValue("editable") != null) {
            // an editable table: its editable columns are edited in place
            ((Table) component).setEditable(Boolean.parseBoolean(element.attributeValue("editable")));
        }
        if (component instanceof Table && element.attributeValue("pageLength") != null) {
            // the rows a table of no set height shows at once, 0 all of them (then what holds it scrolls them)
            ((Table) component).setPageLength(Integer.parseInt(element.attributeValue("pageLength")));
        }
        if (component instanceof Table && "false".equals(element.attributeValue("columnHeaderVisible"))) {
            ((Table) component).setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        }
        if (component instanceof com.telsaria.cuba.gui.components.OptionsGroup && element.attributeValue("multiselect") != null) {
            ((com.telsaria.cuba.gui.components.OptionsGroup) component).setMultiSelect(Boolean.parseBoolean(element.attributeValue("multiselect")));
        }
        if (component instanceof com.telsaria.cuba.gui.components.TextField && element.attributeValue("datatype") != null) {
            // a text field's value of that datatype (int, decimal, date, ...)
            ((com.telsaria.cuba.gui.components.TextField) component).setDatatype(
                    com.telsaria.chile.core.datatypes.Datatypes.get(element.attributeValue("datatype")).getJavaClass());
        }
        String invoke = element.attributeValue("invoke");
        if (invoke != null && component instanceof Button) {
            ((Button) component).setAction(new InvokeAction(id != null ? id : invoke, invoke,
                    ((Button) component).getCaption()));
            // the action shows its button; one the descriptor hides stays hidden
            component.setVisible(visible == null || Boolean.parseBoolean(visible));
        }
        String action = element.attributeValue("action");
        if (action != null && component instanceof Button) {
            ((Button) component).setAction(new ActionReference(action, ((Button) component).getCaption()));
            // bound once the window's init has run: a window's init may add the actions of its frames' components
            (windowLoader != null ? windowLoader.postInitTasks : postInitTasks).add(() -> bindAction((Button) component, action));
        }
        bindDatasource(component, element);
        if (component instanceof com.telsaria.cuba.gui.components.Field) {
            loadFieldAttributes((com.telsaria.cuba.gui.components.Field) component, element);
        }
        if ("pickerField".equals(element.getName()) && component instanceof com.telsaria.cuba.gui.components.PickerField
                && element.element("actions") == null) {
            // a picker field without actions of its own: the standard ones, choose in the entity's lookup screen, clear
            ((com.telsaria.cuba.gui.components.PickerField) component).addLookupAction();
            ((com.telsaria.cuba.gui.components.PickerField) component).addClearAction();
        }
    }

    /** A field's {@code required}, {@code requiredMessage} ({@code msg://}) and {@code editable}. */
    protected void loadFieldAttributes(com.telsaria.cuba.gui.components.Field field, Element element) {
        if (element.attributeValue("required") != null) {
            field.setRequired(Boolean.parseBoolean(element.attributeValue("required")));
        }
        if (element.attributeValue("requiredMessage") != null) {
            field.setRequiredMessage(message(element.attributeValue("requiredMessage")));
        }
        if (element.attributeValue("editable") != null) {
            field.setEditable(Boolean.parseBoolean(element.attributeValue("editable")));
        }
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
            if ("actions".equals(child.getName()) && component instanceof com.telsaria.cuba.gui.components.PickerField) {
                // a picker field's standard actions by id: lookup, open, clear
                com.telsaria.cuba.gui.components.PickerField picker = (com.telsaria.cuba.gui.components.PickerField) component;
                for (Element actionElement : child.elements("action")) {
                    String actionId = actionElement.attributeValue("id");
                    if ("lookup".equals(actionId)) {
                        picker.addLookupAction();
                    } else if ("open".equals(actionId)) {
                        picker.addOpenAction();
                    } else if ("clear".equals(actionId)) {
                        picker.addClearAction();
                    }
                }
                continue;
            }
            if ("actions".equals(child.getName()) && component instanceof Table) {
                loadActions((Table) component, child);
                continue;
            }
            if ("actions".equals(child.getName()) && component instanceof com.telsaria.cuba.gui.components.PopupButton) {
                // a popup button's actions: each calls the controller's method its invoke names
                for (Element actionElement : child.elements("action")) {
                    ((com.telsaria.cuba.gui.components.PopupButton) component).addAction(new InvokeAction(
                            actionElement.attributeValue("id"), actionElement.attributeValue("invoke"),
                            message(actionElement.attributeValue("caption"))));
                }
                continue;
            }
            if ("buttonsPanel".equals(child.getName()) && component instanceof Table) {
                Component panel = loadComponent(child);
                if (panel instanceof com.telsaria.cuba.gui.components.ButtonsPanel) {
                    ((Table) component).setButtonsPanel((com.telsaria.cuba.gui.components.ButtonsPanel) panel);
                }
                continue;
            }
            if ("columns".equals(child.getName()) && component instanceof Table) {
                for (Element column : child.elements("column")) {
                    Table.Column tableColumn = new Table.Column(column.attributeValue("id"));
                    if (column.attributeValue("caption") != null) {
                        tableColumn.setCaption(message(column.attributeValue("caption")));
                    }
                    tableColumn.setXmlDescriptor(column);
                    tableColumn.setEditable(Boolean.parseBoolean(column.attributeValue("editable")));
                    ((Table) component).addColumn(tableColumn);
                }
                continue;
            }
            if ("rows".equals(child.getName()) && component instanceof com.telsaria.cuba.gui.components.GridLayout) {
                loadGridRows((com.telsaria.cuba.gui.components.GridLayout) component, child);
                continue;
            }
            if ("field".equals(child.getName()) && component instanceof com.telsaria.cuba.gui.components.FieldGroup) {
                // a field the controller makes (custom), with its caption
                com.telsaria.cuba.gui.components.FieldGroup fieldGroup = (com.telsaria.cuba.gui.components.FieldGroup) component;
                com.telsaria.cuba.gui.components.FieldGroup.FieldConfig field = fieldGroup.createField(child.attributeValue("id"));
                if (child.attributeValue("caption") != null) {
                    field.setCaption(message(child.attributeValue("caption")));
                }
                fieldGroup.addField(field);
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

    /** {@code msg://key}: the descriptor's pack ({@code msg://pack/key}: that pack); {@code mainMsg://key}: the main pack;
     *  else the text itself. */
    protected String message(String ref) {
        Messages messages = AppBeans.get(Messages.NAME);
        if (ref.startsWith("msg://")) {
            String key = ref.substring("msg://".length());
            int slash = key.lastIndexOf('/');
            return slash < 0 ? messages.getMessage(messagesPack, key)
                    : messages.getMessage(key.substring(0, slash), key.substring(slash + 1));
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
     * A button's {@code action}: the frame's action of that id ({@code component.action} for a component's), found when
     * the button is clicked (the controller adds its actions in init); an editor's windowCommit and windowClose, when
     * it adds none, commit and close or close it.
     */
    protected class ActionReference extends AbstractAction {

        protected ActionReference(String id, String caption) {
            super(id);
            setCaption(StringUtils.defaultString(caption));
        }

        @Override
        public void actionPerform(Component component) {
            com.telsaria.cuba.gui.components.Action target;
            int dot = id.lastIndexOf('.');
            if (dot > 0) {
                Component owner = frame.getComponent(id.substring(0, dot));
                target = owner instanceof com.telsaria.cuba.gui.components.ActionsHolder
                        ? ((com.telsaria.cuba.gui.components.ActionsHolder) owner).getAction(id.substring(dot + 1)) : null;
            } else {
                target = frame.getAction(id);
            }
            if (target != null && target != this) {
                target.actionPerform(component);
            } else if (com.telsaria.cuba.gui.components.Window.COMMIT_ACTION_ID.equals(id)
                    && controller instanceof com.telsaria.cuba.gui.components.Window.Editor) {
                ((com.telsaria.cuba.gui.components.Window.Editor) controller).commitAndClose();
            } else if (com.telsaria.cuba.gui.components.Window.CLOSE_ACTION_ID.equals(id)
                    && controller instanceof com.telsaria.cuba.gui.components.Window) {
                ((com.telsaria.cuba.gui.components.Window) controller).close(id);
            }
        }
    }

    /**
     * The descriptor's datasources: {@code datasource}, {@code collectionDatasource}, {@code groupDatasource},
     * {@code hierarchicalDatasource} of an entity {@code class} with its {@code view} (a collection one with its
     * {@code query}, loaded when the query has no parameters but the screen's and the session's: once the window's
     * init has run, in a frame opened later at once), nested ones of a {@code property} of their
     * parent datasource (of their {@code datasourceClass} where one is named), {@code runtimePropsDatasource} of its {@code mainDs}; each registered in the frame's
     * datasource context. The window's {@code datasource} is an editor's main datasource. A query naming
     * {@code ds$id} is refreshed when that datasource's item changes.
     */
    protected void loadDsContext(Element dsContextElement, String windowDatasource) {
        if (dsContextElement == null || frame.getDsContext() == null) {
            return;
        }
        if (frame.getDsContext().getFrameContext() == null && frame.getDsContext() instanceof com.telsaria.cuba.gui.data.impl.DsContextImpl) {
            // the queries' param$ and component$ values are the window's
            ((com.telsaria.cuba.gui.data.impl.DsContextImpl) frame.getDsContext())
                    .setFrameContext(new com.telsaria.cuba.gui.FrameContextImpl(frame));
        }
        java.util.List<com.telsaria.cuba.gui.data.CollectionDatasource> toRefresh = new java.util.ArrayList<>();
        java.util.Set<com.telsaria.cuba.gui.data.Datasource> before = new java.util.HashSet<>(frame.getDsContext().getAll());
        for (Element element : dsContextElement.elements()) {
            loadDatasource(element, null, toRefresh);
        }
        if (windowDatasource != null && controller instanceof com.telsaria.cuba.gui.components.AbstractEditor) {
            ((com.telsaria.cuba.gui.components.AbstractEditor) controller)
                    .setDatasource(frame.getDsContext().get(windowDatasource));
        }
        com.telsaria.cuba.gui.FrameContext frameContext = frame.getDsContext().getFrameContext();
        java.util.Map<String, Object> paramsAtLoad = frameContext == null || frameContext.getParams() == null
                ? null : new java.util.HashMap<>(frameContext.getParams());
        for (com.telsaria.cuba.gui.data.CollectionDatasource ds : toRefresh) {
            if (windowLoader != null) {
                // loaded once the window's controller is initialized: the state listeners its init added are told
                windowLoader.postInitTasks.add(ds::refresh);
                continue;
            }
            ds.refresh();
            // a query reading the window's parameters is run again when the controller's init changed them
            boolean readsParams = ds.getQuery() != null && ds.getQuery().contains(":param$") || ds.getQueryFilter() != null
                    && ds.getQueryFilter().getParameters().stream().anyMatch(i -> "param".equals(i.getType().getPrefix()));
            if (readsParams && paramsAtLoad != null) {
                postInitTasks.add(() -> {
                    if (!paramsAtLoad.equals(frameContext.getParams())) {
                        ds.refresh();
                    }
                });
            }
        }
        // a query naming ds$other is run again whenever the other datasource's item changes
        for (com.telsaria.cuba.gui.data.Datasource ds : frame.getDsContext().getAll()) {
            if (before.contains(ds)) {
                continue;
            }
            String query = ds instanceof com.telsaria.cuba.gui.data.CollectionDatasource
                    ? ((com.telsaria.cuba.gui.data.CollectionDatasource) ds).getQuery() : null;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(":ds\\$(\\w+)").matcher(query == null ? "" : query);
            while (m.find()) {
                com.telsaria.cuba.gui.data.Datasource master = frame.getDsContext().get(m.group(1));
                if (master != null && master != ds) {
                    master.addItemChangeListener(e -> ((com.telsaria.cuba.gui.data.CollectionDatasource) ds).refresh());
                }
            }
        }
    }

    /**
     * A new-API screen's {@code <data>}: each {@code <collection>} a container of entities of its {@code class} (with its
     * {@code view}) whose items the controller sets, registered in the frame's datasource context.
     */
    protected void loadData(Element dataElement) {
        if (dataElement == null || frame.getDsContext() == null) {
            return;
        }
        for (Element element : dataElement.elements("collection")) {
            com.telsaria.cuba.core.global.Metadata metadata = AppBeans.get(com.telsaria.cuba.core.global.Metadata.NAME);
            com.telsaria.chile.core.model.MetaClass metaClass;
            try {
                metaClass = metadata.getClassNN(Class.forName(element.attributeValue("class")));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No entity class " + element.attributeValue("class"), e);
            }
            String viewName = element.attributeValue("view");
            com.telsaria.cuba.core.global.View view = viewName == null ? null
                    : AppBeans.<com.telsaria.cuba.core.global.ViewRepository>get(com.telsaria.cuba.core.global.ViewRepository.NAME)
                    .getView(metaClass, viewName);
            com.telsaria.cuba.gui.data.impl.CollectionContainerDatasource container =
                    new com.telsaria.cuba.gui.data.impl.CollectionContainerDatasource();
            container.setup(frame.getDsContext(), frame.getDsContext().getDataSupplier(), element.attributeValue("id"), metaClass, view);
            frame.getDsContext().register(container);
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
            if (element.attributeValue("datasourceClass") != null) {
                ds = newDatasource(element.attributeValue("datasourceClass"));
            } else if ("collectionDatasource".equals(name)) {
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
                ds = newDatasource(datasourceClass);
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
            if (datasourceClass != null && (element.element("query") == null
                    || element.element("query").getTextTrim().contains(":custom$"))
                    && ds instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
                // a datasource that loads itself (or whose class gives its query's custom$ parameters, as the History
                // window's) is loaded once the controller's init has set it up, if it did not (neither loaded nor
                // filled it); an editor's (which may read the editor's item) once its item is set, initialized till then
                com.telsaria.cuba.gui.data.CollectionDatasource collectionDs = (com.telsaria.cuba.gui.data.CollectionDatasource) ds;
                boolean editor = controller instanceof com.telsaria.cuba.gui.components.Window.Editor;
                if (editor) {
                    ((com.telsaria.cuba.gui.data.impl.DatasourceImplementation) ds).initialized();
                }
                com.telsaria.cuba.gui.data.Datasource.State unloaded = editor ? com.telsaria.cuba.gui.data.Datasource.State.INVALID
                        : com.telsaria.cuba.gui.data.Datasource.State.NOT_INITIALIZED;
                (editor ? itemTasks : postInitTasks).add(() -> {
                    if (collectionDs.getState() == unloaded && collectionDs.getItems().isEmpty()) {
                        collectionDs.refresh();
                    }
                });
            }
            if (ds instanceof com.telsaria.cuba.gui.data.impl.HierarchicalDatasourceImpl && element.attributeValue("hierarchyProperty") != null) {
                ((com.telsaria.cuba.gui.data.impl.HierarchicalDatasourceImpl) ds).setHierarchyPropertyName(element.attributeValue("hierarchyProperty"));
            }
            if (ds instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
                Element query = element.element("query");
                if (query != null && !query.getTextTrim().isEmpty()) {
                    ((com.telsaria.cuba.gui.data.CollectionDatasource) ds).setQuery(query.getTextTrim());
                    if (!query.getTextTrim().replaceAll(":(param|session)\\$\\w+", "").contains(":")) {
                        toRefresh.add((com.telsaria.cuba.gui.data.CollectionDatasource) ds);
                    }
                }
            }
        }
        dsContext.register(ds);
        Element queryFilter = element.element("query") == null ? null : element.element("query").element("filter");
        if (queryFilter != null && ds instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            // the query's {@code <filter>}: its clauses whose parameters have values are added to the query
            ((com.telsaria.cuba.gui.data.CollectionDatasource) ds).setQueryFilter(new com.telsaria.cuba.core.global.filter.QueryFilter(queryFilter));
        }
        for (Element nested : element.elements()) {
            if (!"query".equals(nested.getName())) {
                loadDatasource(nested, ds, toRefresh);
            }
        }
    }

    /** A field's {@code datasource} and {@code property}; a table's or token list's {@code datasource};
     *  {@code optionsDatasource} and the
     *  options' {@code captionProperty}. A table's
     *  {@code <columns>} are read in loadChildren (a column by its id). */
    @SuppressWarnings("rawtypes")
    protected void bindDatasource(Component component, Element element) {
        com.telsaria.cuba.gui.data.DsContext dsContext = frame.getDsContext();
        // a component of a new-API screen names its data container
        String datasource = StringUtils.defaultIfEmpty(element.attributeValue("datasource"), element.attributeValue("dataContainer"));
        if (dsContext == null) {
            return;
        }
        String captionProperty = element.attributeValue("captionProperty");
        if (captionProperty != null && component instanceof com.telsaria.cuba.gui.components.OptionsField) {
            ((com.telsaria.cuba.gui.components.OptionsField) component).setCaptionProperty(captionProperty);
        }
        String options = element.attributeValue("optionsDatasource");
        if (options != null && component instanceof com.telsaria.cuba.gui.components.TokenList
                && dsContext.get(options) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            ((com.telsaria.cuba.gui.components.TokenList) component)
                    .setOptionsDatasource((com.telsaria.cuba.gui.data.CollectionDatasource) dsContext.get(options));
        }
        if (options != null && component instanceof com.telsaria.cuba.gui.components.OptionsField
                && dsContext.get(options) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            ((com.telsaria.cuba.gui.components.OptionsField) component)
                    .setOptionsDatasource((com.telsaria.cuba.gui.data.CollectionDatasource) dsContext.get(options));
        }
        if (datasource == null || dsContext.get(datasource) == null) {
            return;
        }
        if (component instanceof com.telsaria.cuba.gui.components.Filter) {
            loadFilter((com.telsaria.cuba.gui.components.Filter) component, element, dsContext.get(datasource));
            return;
        }
        String property = element.attributeValue("property");
        if (property != null && component instanceof com.telsaria.cuba.gui.components.DatasourceComponent) {
            ((com.telsaria.cuba.gui.components.DatasourceComponent) component).setDatasource(dsContext.get(datasource), property);
        } else if (component instanceof Table && dsContext.get(datasource) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            ((Table) component).setDatasource((com.telsaria.cuba.gui.data.CollectionDatasource) dsContext.get(datasource));
        } else if (component instanceof com.telsaria.cuba.gui.components.Tree
                && dsContext.get(datasource) instanceof com.telsaria.cuba.gui.data.HierarchicalDatasource) {
            // a tree over a hierarchical datasource, its items captioned by its captionProperty
            com.telsaria.cuba.gui.components.Tree tree = (com.telsaria.cuba.gui.components.Tree) component;
            tree.setCaptionProperty(captionProperty);
            tree.setDatasource((com.telsaria.cuba.gui.data.HierarchicalDatasource) dsContext.get(datasource));
        } else if (component instanceof com.telsaria.cuba.gui.components.TokenList && dsContext.get(datasource) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            // a token list over a collection datasource, its options from its optionsDatasource
            com.telsaria.cuba.gui.components.TokenList tokenList = (com.telsaria.cuba.gui.components.TokenList) component;
            tokenList.setDatasource((com.telsaria.cuba.gui.data.CollectionDatasource) dsContext.get(datasource));
            if (options != null && dsContext.get(options) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
                tokenList.setOptionsDatasource((com.telsaria.cuba.gui.data.CollectionDatasource) dsContext.get(options));
            }
        } else if (dsContext.get(datasource) instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            // a component of the project's own over a collection datasource (the task browser's Gantt chart)
            try {
                component.getClass().getMethod("setDatasource", com.telsaria.cuba.gui.data.CollectionDatasource.class)
                        .invoke(component, dsContext.get(datasource));
            } catch (NoSuchMethodException e) {
                log.debug("No collection datasource for <" + element.getName() + ">");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to set the datasource of <" + element.getName() + ">", e);
            }
        }
        if (property != null && options == null && component instanceof com.telsaria.cuba.gui.components.LookupField
                && dsContext.get(datasource).getMetaClass() != null) {
            // a lookup field of an enum property offers the enum's values
            com.telsaria.chile.core.model.MetaProperty metaProperty = dsContext.get(datasource).getMetaClass().getProperty(property);
            if (metaProperty != null && metaProperty.getRange().isEnum()) {
                ((com.telsaria.cuba.gui.components.LookupField) component).setOptionsEnum(metaProperty.getRange().asEnumeration().getJavaClass());
            }
        }
    }

    /**
     * A tab of a tab sheet: its components in a vertical box registered under the tab's id. A {@code lazy} tab's
     * components (its frames, whose controllers then see the editor's item) are loaded when it is first selected,
     * before the controller's own listeners hear of it; a tab {@code visible="false"} is hidden.
     */
    protected void loadTab(com.telsaria.cuba.gui.components.TabSheet tabSheet, Element element) {
        VBoxLayout box = AppBeans.<UiComponents>get(UiComponents.NAME).create(VBoxLayout.class);
        String id = element.attributeValue("id");
        box.setId(id);
        Runnable loadContent = () -> {
            for (Element child : element.elements()) {
                Component c = loadComponent(child);
                if (c != null) {
                    box.add(c);
                }
            }
        };
        if (Boolean.parseBoolean(element.attributeValue("lazy"))) {
            boolean[] loaded = {false};
            tabSheet.addSelectedTabChangeListener(e -> {
                if (!loaded[0] && e.getSelectedTab() != null && id.equals(e.getSelectedTab().getName())) {
                    loaded[0] = true;
                    loadContent.run();
                    executePostInitTasks();
                }
            });
        } else {
            loadContent.run();
        }
        com.telsaria.cuba.gui.components.TabSheet.Tab tab = tabSheet.addTab(id, box);
        String caption = element.attributeValue("caption");
        if (caption != null) {
            tab.setCaption(message(caption));
        }
        if ("false".equals(element.attributeValue("visible"))) {
            tab.setVisible(false);
        }
    }

    /**
     * A nested frame: the screen of its {@code screen} id (controller and descriptor) or the descriptor at its
     * {@code src}, made by {@link #loadFrame(String, String, Class, java.util.Map)} with the window's parameters (the
     * window's own map: what the window puts there later, e.g. a card editor's access data, its frames read too). What
     * is returned to lay out is a box showing the frame's own components (they stay the frame's).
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
        if (!com.telsaria.cuba.gui.components.AbstractFrame.class.isAssignableFrom(controllerClass)
                && com.telsaria.cuba.gui.screen.ScreenFragment.class.isAssignableFrom(controllerClass)) {
            return loadScreenFragment(element, controllerClass);
        }
        java.util.Map<String, Object> params = frame.getContext() == null || frame.getContext().getParams() == null
                ? new java.util.HashMap<>() : frame.getContext().getParams();
        com.telsaria.cuba.gui.components.AbstractFrame nested = loadFrame(element.attributeValue("id"), template, controllerClass, params);
        return ((com.telsaria.cuba.gui.components.impl.FrameImpl) nested.getComposition()).getShownBy();
    }

    /**
     * A frame of this window (a {@code <frame>} element's, or one the window manager opens): the controller, sharing
     * the window's datasource context, gets its own components from its descriptor, its injections of the parameters,
     * and is initialized; registered in the window under its id. It has no Vaadin composition of its own: a box shows
     * its own components (also those it adds later) and stands for it where it is laid out.
     */
    public com.telsaria.cuba.gui.components.AbstractFrame loadFrame(String id, String template, Class<?> controllerClass,
                                                                   java.util.Map<String, Object> params) {
        com.telsaria.cuba.gui.components.AbstractFrame nested;
        try {
            nested = (com.telsaria.cuba.gui.components.AbstractFrame) controllerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create frame " + controllerClass.getName(), e);
        }
        nested.setId(id);
        nested.setFrame(frame);
        nested.setHostController(frame.getFrameOwner());
        nested.setDsContext(frameDsContext(template, nested));
        nested.setContext(frame.getContext());
        VBoxLayout holder = newHolder(nested.getComposition());
        WindowDescriptorLoader nestedLoader = new WindowDescriptorLoader(nested, nested);
        nestedLoader.windowLoader = windowLoader;
        if (template != null) {
            nestedLoader.load(template);
        }
        new WebControllerDependencyInjector(nested, nested, params).inject();
        nested.init(params);
        nestedLoader.executePostInitTasks();
        frame.registerComponent(nested);
        layOut(holder, nested, nested.getComposition());
        return nested;
    }

    /**
     * A fragment of the new API (a {@code ScreenFragment} with its {@code @UiDescriptor}, no legacy frame): its
     * descriptor's components in a {@code WebFragment} the controller owns, its injections and InitEvent at once, its
     * AfterInitEvent once the host's init has run (the host's components injected).
     */
    protected Component loadScreenFragment(Element element, Class<?> controllerClass) {
        com.telsaria.cuba.gui.screen.ScreenFragment controller;
        try {
            controller = (com.telsaria.cuba.gui.screen.ScreenFragment) controllerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create fragment " + controllerClass.getName(), e);
        }
        com.telsaria.cuba.web.gui.components.WebFragment fragment = new com.telsaria.cuba.web.gui.components.WebFragment();
        fragment.setId(element.attributeValue("id"));
        fragment.setController(controller);
        fragment.setFrame(frame);
        fragment.setDsContext(frame.getDsContext());
        fragment.setContext(frame.getContext());
        controller.setHostController(frame.getFrameOwner());
        controller.setFragment(fragment);
        VBoxLayout holder = newHolder(fragment);
        com.telsaria.cuba.gui.screen.UiDescriptor descriptor = controllerClass.getAnnotation(com.telsaria.cuba.gui.screen.UiDescriptor.class);
        WindowDescriptorLoader nestedLoader = new WindowDescriptorLoader(fragment, controller);
        if (descriptor != null) {
            nestedLoader.load(!descriptor.path().isEmpty() ? descriptor.path()
                    : controllerClass.getPackage().getName().replace('.', '/') + "/" + descriptor.value());
        }
        new WebControllerDependencyInjector(controller, fragment, frame.getContext() == null
                || frame.getContext().getParams() == null ? new java.util.HashMap<>() : frame.getContext().getParams()).inject();
        controller.fireEvent(new com.telsaria.cuba.gui.screen.ScreenFragment.InitEvent(controller));
        nestedLoader.executePostInitTasks();
        postInitTasks.add(() -> controller.fireEvent(new com.telsaria.cuba.gui.screen.ScreenFragment.AfterInitEvent(controller)));
        frame.registerComponent(fragment);
        return layOut(holder, fragment, fragment);
    }

    /** The box showing a frame's components, made before its controller's init (what the frame unwraps to). */
    protected VBoxLayout newHolder(Object composition) {
        VBoxLayout holder = AppBeans.<UiComponents>get(UiComponents.NAME).create(VBoxLayout.class);
        holder.setWidth("100%");
        if (composition instanceof com.telsaria.cuba.gui.components.impl.FrameImpl) {
            ((com.telsaria.cuba.gui.components.impl.FrameImpl) composition).setShownBy(holder);
        }
        return holder;
    }

    /** Lays the frame's own components out in its box, again whenever the frame adds some (e.g. action buttons). */
    protected Component layOut(VBoxLayout holder, Frame nested, Object composition) {
        com.vaadin.ui.AbstractOrderedLayout layout = holder.unwrap(com.vaadin.ui.AbstractOrderedLayout.class);
        Runnable layOut = () -> {
            layout.removeAllComponents();
            for (Component c : nested.getOwnComponents()) {
                com.vaadin.ui.Component vComponent = com.telsaria.cuba.web.gui.components.WebComponentsHelper.getComposition(c);
                if (vComponent != null) {
                    layout.addComponent(vComponent);
                }
            }
        };
        layOut.run();
        if (composition instanceof com.telsaria.cuba.gui.components.impl.FrameImpl) {
            // the components the frame adds later (e.g. action buttons) are laid out too
            ((com.telsaria.cuba.gui.components.impl.FrameImpl) composition).setOwnComponentsListener(layOut);
        }
        return holder;
    }

    /** What is done once the controller's init has run (the filters' first load, the buttons bound to their actions). */
    protected final java.util.List<Runnable> postInitTasks = new java.util.ArrayList<>();

    /** Runs the tasks due after the controller's init (called by the window manager). */
    public void executePostInitTasks() {
        for (Runnable task : new java.util.ArrayList<>(postInitTasks)) {
            task.run();
        }
        postInitTasks.clear();
        windowLoader = null;
    }

    /** What is done once an editor's item is set (its own datasources loaded). */
    protected final java.util.List<Runnable> itemTasks = new java.util.ArrayList<>();

    /** Runs the tasks due after an editor's item is set (called by the window manager). */
    public void executeItemTasks() {
        itemTasks.forEach(Runnable::run);
        itemTasks.clear();
    }

    /**
     * A {@code filter}: its datasource; once the controller's init has run (which may add conditions), the component
     * its {@code applyTo} names and its saved filters loaded, the default one applied.
     */
    protected void loadFilter(com.telsaria.cuba.gui.components.Filter filter, Element element,
                              com.telsaria.cuba.gui.data.Datasource datasource) {
        filter.setDatasource((com.telsaria.cuba.gui.data.CollectionDatasource) datasource);
        String applyTo = element.attributeValue("applyTo");
        postInitTasks.add(() -> {
            if (applyTo != null) {
                filter.setApplyTo(frame.getComponent(applyTo));
            }
            filter.loadFiltersAndApplyDefault();
        });
    }

    /** A datasource of the descriptor's {@code datasourceClass}. */
    protected com.telsaria.cuba.gui.data.Datasource newDatasource(String className) {
        try {
            return (com.telsaria.cuba.gui.data.Datasource) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create datasource " + className, e);
        }
    }

    /** A {@code <fragment>}: a nested frame as {@code <frame>} makes it, registered as a fragment the frame owns. */
    protected Component loadFragment(Element element) {
        Component laidOut = loadFrame(element);
        Component nested = frame.getRegisteredComponent(element.attributeValue("id"));
        if (nested instanceof com.telsaria.cuba.gui.screen.ScreenFragment) {
            com.telsaria.cuba.web.gui.components.WebFragment fragment = new com.telsaria.cuba.web.gui.components.WebFragment();
            fragment.setId(element.attributeValue("id"));
            fragment.setController((com.telsaria.cuba.gui.screen.ScreenFragment) nested);
            frame.registerComponent(fragment);
        }
        return laidOut;
    }

    /**
     * A nested frame's datasource context: the window's, or, when the frame's descriptor has a {@code <dsContext>} (its
     * datasources, or none where its controller reads the window's as its context's parent), a child of the window's
     * (which finds the window's datasources too and is committed with them), whose queries read the frame's own
     * components ({@code component$}) and the window's parameters (the frame's context).
     */
    protected com.telsaria.cuba.gui.data.DsContext frameDsContext(String template, com.telsaria.cuba.gui.components.Frame nested) {
        Element dsContext = null;
        String path = template == null ? null : template.startsWith("/") ? template.substring(1) : template;
        try (InputStream stream = path == null ? null : Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            dsContext = stream == null ? null : new SAXReader().read(stream).getRootElement().element("dsContext");
        } catch (Exception e) {
            log.warn("Unable to read screen descriptor " + template, e);
        }
        if (dsContext == null || !(frame.getDsContext() instanceof com.telsaria.cuba.gui.data.impl.DsContextImpl)) {
            return frame.getDsContext();
        }
        com.telsaria.cuba.gui.data.impl.DsContextImpl parent = (com.telsaria.cuba.gui.data.impl.DsContextImpl) frame.getDsContext();
        com.telsaria.cuba.gui.data.impl.DsContextImpl child = new com.telsaria.cuba.gui.data.impl.DsContextImpl(parent.getDataSupplier());
        child.setParent(parent);
        child.setFrameContext(new com.telsaria.cuba.gui.FrameContextImpl(nested));
        return child;
    }

    /**
     * A button's {@code action} once the controller's init has run: {@code component.actionId} is an action of that
     * component (a table's), a plain id an action of the frame or of a frame holding it (a window's windowCommit); the
     * button then takes the action itself (its caption, enabled state), else it keeps the reference found on click.
     */
    protected void bindAction(Button button, String actionRef) {
        com.telsaria.cuba.gui.components.Action action = null;
        int dot = actionRef.lastIndexOf('.');
        if (dot > 0) {
            Component owner = frame.getComponent(actionRef.substring(0, dot));
            if (owner instanceof com.telsaria.cuba.gui.components.ActionsHolder) {
                action = ((com.telsaria.cuba.gui.components.ActionsHolder) owner).getAction(actionRef.substring(dot + 1));
            }
        } else {
            for (Frame f = frame; f != null && action == null; f = f.getFrame() == f ? null : f.getFrame()) {
                action = f.getAction(actionRef);
            }
        }
        if (action != null) {
            // the descriptor's caption stays
            String caption = button.getCaption();
            button.setCaption(null);
            button.setAction(action);
            if (StringUtils.isNotEmpty(caption)) {
                button.setCaption(caption);
            }
        }
    }

    /**
     * A table's {@code <actions>}: the standard list actions by their ids (create, edit, remove, add, refresh, excel;
     * an {@code openType} DIALOG opens the editor as a dialog); another id is an action calling the controller's
     * {@code invoke} method, or one whose handler the controller sets.
     */
    protected void loadActions(Table table, Element actionsElement) {
        for (Element element : actionsElement.elements("action")) {
            String id = element.attributeValue("id");
            String openTypeName = element.attributeValue("openType");
            com.telsaria.cuba.gui.WindowManager.OpenType openType = "DIALOG".equals(openTypeName)
                    ? com.telsaria.cuba.gui.WindowManager.OpenType.DIALOG
                    : com.telsaria.cuba.gui.WindowManager.OpenType.THIS_TAB;
            com.telsaria.cuba.gui.components.Action action;
            if ("create".equals(id)) {
                action = new com.telsaria.cuba.gui.components.actions.CreateAction(table, openType);
            } else if ("edit".equals(id)) {
                action = new com.telsaria.cuba.gui.components.actions.EditAction(table, openType);
            } else if ("remove".equals(id)) {
                action = new com.telsaria.cuba.gui.components.actions.RemoveAction(table);
            } else if ("add".equals(id)) {
                action = new com.telsaria.cuba.gui.components.actions.AddAction(table);
            } else if ("refresh".equals(id)) {
                action = new com.telsaria.cuba.gui.components.actions.RefreshAction(table);
            } else if ("excel".equals(id)) {
                action = new com.telsaria.cuba.gui.components.actions.ExcelAction(table,
                        AppBeans.<com.telsaria.cuba.gui.export.ExportDisplay>get(com.telsaria.cuba.gui.export.ExportDisplay.NAME));
            } else if (element.attributeValue("invoke") != null) {
                action = new InvokeAction(id, element.attributeValue("invoke"), null);
            } else {
                action = new com.telsaria.cuba.gui.components.actions.BaseAction(id);
            }
            String caption = element.attributeValue("caption");
            if (caption != null) {
                action.setCaption(message(caption));
            }
            table.addAction(action);
        }
    }

    /** A grid's {@code <rows>}: each {@code <row>}'s elements in the grid's cells, column by column. */
    protected void loadGridRows(com.telsaria.cuba.gui.components.GridLayout grid, Element rowsElement) {
        int row = 0;
        for (Element rowElement : rowsElement.elements("row")) {
            int col = 0;
            for (Element element : rowElement.elements()) {
                Component c = loadComponent(element);
                if (c != null) {
                    grid.add(c, col, row);
                }
                col++;
            }
            row++;
        }
    }
}
