/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.export;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writes the rows of a table to an XLS workbook (Apache POI): the filter description lines first, then a header
 * row of the column captions and a row per entity; cells take the column's printable or formatter, else the
 * entity's property value.
 */
public class ExcelExporter {

    /** Which rows are exported. */
    public enum ExportMode {
        SELECTED_ROWS, ALL_ROWS
    }

    protected Messages messages = AppBeans.get(Messages.NAME);

    public void exportTable(Table table, List<Table.Column> columns, Boolean exportExpanded, ExportDisplay display,
                            List<String> filterDescription) {
        exportTable(table, columns, exportExpanded, display, filterDescription, null, ExportMode.ALL_ROWS);
    }

    @SuppressWarnings("unchecked")
    public void exportTable(Table table, List<Table.Column> columns, Boolean exportExpanded, ExportDisplay display,
                            List<String> filterDescription, String fileName, ExportMode exportMode) {
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Export");
            CellStyle boldStyle = wb.createCellStyle();
            Font boldFont = wb.createFont();
            boldFont.setBold(true);
            boldStyle.setFont(boldFont);
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy hh:mm"));

            int r = 0;
            if (filterDescription != null && !filterDescription.isEmpty()) {
                for (String line : filterDescription) {
                    Cell cell = sheet.createRow(r++).createCell(0);
                    cell.setCellValue(line);
                    if (r == 1) {
                        cell.setCellStyle(boldStyle);
                    }
                }
                r++;
            }

            Row header = sheet.createRow(r++);
            for (int c = 0; c < columns.size(); c++) {
                Table.Column column = columns.get(c);
                Cell cell = header.createCell(c);
                cell.setCellValue(column.getCaption() != null ? column.getCaption() : column.getStringId());
                cell.setCellStyle(boldStyle);
            }

            Collection<Entity> items = exportMode == ExportMode.SELECTED_ROWS
                    ? table.getSelected()
                    : (table.getDatasource() == null ? new ArrayList<>() : table.getDatasource().getItems());
            for (Entity item : items) {
                // The platform's exporter stops at the XLS row limit and warns the user; this stub
                // has no such check, so once the row index passes 65535, POI's createRow throws
                // IllegalArgumentException.
                Row row = sheet.createRow(r++);
                for (int c = 0; c < columns.size(); c++) {
                    setCellValue(row.createCell(c), cellValue(table, columns.get(c), item), dateStyle);
                }
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            String name = StringUtils.isBlank(fileName) ? defaultFileName(table) : fileName;
            display.show(new ByteArrayDataProvider(out.toByteArray()), name + ".xls", ExportFormat.XLS);
        } catch (IOException e) {
            throw new RuntimeException("Unable to export the table to XLS", e);
        }
    }

    protected String defaultFileName(Table table) {
        Frame frame = table.getFrame();
        String caption = frame == null ? null : frame.getCaption();
        return StringUtils.isBlank(caption) ? "export" : caption;
    }

    @SuppressWarnings("unchecked")
    protected Object cellValue(Table table, Table.Column column, Entity item) {
        Table.Printable printable = table.getPrintable(column);
        if (printable != null) {
            return printable.getValue(item);
        }
        Object value;
        try {
            value = column.getId() instanceof MetaPropertyPath
                    ? item.getValueEx((MetaPropertyPath) column.getId())
                    : item.getValueEx(column.getStringId());
        } catch (RuntimeException e) {
            // a generated column with no property behind it
            return null;
        }
        Formatter formatter = column.getFormatter();
        return formatter != null ? formatter.format(value) : value;
    }

    protected void setCellValue(Cell cell, Object value, CellStyle dateStyle) {
        if (value == null) {
            return;
        }
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            cell.setCellStyle(dateStyle);
        } else if (value instanceof Enum) {
            cell.setCellValue(messages.getMessage((Enum) value));
        } else if (value instanceof Instance) {
            cell.setCellValue(((Instance) value).getInstanceName());
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }
}
