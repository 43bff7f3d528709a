/*
 * Carries one file's identity and either its download URL and copy count, for printing, or its
 * creation and attachment details, for the inventory. Each constructor fills only its own group,
 * leaving the other group's fields null. The fields are private and only attachmentName has a
 * getter.
 */
package com.telsaria.thesis.web.ui.docprint;

import java.net.URL;
import java.util.Date;

/**
 * A file handed to the desktop assistant for printing (sent as JSON; the field names are the
 * ones the assistant reads) or listed in the print inventory.
 */
public class FileInfo {

    private String fileID;
    private String fileExtension;
    private String fileName;
    private String attachmentName;
    private URL url;
    /**
     * Starts at 1, but the print constructor overwrites it with its argument, so 1 stays only
     * after the inventory constructor, which never sets it.
     */
    private int printCopies = 1;

    private Date createTs;
    private String createdBy;
    private String attachType;
    private String fileSize;
    private String version;

    public FileInfo(String fileID, String fileExtension, String fileName, URL url, int printCopies) {
        this.fileID = fileID;
        this.fileExtension = fileExtension;
        this.fileName = fileName;
        this.url = url;
        this.printCopies = printCopies;
    }

    public FileInfo(String fileID, String fileExtension, String fileName, String attachmentName, Date createTs,
                    String createdBy, String attachType, String fileSize, String version) {
        this.fileID = fileID;
        this.fileExtension = fileExtension;
        this.fileName = fileName;
        this.attachmentName = attachmentName;
        this.createTs = createTs;
        this.createdBy = createdBy;
        this.attachType = attachType;
        this.fileSize = fileSize;
        this.version = version;
    }

    public String getAttachmentName() {
        return attachmentName;
    }
}
