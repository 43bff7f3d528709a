package com.telsaria.thesis.core.legaldocintegration.diadoc.common;

import java.util.Date;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds a signature as raw bytes and keeps a lazily built Base64 copy; data and dataBase64 must
 * always describe the same bytes.
 */
public class SignatureInfo {

    /**
     * Двоичные данные подписи. Заполнены, если установлен метод dataBase64.
     */
    protected byte[] data;

    /**
     * Base64 кодировка двоичных данных подписи из поля data.
     * Вычисляется по data при первом обращении и сбрасывается при setData.
     */
    protected String dataBase64;

    /**
     * Время создания подписи.
     */
    protected Date creationDate;

    /**
     * Идентификатор ящика того, кто подписал.
     */
    protected String boxId;

    public SignatureInfo(byte[] data, Date creationDate, String boxId) {
        this.data = data;
        this.creationDate = creationDate;
        this.dataBase64 = null;
        this.boxId = boxId;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The cached Base64 text is cleared so that the next getDataBase64 call encodes the new bytes
     * instead of returning stale text.
     */
    public void setData(byte[] data) {
            this.data = data;
            this.dataBase64 = null;
    }

    /**
     * Encodes only once and then reuses the cached string. Returns null when data is null.
     */
    public String getDataBase64() {
        if (data != null && dataBase64 == null) {
            dataBase64 = Base64.encodeBase64String(data);
        }
        return dataBase64;
    }

    /**
     * Both fields are set together, so a later getDataBase64 returns the given text as it is and
     * does not re-encode it.
     */
    public void setDataBase64(String dataBase64) {
        this.data = Base64.decodeBase64(dataBase64);
        this.dataBase64 = dataBase64;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }
}
