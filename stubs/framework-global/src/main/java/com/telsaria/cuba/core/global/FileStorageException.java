/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** A file could not be stored, read or removed. */
@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class FileStorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Type {
        IO_EXCEPTION,
        FILE_ALREADY_EXISTS,
        FILE_NOT_FOUND,
        MORE_THAN_ONE_FILE,
        STORAGE_INACCESSIBLE
        ;

        /** The HTTP status a client tier answers a download with when the storage fails this way. */
        public int getHttpStatus() {
            switch (this) {
                case FILE_NOT_FOUND: return 404;
                case STORAGE_INACCESSIBLE: return 503;
                default: return 500;
            }
        }

        /** The failure a client tier's HTTP status stands for (the reverse of {@link #getHttpStatus()}). */
        public static Type fromHttpStatus(int status) {
            switch (status) {
                case 404: return FILE_NOT_FOUND;
                case 503: return STORAGE_INACCESSIBLE;
                default: return IO_EXCEPTION;
            }
        }
    }

    private final Type type;
    private final String fileName;

    public FileStorageException(Type type, String fileName) {
        this(type, fileName, null);
    }

    public FileStorageException(Type type, String fileName, Throwable cause) {
        super(type + ": " + fileName, cause);
        this.type = type;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }
}
