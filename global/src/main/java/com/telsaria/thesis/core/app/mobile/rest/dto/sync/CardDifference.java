/*
 * Serializable record of what differs for one card: names of changed properties, ids of added and
 * removed attachments, and ids of new comments, all held as strings. Every list starts as an empty
 * mutable list, so callers can add to a getter's result without a null check. A setter replaces
 * the list outright and will accept null.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.sync;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class CardDifference implements Serializable {
    protected List<String> changedProperties = Lists.newArrayList();
    protected List<String> addedAttachmentIds = Lists.newArrayList();
    protected List<String> removedAttachmentIds = Lists.newArrayList();
    protected List<String> newCommentIds = Lists.newArrayList();

    public List<String> getChangedProperties() {
        return changedProperties;
    }

    public CardDifference setChangedProperties(List<String> changedProperties) {
        this.changedProperties = changedProperties;
        return this;
    }

    public List<String> getAddedAttachmentIds() {
        return addedAttachmentIds;
    }

    public CardDifference setAddedAttachmentIds(List<String> addedAttachmentIds) {
        this.addedAttachmentIds = addedAttachmentIds;
        return this;
    }

    public List<String> getRemovedAttachmentIds() {
        return removedAttachmentIds;
    }

    public CardDifference setRemovedAttachmentIds(List<String> removedAttachmentIds) {
        this.removedAttachmentIds = removedAttachmentIds;
        return this;
    }

    public List<String> getNewCommentIds() {
        return newCommentIds;
    }

    /**
     * Returns void, unlike the three other setters, so it can only end a chain of calls.
     */
    public void setNewCommentIds(List<String> newCommentIds) {
        this.newCommentIds = newCommentIds;
    }

    /**
     * Prints all four lists through their own toString, for logging; a list set to null appears as
     * null.
     */
    @Override
    public String toString() {
        return "CardDifference{" +
                "changedProperties=" + changedProperties +
                ", addedAttachmentIds=" + addedAttachmentIds +
                ", removedAttachmentIds=" + removedAttachmentIds +
                ", newCommentIds=" + newCommentIds +
                '}';
    }
}
