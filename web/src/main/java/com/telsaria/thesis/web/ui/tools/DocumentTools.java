/*
 * Spring bean of helpers for web screens that work with workflow cards. It opens the document
 * creator dialog, loads the current or substituted user's CardInfo records, and decorates card
 * tables with generated columns for dynamic attributes and attachments. Every card-id query passes
 * its ids through convertToListAndTrim before binding them to an IN clause. The dynamic-attribute
 * column works as a chain: a click calls getCategoryAttrsInfo, which calls
 * getAttributeValueCaption for each value, which calls getEntityAttributeValueCaption for
 * entity-typed attributes. isDocCreatorRequired reads a comma-separated list of entity names from
 * ThesisConfig.
 */
package com.telsaria.thesis.web.ui.tools;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.FormatStrings;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.sys.PersistenceManagerClient;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.CategoryAttributeValue;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.ReferenceToEntitySupport;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.ResizableTextArea;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.RuntimePropertiesService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.web.ui.common.DocCreatorWindow;
import com.telsaria.thesis.web.ui.task.PortalAttachmentsTableClickListener;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Web client tools
 *
 */
@Component(DocumentTools.NAME)
public class DocumentTools {

    public static final String NAME = "thesis_DocflowTools";

    @Inject
    protected Metadata metadata;
    @Inject
    protected MetadataTools metadataTools;
    @Inject
    protected ReferenceToEntitySupport referenceToEntitySupport;
    @Inject
    protected Configuration configuration;
    @Inject
    protected RuntimePropertiesService runtimePropertiesService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected WindowConfig windowConfig;
    @Inject
    protected DataService dataService;
    @Inject
    protected Messages messages;
    @Inject
    protected PersistenceManagerClient persistenceManager;

    /**
     * Writes "justCreated" = true into the caller's map before opening, so the map must be
     * mutable. The "docCreator" screen opens as a dialog, and the returned window is cast to
     * DocCreatorWindow.
     */
    public DocCreatorWindow createDocEditorOrDocCreator(Map<String, Object> params) {
        params.put("justCreated", true);
        return (DocCreatorWindow)App.getInstance().getWindowManager()
                .openWindow(windowConfig.getWindowInfo("docCreator"), WindowManager.OpenType.DIALOG, params);
    }

    /**
     * Loads card infos of the current user for the given cards.
     * The id list in the 'where in' clause is trimmed to the limit of the DBMS.
     */
    @Nonnull
    public List<CardInfo> loadCurrentCardInfo(Collection<UUID> cardsDs) {
        // An empty id collection returns a new empty list without running any query.
        if (cardsDs.size() > 0) {
            LoadContext<CardInfo> lc = new LoadContext(CardInfo.class)
                    .setView("card-browse");
            // Rows whose type is 0 are excluded, and only rows for the current or substituted user
            // are returned.
            lc.setQueryString("select ci from wf$CardInfo ci where ci.type <> :type and ci.user.id = :userId and ci.card.id in :cardIds")
                    .setParameter("userId", userSessionSource.currentOrSubstitutedUserId())
                    .setParameter("type", 0)
                    .setParameter("cardIds", convertToListAndTrim(cardsDs));
            return dataService.loadList(lc);
        }
        return new ArrayList<CardInfo>();
    }

    /**
     * Loads card infos of the current user for the given cards.
     * If the given folder is the observed tasks folder, only card infos of that type are loaded.
     * The id list in the 'where in' clause is trimmed to the limit of the DBMS.
     */
    public List<CardInfo> loadCurrentCardInfo(Collection<UUID> cardsDs, Object param) {
        if (cardsDs.size() > 0) {
            LoadContext<CardInfo> lc = new LoadContext(CardInfo.class)
                    .setView("card-browse");

            // By default this excludes type 0, the same as the one-argument overload.
            lc.setQueryString("select ci from wf$CardInfo ci where ci.type <> :type and ci.user.id = :userId and ci.card.id in :cardIds");

            boolean isObserved = false;

            // param is used as a folder id. The folder counts as observed only if a folder with
            // that id also has the name "AppFolder_task.observed". A null param keeps the default
            // query.
            if (param != null) {
                LoadContext<AppFolder> ctx = new LoadContext(AppFolder.class);
                ctx.setQueryString("select f from sys$AppFolder f where f.id = :id and f.name = :observed")
                        .setParameter("id", param)
                        .setParameter("observed", "AppFolder_task.observed");
                isObserved = !dataService.loadList(ctx).isEmpty();
            }

            if (isObserved) {
                // In the observed case the filter is inverted, so only type-0 rows are returned.
                lc.setQueryString("select ci from wf$CardInfo ci where ci.type = :type and ci.user.id = :userId and ci.card.id in :cardIds");
            }

            // Parameters are bound after the final query string is chosen. Both query variants use
            // the same three names, so one set of bindings fits either.
            lc.getQuery()
                    .setParameter("type", 0)
                    .setParameter("userId", userSessionSource.currentOrSubstitutedUserId())
                    .setParameter("cardIds", convertToListAndTrim(cardsDs));
            return dataService.loadList(lc);
        }
        return new ArrayList<CardInfo>();
    }

