/*
 * Holds one group of files for document printing: its document details (kind, number, date,
 * comment, contractor), the files it contains, its child groups and a link to its parent group.
 * Groups form a tree only through what callers set, because no method here adds a child to
 * filesGroupList and also sets that child's parentGroup. The text getters return "" in place of
 * null, and the date comes back as formatted text. The raw Date is available separately.
 */
package com.telsaria.thesis.web.ui.docprint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilesGroup {
    private String fileGroupName;
    private List<FilesGroup> filesGroupList = new ArrayList<>();
    private FilesGroup parentGroup;
    private String contractor;
    private List<FileInfo> fileInfoList = new ArrayList<>();
    private String docKind;
    private String docNumber;
    private Date docDate;
    private java.lang.String comment;
    private String className;
    private String parentClassName;

    /**
     * Each instance has its own formatter, so formatters are not shared between groups; transient
     * keeps it out of Java serialization.
     */
    private transient SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public FilesGroup() {
    }

    public FilesGroup(String fileGroupName) {
        this.fileGroupName = fileGroupName;
        this.parentGroup = null;
    }

    /**
     * The lists keep their empty ArrayList defaults and parentGroup stays null.
     */
    public FilesGroup(String comment, Date docDate, String docNumber, String docKind, String fileGroupName) {
        this.comment = comment;
        this.docDate = docDate;
        this.docNumber = docNumber;
        this.docKind = docKind;
        this.fileGroupName = fileGroupName;
    }

    /**
     * Both lists are stored by reference, so later changes the caller makes to them show up in
     * this group; passing null leaves the list null.
     */
    public FilesGroup(String fileGroupName, List<FilesGroup> filesGroupList, FilesGroup parentGroup, String contractor, List<FileInfo> fileInfoList,
                      String docKind, String docNumber, Date docDate, String comment) {
        this.fileGroupName = fileGroupName;
        this.filesGroupList = filesGroupList;
        this.parentGroup = parentGroup;
        this.contractor = contractor;
        this.fileInfoList = fileInfoList;
        this.docKind = docKind;
        this.docNumber = docNumber;
        this.docDate = docDate;
        this.comment = comment;
    }

    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public String getFileGroupName() {
        return fileGroupName;
    }

    public List<FilesGroup> getFilesGroupList() {
        return filesGroupList;
    }

    /**
     * An ArrayList argument selects this overload over the List one at compile time; both assign
     * the field the same way.
     */
    public void setFilesGroupList(ArrayList<FilesGroup> filesGroupList) {
        this.filesGroupList = filesGroupList;
    }

    public void setFileGroupName(String fileGroupName) {
        this.fileGroupName = fileGroupName;
    }

    public void setFilesGroupList(List<FilesGroup> filesGroupList) {
        this.filesGroupList = filesGroupList;
    }

    public void setFileInfoList(List<FileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    public FilesGroup getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(FilesGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public String getContractor() {
        return contractor;
    }

    public void setContractor(String contractor) {
        this.contractor = contractor;
    }

    /**
     * Returns "" when unset so callers can print the value directly without a null check.
     */
    public String getDocKind() {
        if (docKind != null)
            return docKind;
        else
            return "";
    }

    public void setDocKind(String docKind) {
        this.docKind = docKind;
    }

    public String getDocNumber() {
        if (docNumber != null)
            return docNumber;
        else
            return "";
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    /**
     * Formats as two-digit day, two-digit month and four-digit year, separated by dots; an unset
     * date gives "".
     */
    public String getDocDate() {
        if (docDate != null)
            return dateFormat.format(docDate);
        else
            return "";
    }

    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    public String getComment() {
        if (comment != null)
            return comment;
        else
            return "";
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns the unformatted Date, for callers that need to compare or sort rather than display.
     */
    public Date getDate() {
        return docDate;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getParentClassName() {
        return parentClassName;
    }

    public void setParentClassName(String parentClassName) {
        this.parentClassName = parentClassName;
    }

    /**
     * Gives the same result as fileInfoList.size(), and the list must not be null.
     */
    public int getFileInfoListCount() {
        if (fileInfoList.size() > 0)
            return fileInfoList.size();
        else
            return 0;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so check getFileInfoListCount first.
     */
    public FileInfo getFileInfoListFirstElement() {
        return fileInfoList.get(0);
    }

    /**
     * The null test covers only a null first entry; an empty list still throws
     * IndexOutOfBoundsException from get(0).
     */
    public String getFileInfoListFirstElementName() {
        if (fileInfoList.get(0) != null)
            return fileInfoList.get(0).getAttachmentName();
        else
            return "";
    }

}
