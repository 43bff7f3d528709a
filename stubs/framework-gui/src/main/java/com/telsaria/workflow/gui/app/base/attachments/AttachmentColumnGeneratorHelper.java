/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base.attachments;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.workflow.core.entity.Attachment;

/** Generated columns of attachment tables. */
public final class AttachmentColumnGeneratorHelper {

    public static final String SIZE_COLUMN = "file.size";

    private AttachmentColumnGeneratorHelper() {
    }

    /** Shows each attachment's file size in kilobytes in the table's "file.size" column. */
    @SuppressWarnings("unchecked")
    public static void addSizeGeneratedColumn(Table table) {
        table.addGeneratedColumn(SIZE_COLUMN, entity -> {
            FileDescriptor file = entity instanceof Attachment ? ((Attachment) entity).getFile() : null;
            if (file == null || file.getSize() == null) {
                return null;
            }
            return new Table.PlainTextCell(Math.max(1L, (file.getSize() + 1023) / 1024) + " KB");
        });
    }
}
