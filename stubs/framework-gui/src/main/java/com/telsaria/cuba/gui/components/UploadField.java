/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.EventObject;
import java.util.function.Consumer;

/** A component the user uploads files with; uploads go to the temporary file storage. */
public interface UploadField extends Component, Component.HasCaption, Component.HasIcon, Component.BelongToFrame,
        Component.Focusable {

    String getAccept();

    void setAccept(String accept);

    void setDropZone(DropZone dropZone);

    String getDropZonePrompt();

    void setDropZonePrompt(String dropZonePrompt);

    void setUploadButtonCaption(String caption);

    void addFileUploadErrorListener(Consumer<FileUploadErrorEvent> listener);

    /** A container files can be dropped onto. */
    class DropZone {
        protected final Component target;

        public DropZone(Component target) {
            this.target = target;
        }

        public Component getTarget() {
            return target;
        }
    }

    class FileUploadErrorEvent extends EventObject {
        private final String fileName;
        private final Exception cause;

        public FileUploadErrorEvent(UploadField source, String fileName, Exception cause) {
            super(source);
            this.fileName = fileName;
            this.cause = cause;
        }

        public String getFileName() {
            return fileName;
        }

        public Exception getCause() {
            return cause;
        }
    }
}