    @Nonnull
    public List<CardInfo> loadCurrentCardInfo() {
        // Has no card filter: returns every CardInfo of the current or substituted user whose type
        // is not 0.
        LoadContext<CardInfo> lc = new LoadContext(CardInfo.class)
                .setView("card-browse");
        lc.setQueryString("select ci from wf$CardInfo ci where ci.type <> :type and ci.user.id = :userId")
                .setParameter("userId", userSessionSource.currentOrSubstitutedUserId())
                .setParameter("type", 0);
        return dataService.loadList(lc);
    }

    /**
     * Trims the collection to the maximum number of 'where in' parameters supported by the DBMS.
     */
    public Collection convertToListAndTrim(Collection collection) {
        String dbType = persistenceManager.getDbmsType();
        // Takes an array snapshot of the collection, so the result follows the collection's
        // iteration order.
        List list = Arrays.asList(collection.toArray());

        // Example: 2500 ids on mssql returns a new list of the first 1000, and the remaining 1500
        // are not queried. Other DBMS types are never trimmed.
        if (dbType.equals("mssql") && collection.size() > 1000) {
            return new ArrayList(list.subList(0, 1000));
        }
        if (dbType.equals("postgres") && collection.size() > 16383) {
            return new ArrayList(list.subList(0, 16383));
        }

        // Under the limits, or for other DBMS types, the result is the fixed-size Arrays.asList
        // view, which does not support add or remove.
        return list;
    }

    public void addCategoryAttrsGeneratedColumns(final Table<? extends Card> table) {
        // Does nothing unless the table already has a "hasAttributes" column. Any existing
        // generator for that column is replaced.
        if (table.getColumn("hasAttributes") != null) {
            table.removeGeneratedColumn("hasAttributes");
            table.addGeneratedColumn("hasAttributes", new Table.ColumnGenerator<Card>() {
                // The caption is resolved once per generator, using the anonymous class for the
                // message lookup.
                private final String SHORT_CAPTION = messages.getMessage(this.getClass(), "show");
                @Override
                public com.telsaria.cuba.gui.components.Component generateCell(Card entity) {
                    // Cards with attributes show the caption text, and all other cells are left
                    // empty.
                    if (entity.getHasAttributes()) {
                        return new Table.PlainTextCell(SHORT_CAPTION);
                    }
                    return null;
                }
            });
            // Clicking a marked cell opens a popup: a read-only, resizable 300x300 text area
            // showing one "name = value" line per attribute.
            table.setClickListener("hasAttributes", (entity, columnId) -> {
                Card item = (Card) entity;
                if (item.getHasAttributes()) {
                    ResizableTextArea label = AppBeans.get(ComponentsFactory.class).createComponent(ResizableTextArea.class);
                    label.setResizable(true);
                    label.setValue(getCategoryAttrsInfo(item));
                    label.setStyleName("abbreviated");
                    label.setWidth("300px");
                    label.setHeight("300px");
                    label.setEditable(false);
                    table.showCustomPopup(label);
                }
            });
            table.addStyleProvider((entity, property) -> {
                if ("hasAttributes".equals(property) && ((Card)entity).getHasAttributes()) {
                    return "thesis-dashed";
                }
                return null;
            });
        }
    }

    protected String getCategoryAttrsInfo(Card card) {
        StringBuilder sb = new StringBuilder("");
        // The card is replaced by the instance returned from fetchDynamicAttributes, so the text
        // comes from the fetched values rather than the table's copy.
        card = runtimePropertiesService.fetchDynamicAttributes(card);
        // A null attribute map yields an empty string. Lines follow the iteration order of the
        // map's values.
        List<CategoryAttributeValue> categoryAttributeValues = card.getDynamicAttributes() != null ?
                Lists.newArrayList(card.getDynamicAttributes().values()) : Collections.emptyList();
        for (CategoryAttributeValue categoryAttributeValue : categoryAttributeValues) {
            sb.append(categoryAttributeValue.getCategoryAttribute().getLocaleName())
                    .append(" = ")
                    .append(getAttributeValueCaption(categoryAttributeValue))
                    .append("\n");
        }
        return sb.toString();
    }

