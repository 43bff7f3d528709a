/*
 * Holds one file's metadata as plain get and set pairs: identifier, extension, name, path,
 * attachment name, URL and copy count. Two transient fields, the local File and the owning
 * FilesGroup, are left out of Java serialization. No setter checks or converts its value.
 */
package com.telsaria.thesis.assistant;

import java.io.File;
import java.net.URL;

/**
 * A file the web client hands over for printing or downloading (part of a FilesGroup tree or a
 * list of stickers, sent as JSON). The local file and the owning group are set on this side.
 */
public class FileInfo {

    private String fileID;
    private String fileExtension;
    private String fileName;
    private String filePath;
    private String attachmentName;
    private URL url;
    /**
     * Starts at one copy, and the setter accepts any int unchecked, including zero or negative
     * values.
     */
    private int printCopies = 1;

    private transient File file;
    private transient FilesGroup filesGroup;

    /**
     * Every field except printCopies starts null, so callers fill the object through the setters.
     */
    public FileInfo() {
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int getPrintCopies() {
        return printCopies;
    }

    public void setPrintCopies(int printCopies) {
        this.printCopies = printCopies;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public FilesGroup getFilesGroup() {
        return filesGroup;
    }

    public void setFilesGroup(FilesGroup filesGroup) {
        this.filesGroup = filesGroup;
    }

    @Override
    public String toString() {
        // Returns fileName unchanged, so an object whose name was never set gives null here.
        return fileName;
    }
}
