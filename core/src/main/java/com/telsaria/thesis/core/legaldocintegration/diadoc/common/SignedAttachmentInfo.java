package com.telsaria.thesis.core.legaldocintegration.diadoc.common;

import java.util.Date;

/**
 * An attachment received from the operator: its content, creation date, file name and display name, and the
 * signature when it was loaded.
 */
public class SignedAttachmentInfo {

    protected byte[] data;

    protected Date creationDate;

    protected String fileName;

    protected String displayName;

    protected SignatureInfo signatureInfo;

    public SignedAttachmentInfo(byte[] data, Date creationDate, String fileName, String displayName) {
        this.data = data;
        this.creationDate = creationDate;
        this.fileName = fileName;
        this.displayName = displayName;
    }

    public byte[] getData() {
        return data;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getFileName() {
        return fileName;
    }

    public SignatureInfo getSignatureInfo() {
        return signatureInfo;
    }

    public void setSignatureInfo(SignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }
}
