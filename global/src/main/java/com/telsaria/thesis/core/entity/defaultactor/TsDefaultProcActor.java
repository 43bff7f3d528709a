/*
 * Persistent subtype of the workflow default process actor that adds a strategy identifier stored
 * in the STRATEGY_ID column.
 */
package com.telsaria.thesis.core.entity.defaultactor;

import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.workflow.core.entity.DefaultProcActor;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity(name = "ts$DefaultProcActor")
@DiscriminatorValue("10")
@Extends(DefaultProcActor.class)
public class TsDefaultProcActor extends DefaultProcActor {

    @Column(name = "STRATEGY_ID")
    private String strategyId;

    public String getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(String strategyId) {
        this.strategyId = strategyId;
    }
}
