package com.telsaria.thesis.core.legaldocintegration.diadoc.common;

import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.LockModeProtos;

import java.util.Date;

/**
 * Информация об отправлении, соответствующем исходящему документу.
 */
public class MessageInfo {
    /**
     * Идентификатор отправления.
     */
    protected String messageId;

    /**
     * Дата создания отправления.
     */
    protected Date creationDate;

    /**
     * Дата последнего обновления отправления.
     */
    protected Date lastPatchDate;

    /**
     * Идентификатор ящика отправителя.
     */
    protected String senderBoxId;

    /**
     * Идентификатор ящика получателя.
     */
    protected String recipientBoxId;

    /**
     * Режим блокировки отправления.
     */
    protected LockModeProtos.LockMode lockMode;

    /**
     * Тип сообщения.
     */
    protected DocumentProtos.MessageType messageType;

    /**
     * Флаг тестового документа.
     * false -- рабочий документ;
     * true -- тестовый документ.
     */
    protected boolean test = false;

    /**
     * Признак того, что отправление удалено.
     * false -- отправление не удалено;
     * true -- отправление удалено.
     */
    protected boolean deleted = false;

    /**
     * Признак того, что отправление является внутренним в рамках одного
     * юр. лица: участник документооборота и отправитель, и получатель
     * одновременно.
     */
    protected boolean internal = false;

    /**
     * Only the message id, sender box and lock mode are set here; recipient box, dates and message
     * type stay null until their setters run, and test, deleted and internal start as false.
     */
    public MessageInfo(String messageId, String senderBoxId, LockModeProtos.LockMode lockMode) {
        this.messageId = messageId;
        this.senderBoxId = senderBoxId;
        this.lockMode = lockMode;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Null until setCreationDate is called.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Null until setLastPatchDate is called; nothing here keeps it in order with the creation
     * date.
     */
    public Date getLastPatchDate() {
        return lastPatchDate;
    }

    public void setLastPatchDate(Date lastPatchDate) {
        this.lastPatchDate = lastPatchDate;
    }

    public String getSenderBoxId() {
        return senderBoxId;
    }

    public void setSenderBoxId(String senderBoxId) {
        this.senderBoxId = senderBoxId;
    }

    /**
     * Null until setRecipientBoxId is called; the constructor takes only the sender box.
     */
    public String getRecipientBoxId() {
        return recipientBoxId;
    }

    public void setRecipientBoxId(String recipientBoxId) {
        this.recipientBoxId = recipientBoxId;
    }

    /**
     * May be null if the lock mode passed to the constructor or setter was null.
     */
    public LockModeProtos.LockMode getLockMode() {
        return lockMode;
    }

    public void setLockMode(LockModeProtos.LockMode lockMode) {
        this.lockMode = lockMode;
    }

    /**
     * Null until setMessageType is called, because the constructor does not set it.
     */
    public DocumentProtos.MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(DocumentProtos.MessageType messageType) {
        this.messageType = messageType;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
