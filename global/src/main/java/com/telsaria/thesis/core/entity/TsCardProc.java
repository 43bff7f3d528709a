/*
 * Persistent entity that replaces the workflow CardProc under the name ts$CardProc, stored with
 * discriminator value 10 and observed by a named entity listener; it adds one flag that records
 * whether restarting is forbidden.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.workflow.core.entity.CardProc;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity(name = "ts$CardProc")
@DiscriminatorValue("10")
@Extends(CardProc.class)
@Listeners("thesis_CardProcEntityListener")
public class TsCardProc extends CardProc {

    static final long serialVersionUID = 6826953354401602536L;

    /**
     * New instances start with FALSE, though the setter can still store null.
     */
    @Column(name = "RESTART_FORBIDDEN")
    protected Boolean restartForbidden = Boolean.FALSE;

    public Boolean getRestartForbidden() {
        return restartForbidden;
    }

    public void setRestartForbidden(Boolean restartForbidden) {
        this.restartForbidden = restartForbidden;
    }

}