    protected String getAttributeValueCaption(CategoryAttributeValue categoryAttributeValue) {
        // Cases are checked in order: entity reference, boolean, any other value, and finally an
        // empty string when nothing is set.
        if (categoryAttributeValue.getCategoryAttribute().getIsEntity()) {
            return getEntityAttributeValueCaption(categoryAttributeValue);
        }
        if (categoryAttributeValue.getBooleanValue() != null) {
            // Booleans are shown as the localized "msgTrue" or "msgFalse" messages, not as "true"
            // or "false".
            return BooleanUtils.isTrue(categoryAttributeValue.getBooleanValue())?
                    messages.getMessage(getClass(), "msgTrue") :
                    messages.getMessage(getClass(), "msgFalse");
        }
        if (categoryAttributeValue.getValue() != null) {
            Object value = categoryAttributeValue.getValue();
            if (value instanceof Date) {
                // Dates use the date-time pattern for the user session's locale. A missing
                // FormatStrings makes checkNotNull throw a NullPointerException carrying the given
                // message.
                FormatStrings formatStrings = Datatypes.getFormatStrings(userSessionSource.getLocale());
                Preconditions.checkNotNull(formatStrings, "FormatStrings is null");
                return new SimpleDateFormat(formatStrings.getDateTimeFormat()).format(value);
            }
            return value.toString();
        }        return "";
    }

    protected String getEntityAttributeValueCaption(CategoryAttributeValue categoryAttributeValue) {
        CategoryAttribute categoryAttribute = categoryAttributeValue.getCategoryAttribute();
        Class javaClassForEntity = categoryAttribute.getJavaClassForEntity();

        // An entity attribute with no entity class shows as an empty string.
        if (javaClassForEntity == null) {
            return "";
        }

        MetaClass entityMetaClass = metadata.getClassNN(javaClassForEntity);

        LoadContext<Entity> lc = new LoadContext(entityMetaClass)
                .setView("_minimal");
        // The JPQL text is built from the meta class name and the primary-key property given by
        // ReferenceToEntitySupport. The entity is loaded with the "_minimal" view.
        String pkName = referenceToEntitySupport.getPrimaryKeyForLoadingEntity(entityMetaClass);
        lc.setQueryString(String.format("select e from %s e where e.%s = :entityId",
                entityMetaClass.getName(), pkName))
                .setParameter("entityId", categoryAttributeValue.getObjectEntityValueId());
        Entity defaultEntity = dataService.load(lc);

        // A missing entity, or a blank instance name, both give an empty string.
        return defaultEntity != null ? org.apache.commons.lang.StringUtils.defaultIfBlank(metadataTools.getInstanceName(defaultEntity), "") : "";
    }

    public void addAttachmentsColumn(final Table table) {
        // The generated cell is always empty. The column shows only through the popup actions that
        // AttachmentActionsTools adds and through its style.
        table.addGeneratedColumn("hasAttachments", entity -> null);
        AttachmentActionsTools tools = AppBeans.get(AttachmentActionsTools.class);
        tools.createPopupActions(table, "hasAttachments");
        table.addStyleProvider((entity, property) -> {
            // Rows whose card has attachments get the "has-attachments" style in this column.
            // Every row is cast to Card.
            if ("hasAttachments".equals(property) && ((Card)entity).getHasAttachments()) {
                return "has-attachments";
            }
            return null;
        });
    }

    public void addForPortalAttachmentsColumn(final Table table) {
        table.addGeneratedColumn("hasPortalAttachments", entity -> null);

        // Clicks in this column are handled by a PortalAttachmentsTableClickListener built for
        // this table.
        table.setClickListener("hasPortalAttachments", new PortalAttachmentsTableClickListener(table));

        table.addStyleProvider(new Table.StyleProvider<Card>() {
            @Nullable
            @Override
            public String getStyleName(Card entity, String property) {
                // The style here is chosen from getHasAttachments.
                if ("hasPortalAttachments".equals(property) && entity.getHasAttachments()) {
                    return "has-attachments";
                }
                return null;
            }
        });
    }

    public boolean isDocCreatorRequired(String entityName) {
        String docCreatorRequiredTypes = configuration.getConfig(ThesisConfig.class).getDocCreatorRequiredTypes();
        List<String> required = new ArrayList<>();
        // StringUtils.split merges adjacent commas but does not trim. Example: with "A,B", "B"
        // gives true, but with "A, B" only " B" matches. A blank setting always gives false.
        if (StringUtils.isNotBlank(docCreatorRequiredTypes)) {
            Collections.addAll(required, StringUtils.split(docCreatorRequiredTypes, ","));
        }
        return !required.isEmpty() && required.contains(entityName);
    }

}
