/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.EventObject;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/** Uploads several files; each gets an id in the temporary storage. */
public interface FileMultiUploadField extends UploadField {

    String NAME = "multiUpload";

    /** The uploaded files: temporary file id to file name. */
    Map<UUID, String> getUploadsMap();

    void clearUploads();

    void addQueueUploadCompleteListener(Consumer<QueueUploadCompleteEvent> listener);

    class QueueUploadCompleteEvent extends EventObject {
        public QueueUploadCompleteEvent(FileMultiUploadField source) {
            super(source);
        }
    }
}
