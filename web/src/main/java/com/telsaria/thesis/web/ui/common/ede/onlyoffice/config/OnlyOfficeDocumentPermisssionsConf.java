/*
 * Holds eight editor rights as Boolean objects rather than primitives, so each right has three
 * states: true, false, or null when never set. A new instance starts with all eight null, and each
 * setter stores its argument as given, null included.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * What the user may do with the document in the editor; unset rights are left out of the editor configuration.
 */
public class OnlyOfficeDocumentPermisssionsConf {
    protected Boolean comment;
    protected Boolean download;
    protected Boolean edit;
    protected Boolean fillForms;
    protected Boolean modifyFilter;
    protected Boolean modifyContentControl;
    protected Boolean review;
    protected Boolean print;

    public OnlyOfficeDocumentPermisssionsConf() {
    }

    /**
     * Returns the wrapper, which may be null; unboxing it straight into a boolean throws
     * NullPointerException.
     */
    public Boolean getComment() {
        return comment;
    }

    public void setComment(Boolean comment) {
        this.comment = comment;
    }

    public Boolean getDownload() {
        return download;
    }

    public void setDownload(Boolean download) {
        this.download = download;
    }

    /**
     * Like the other getters, yields null when setEdit was never called, so a check should use
     * Boolean.TRUE.equals rather than a plain if.
     */
    public Boolean getEdit() {
        return edit;
    }

    public void setEdit(Boolean edit) {
        this.edit = edit;
    }

    public Boolean getFillForms() {
        return fillForms;
    }

    public void setFillForms(Boolean fillForms) {
        this.fillForms = fillForms;
    }

    public Boolean getModifyFilter() {
        return modifyFilter;
    }

    public void setModifyFilter(Boolean modifyFilter) {
        this.modifyFilter = modifyFilter;
    }

    public Boolean getModifyContentControl() {
        return modifyContentControl;
    }

    public void setModifyContentControl(Boolean modifyContentControl) {
        this.modifyContentControl = modifyContentControl;
    }

    public Boolean getReview() {
        return review;
    }

    public void setReview(Boolean review) {
        this.review = review;
    }

    public Boolean getPrint() {
        return print;
    }

    public void setPrint(Boolean print) {
        this.print = print;
    }
}
