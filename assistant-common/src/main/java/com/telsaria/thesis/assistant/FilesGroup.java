/*
 * Holds one node of a tree of file groups: child groups, an optional parent link, a list of
 * FileInfo attachments, and document metadata such as kind, number, date, comment and contractor.
 * The getters for kind, number, comment and date return an empty string instead of null, so
 * callers can show them directly. The document date is rendered as text, while getDate returns the
 * raw Date. Setting the parent link and editing a child list are separate calls, and neither one
 * updates the other.
 */
package com.telsaria.thesis.assistant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilesGroup {

  private String fileGroupName;
  /**
   * Both lists start empty, so the count and first-element helpers work without null checks. This
   * holds unless a constructor or setter passes null.
   */
  private List<FilesGroup> filesGroupList = new ArrayList<>();
  private FilesGroup parentGroup;
  private String contractor;
  private List<FileInfo> fileInfoList = new ArrayList<>();
  private String docKind;
  private String docNumber;
  private Date docDate;
  private String comment;
  private String className;
  private String parentClassName;

  public FilesGroup() {}

  public FilesGroup(String name) {
    this.fileGroupName = name;
    this.parentGroup = null;
  }

  public FilesGroup(String comment, Date docDate, String docNumber, String docKind, String fileGroupName) {
    this.comment = comment;
    this.docDate = docDate;
    this.docNumber = docNumber;
    this.docKind = docKind;
    this.fileGroupName = fileGroupName;
  }

  /**
   * Stores the given lists as references, not copies, so later changes to those lists show up in
   * this group. className and parentClassName stay null.
   */
  public FilesGroup(String fileGroupName, List<FilesGroup> filesGroupList, FilesGroup parentGroup,
                    String contractor, List<FileInfo> fileInfoList, String docKind, String docNumber, Date docDate, String comment) {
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

  //region Getters and Setters
  public String getFileGroupName() {
    return fileGroupName;
  }

  public List<FilesGroup> getFilesGroupList() {
    return filesGroupList;
  }

  /**
   * An ArrayList argument picks this overload rather than the List one below it. Both overloads
   * store the same reference.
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
   * A null kind becomes an empty string. getDocNumber and getComment do the same.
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
   * SimpleDateFormat is not thread-safe, and this instance is static and shared by all groups, so
   * getDocDate uses it only while holding its lock.
   */
  private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

  /**
   * Formats with day and month padded to two digits and a four-digit year, separated by dots. A
   * null date gives an empty string.
   */
  public String getDocDate() {
    if (docDate != null)
      synchronized (dateFormat) {
        return dateFormat.format(docDate);
      }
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
  //endregion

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
   * The result equals size(), because an empty list already has size zero.
   */
  public int getFileInfoListCount() {
    if (fileInfoList.size() > 0)
      return fileInfoList.size();
    else
      return 0;
  }

  /**
   * Throws IndexOutOfBoundsException when there are no attachments.
   * getFileInfoListFirstElementName guards against that case.
   */
  public FileInfo getFileInfoListFirstElement() {
    return fileInfoList.get(0);
  }

  /**
   * Returns an empty string when the list is empty or its first entry is null.
   */
  public String getFileInfoListFirstElementName() {
    if (!fileInfoList.isEmpty() && fileInfoList.get(0) != null)
      return fileInfoList.get(0).getAttachmentName();
    else
      return "";
  }
}
