/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.FileDescriptor;

import java.io.InputStream;
import java.util.EventObject;
import java.util.UUID;
import java.util.function.Consumer;

/** Uploads one file; its id in the temporary storage and its name are kept. */
public interface FileUploadField extends UploadField, Field<FileDescriptor> {

    String NAME = "upload";

    UUID getFileId();

    String getFileName();

    FileDescriptor getFileDescriptor();

    byte[] getBytes();

    InputStream getFileContent();

    void addFileUploadSucceedListener(Consumer<FileUploadSucceedEvent> listener);

    void addFileUploadStartListener(Consumer<FileUploadStartEvent> listener);

    /** Fired when an upload of a file begins. */
    class FileUploadStartEvent extends EventObject {
        private final String fileName;

        public FileUploadStartEvent(FileUploadField source, String fileName) {
            super(source);
            this.fileName = fileName;
        }

        @Override
        public FileUploadField getSource() {
            return (FileUploadField) super.getSource();
        }

        public String getFileName() {
            return fileName;
        }
    }

    class FileUploadSucceedEvent extends EventObject {
        private final String fileName;

        public FileUploadSucceedEvent(FileUploadField source, String fileName) {
            super(source);
            this.fileName = fileName;
        }

        @Override
        public FileUploadField getSource() {
            return (FileUploadField) super.getSource();
        }

        public String getFileName() {
            return fileName;
        }
    }
}
