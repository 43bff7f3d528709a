/*
 * Persistent folder entity that extends ProcAppFolder with a flag, a stored select script and a
 * non-persistent empty-folder text. Its rows join to the parent folder by FOLDER_ID and are told
 * apart by the discriminator "T". The caption is not stored; it comes from looking up the folder
 * name in the main messages. copyFrom copies the base fields first, then the two persisted
 * additions.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.entity.ProcAppFolder;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Extends(value = ProcAppFolder.class)
@Entity(name = "ts$TsProcAppFolder")
@DiscriminatorValue("T")
@PrimaryKeyJoinColumn(name = "FOLDER_ID", referencedColumnName = "ID")
@Table(name = "WF_PROC_APP_FOLDER")
@EnableRestore
public class TsProcAppFolder extends ProcAppFolder {

    static final long serialVersionUID = -641405584687854315L;

    @Column(name = "OVERWRITE_BY_INIT")
    private Boolean overwriteByInit = true;

    @Lob
    @Column(name = "CARDS_SELECT_SCRIPT")
    protected String cardsSelectScript;

    @MetaProperty
    @Transient
    protected String emptyFolderText;

    public Boolean getOverwriteByInit() {
        return overwriteByInit;
    }

    public void setOverwriteByInit(Boolean overwriteByInit) {
        this.overwriteByInit = overwriteByInit;
    }

    public String getEmptyFolderText() {
        return emptyFolderText;
    }

    public void setEmptyFolderText(String emptyFolderText) {
        this.emptyFolderText = emptyFolderText;
    }

    public String getCardsSelectScript() {
        return cardsSelectScript;
    }

    public void setCardsSelectScript(String cardsSelectScript) {
        this.cardsSelectScript = cardsSelectScript;
    }

    @MetaProperty
    public String getCaption() {
        // Fetched from AppBeans on each call, and the inherited name is the key into the main
        // messages.
        Messages messages = AppBeans.get(Messages.class);
        return messages.getMainMessage(name);
    }

    @Override
    public void copyFrom(AbstractSearchFolder srcFolder) {
        super.copyFrom(srcFolder);
        // The cast throws ClassCastException for any other AbstractSearchFolder type, and by then
        // super.copyFrom has already run; emptyFolderText is not copied.
        TsProcAppFolder tsProcAppFolder = (TsProcAppFolder) srcFolder;
        setCardsSelectScript(tsProcAppFolder.getCardsSelectScript());
        setOverwriteByInit(tsProcAppFolder.getOverwriteByInit());
    }
}
