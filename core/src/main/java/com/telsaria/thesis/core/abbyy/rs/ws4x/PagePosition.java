/*
 * JAXB value holder that locates a page by two string identifiers, a file id and a page id,
 * marshalled field by field as FileId then PageId. Both fields start null, and a null element is
 * left out when marshalling.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PagePosition", propOrder = {
    "fileId",
    "pageId"
})
public class PagePosition {

    @XmlElement(name = "FileId")
    protected String fileId;
    @XmlElement(name = "PageId")
    protected String pageId;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String value) {
        this.fileId = value;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String value) {
        this.pageId = value;
    }
}
