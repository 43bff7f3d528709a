/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.export.ExcelExporter;
import com.telsaria.cuba.gui.export.ExportDisplay;

/** Exports the rows of a table, its shown columns, to an XLS file handed to the {@link ExportDisplay}. */
public class ExcelAction extends BaseAction {

    public static final String ACTION_ID = "excel";

    protected ListComponent listComponent;
    protected ExportDisplay display;
    protected Messages messages;

    public ExcelAction(ListComponent target, ExportDisplay display) {
        super(ACTION_ID);
        this.listComponent = target;
        this.display = display;
        this.messages = AppBeans.get(Messages.NAME);
        this.caption = messages.getMainMessage("actions.Excel");
        this.icon = "icons/excel.png";
    }

    @Override
    public void actionPerform(Component component) {
        Table table = (Table) listComponent;
        new ExcelExporter().exportTable(table, table.getNotCollapsedColumns(), false, display, null);
    }
}
