/*
 * Exports a table to Excel, putting a description of the filter that produced the rows at the head
 * of the export. When a filter is given, a listener on the table's datasource rebuilds the
 * description on every refresh. It first adds an entry marked with a name prefix, taken from the
 * filter name or else the window caption, then one line per visible condition with caption,
 * operation and formatted value. Performing the action tidies that list so that its first entry
 * serves as a heading and removes the marker. It then passes the list and the visible columns to
 * the exporter.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.FormatStrings;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.filter.Op;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ExcelAction;
import com.telsaria.cuba.gui.components.filter.Param;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.export.ExcelExporter;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.web.gui.components.WebFilter;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.gui.components.ThesisFilter;
import com.telsaria.thesis.web.gui.components.filter.ThesisWebFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

public class ThesisExcelAction extends ExcelAction {
    /**
     * Localized caption of a condition that is always left out of the description.
     */
    protected static final String PROCESS_FOLDER_CONDITION = "PROC_FOLDER";
    /**
     * Marker put in front of the name entry so that actionPerform can tell it apart from condition
     * lines. It is removed before export.
     */
    protected static final String FILTER_NAME = "[filterName]";
    /**
     * Removed from formatted date values so that a value at midnight reads as a date only.
     */
    protected static final String ZERO_TIME = " 00:00";

    /**
     * Lines handed to the exporter. The list is null when the last refresh ran without a query
     * filter, and stays null until the first refresh if no filter was given.
     */
    protected List<String> filterDescription;
    /**
     * Set only when a filter is passed, because it exists just to carry the refresh listener.
     */
    protected CollectionDatasource<Entity<UUID>, UUID> tableDs;
    protected WebFilter filter;

    /**
     * Scratch state for the refresh listener, overwritten for each condition.
     */
    protected StringBuilder builder;
    protected String value;

    /**
     * For these operators the operation caption is followed by ": " and the value instead of a
     * space. Example: caption "Status", operation "in", values A and B give "Status in: A,B",
     * while another operator gives e.g. "Amount = 5".
     */
    protected List<Op> operatorInclusionConsts = Arrays.asList(Op.IN, Op.NOT_IN,
            Op.CONTAINS, Op.DOES_NOT_CONTAIN);

    public ThesisExcelAction(Table table) {
        this(table, AppBeans.get(ExportDisplay.class), null);
    }

    public ThesisExcelAction(Table table, WebFilter filter) {
        this(table, AppBeans.get(ExportDisplay.class), filter);
    }

    /**
     * The refresh listener is registered only when a filter is passed, and it casts that filter to
     * ThesisFilter.
     */
    public ThesisExcelAction(Table table, ExportDisplay display, WebFilter filter) {
        super(table, display);
        this.caption = messages.getMainMessage("actions.Excel");
        this.filter = filter;
        if (filter != null) {
            tableDs = table.getDatasource();
            tableDs.addCollectionChangeListener(e -> {
                // Only refreshes rebuild the description; other collection changes leave the
                // previous list in place.
                if (CollectionDatasource.Operation.REFRESH.equals(e.getOperation())) {
                    if (tableDs.getQueryFilter() != null) {
                        filterDescription = new LinkedList<>();
                        String filterName = ((ThesisFilter)filter).getFilterName();
                        // The filter name is preferred. A blank, generic or ad-hoc name falls back
                        // to the caption of the window holding the filter. If that is unsuitable
                        // too, no name entry is added and the list starts with a condition line.
                        if (isDescriptionCorrect(filterName)) {
                            filterDescription.add(FILTER_NAME + filterName);
                        } else {
                            // A filter outside any window gives an empty description, which
                            // isDescriptionCorrect rejects.
                            Window window = ComponentsHelper.getWindow(filter.getFrame());
                            String description = window == null ? "" : window.getCaption();
                            if (isDescriptionCorrect(description)) {
                                filterDescription.add(FILTER_NAME + description);
                            }
                        }

                        List<AbstractCondition> conditions = ((ThesisFilter)filter).getConditions();

                        if (conditions != null) {
                            for (AbstractCondition condition : conditions) {
                                // Hidden conditions are skipped as well. A condition with no
                                // parameter or a null value still gets a line with just its
                                // caption and operation.
                                if (!PROCESS_FOLDER_CONDITION.equals(condition.getLocCaption())
                                        && !condition.getHidden()) {                    //ignore PROC_FOLDER condition
                                    Op operator = condition.getOperator();
                                    builder = new StringBuilder();
                                    builder.append(condition.getLocCaption()).append(" ");
                                    builder.append(condition.getOperationCaption());
                                    if (!operatorInclusionConsts.contains(operator)) {
                                        builder.append(" ");
                                    }

                                    Param param = condition.getParam();                                    //get parameter
                                    if (param != null) {
                                        Object obj = param.getValue();

                                        // A null result means the parameter has no value, so no
                                        // value text or ": " is appended.
                                        value = formatValue(param);

                                        if (value != null) {
                                            // For a single date, or a list whose first element is
                                            // a date, every " 00:00" is removed, so a value like
                                            // "<date> 00:00" keeps only its date part.
                                            if (obj instanceof Date && value.contains(ZERO_TIME)) {
                                                value = value.replace(ZERO_TIME, "");
                                            } else if (obj instanceof List && !((List) obj).isEmpty() && ((List) obj).get(0) instanceof Date) {
                                                value = value.replace(ZERO_TIME, "");
                                            }
                                            if (operatorInclusionConsts.contains(operator)) {
                                                builder.append(": ");
                                            }
                                            builder.append(value);
                                        }
                                    }
                                    // Each condition adds exactly one line, in the order the
                                    // filter returns its conditions.
                                    filterDescription.add(builder.toString());
                                }
                            }
                        }
                    } else {
                        filterDescription = null;
                    }
                }

            });
        }
    }

    /**
     * Rejects null, the empty string, and the localized texts for the generic filter entity and
     * the ad-hoc filter, so only a meaningful name can serve as a heading. The messages are looked
     * up in the session locale on every call.
     */
    private boolean isDescriptionCorrect(String description) {
        Messages messages = AppBeans.get(Messages.NAME);
        UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.NAME);
        String filterEntity = messages.getMessage("com.telsaria.cuba.security.entity", "FilterEntity",
                userSessionSource.getLocale());
        String newFilter = messages.getMessage("com.telsaria.cuba.gui.components.filter", "Filter.adHocFilter",
                userSessionSource.getLocale());

        if (description == null) return false;
        if ("".equals(description)) return false;
        if (filterEntity.equals(description)) return false;
        if (newFilter.equals(description)) return false;
        return true;
    }

    @Override
    public void actionPerform(Component component) {
        if (CollectionUtils.isNotEmpty(filterDescription)) {
            String firstString = filterDescription.get(0);

            // Drops leading entries that are not acceptable headings, such as a line equal to the
            // localized ad-hoc filter text.
            while (!filterDescription.isEmpty() && !isDescriptionCorrect(firstString)) {
                filterDescription.remove(0);
                if (!filterDescription.isEmpty()) {
                    firstString = filterDescription.get(0);
                }
            }

            firstString = filterDescription.get(0);
            // If the first entry is the marked name entry, only the marker is stripped. Otherwise
            // the current filter name is inserted in front unless the list already contains it.
            // Failing that, a single-space line is inserted as an empty heading, but only once.
            if (firstString.contains(FILTER_NAME)) {
                filterDescription.set(0, firstString.replace(FILTER_NAME, ""));
            } else {
                String filterName = ((ThesisWebFilter)filter).getFilterName();
                if (isDescriptionCorrect(filterName)) {
                    if (!filterDescription.contains(filterName)) {
                        filterDescription.add(0, filterName);
                    }
                } else {
                    if (!filterDescription.get(0).equals(" ")) {
                        filterDescription.add(0, " ");
                    }
                }
            }
        } else if (filterDescription == null) {
            // No filter was given, or the last refresh had no query filter: the export gets an
            // empty description list.
            filterDescription = new ArrayList<>();
        }

        export();
    }

    protected void export() {
        ExcelExporter exporter = new ExcelExporter();
        // Only columns that are not collapsed are exported, together with the prepared description
        // lines.
        exporter.exportTable(getTarget(), getTarget().getNotCollapsedColumns(), false, display, filterDescription);
    }

    /**
     * Builds "caption : description" from the table's frame, or just the caption when the frame
     * has no description. Returns null when the table has no frame.
     */
    public String getFileName() {
        if (getTarget().getFrame() != null) {
            Component.HasCaption frame = getTarget().getFrame();
            String caption = frame.getCaption();
            String description = frame.getDescription() != null ? " : " + frame.getDescription() : "";
            return !description.equals("") ? caption + description : caption;
        }
        return null;
    }

    public Table getTarget() {
        return (Table) listComponent;
    }

    /**
     * Formats one element of a parameter value according to the parameter type. Collection values
     * reach here element by element through formatValue.
     */
    private String formatSingleValue(Param p, Object v) {
        switch (p.getType()) {
            // An entity that is an Instance is shown by its instance name; other values use
            // toString, and null gives an empty string.
            case ENTITY:
                if (v instanceof Instance)
                    return ((Instance) v).getInstanceName();
                else
                    return v != null ? v.toString() : "";
            case RUNTIME_ENUM:
                // Boolean values use the localized true and false messages rather than Java's
                // text.
                if (Boolean.class.isAssignableFrom(p.getJavaClass())) {
                    boolean b = (boolean) v;
                    if (b)
                        return messages.getMessage("com.telsaria.thesis.gui.app", "Boolean.true");
                    else
                        return messages.getMessage("com.telsaria.thesis.gui.app", "Boolean.false");
                } else {
                    return (String) v;
                }
            case ENUM:
                // Enum values are shown through their localized enum messages.
                return messages.getMessage(((Enum) v));
            case DATATYPE:
            case UNARY:
                if (Boolean.class.isAssignableFrom(p.getJavaClass())) {
                    boolean b = (boolean) v;
                    if (b)
                        return messages.getMessage("com.telsaria.thesis.gui.app", "Boolean.true");
                    else
                        return messages.getMessage("com.telsaria.thesis.gui.app", "Boolean.false");
                } else if (Date.class.isAssignableFrom(p.getJavaClass())) {
                    Locale locale = AppBeans.get(UserSessionSource.class).getLocale();
                    FormatStrings formatStrings = Datatypes.getFormatStrings(locale);
                    if (formatStrings == null) {
                        throw new IllegalStateException(String.format("Could not found formatStrings for locale %s", locale));
                    }
                    SimpleDateFormat df;
                    // java.sql.Date parameters use the locale's date-only pattern; other dates use
                    // the date-time pattern. A locale without format strings throws
                    // IllegalStateException.
                    if (p.getJavaClass().equals(java.sql.Date.class)) {
                        df = new SimpleDateFormat(formatStrings.getDateFormat());
                    } else {
                        df = new SimpleDateFormat(formatStrings.getDateTimeFormat());
                    }
                    return df.format(v);
                } else if (MultiLanguageString.class.isAssignableFrom(p.getJavaClass())) {
                    return v != null ? v.toString() : "";
                } else {
                    // Any other class must have a registered datatype, which formats the value;
                    // otherwise the call throws UnsupportedOperationException.
                    Datatype datatype = Datatypes.get(p.getJavaClass());
                    if (datatype != null) {
                        return datatype.format(v);
                    } else {
                        throw new UnsupportedOperationException("Unsupported parameter class: " + p.getJavaClass());
                    }
                }
            default:
                throw new IllegalStateException("Param type unknown");
        }
    }

    /**
     * Collections are joined with commas and no spaces, with each element formatted on its own;
     * values A and B give "A,B". A null value gives null, which the listener treats as having no
     * value.
     */
    private String formatValue(Param p) {
        Object v = p.getValue();
        if (v == null)
            return null;
        else if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Iterator iterator = ((Collection) v).iterator(); iterator.hasNext();) {
                Object o = iterator.next();
                sb.append(formatSingleValue(p, o));
                if (iterator.hasNext())
                    sb.append(",");
            }
            return sb.toString();
        } else {
            return formatSingleValue(p, v);
        }
    }

    @Override
    public String getCaption() {
        return caption;
    }

    /**
     * The tooltip stays the main Excel message even when the caption has been changed.
     */
    @Override
    public String getDescription() {
        return messages.getMainMessage("actions.Excel");
    }
}
