/*
 * Service facade published as ts_defaultProcActorsService that passes each call straight to
 * DefaultProcActorsTools with no logic of its own.
 */
package com.telsaria.thesis.core.app.defaultprocactors;

import com.telsaria.thesis.core.app.DefaultProcActorsService;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("ts_defaultProcActorsService")
public class DefaultProcActorsBean implements DefaultProcActorsService {

    @Inject
    protected DefaultProcActorsTools defaultProcActorsTools;

    public Map<String, String> getDefaultActorStrategiesCaptionsMap() {
        return defaultProcActorsTools.getDefaultActorStrategiesCaptionsMap();
    }

    /**
     * Returns every default actor of the process, with users filled in by strategies where
     * possible.
     */
    public List<TsDefaultProcActor> loadDefaultActors(Card card, Proc proc) {
        return defaultProcActorsTools.loadDefaultActors(card, proc);
    }

    /**
     * Unlike loadDefaultActors, returns only actors that can still be added to the card.
     */
    public List<TsDefaultProcActor> getDefaultActorsForCard(Card card, Proc proc) {
        return defaultProcActorsTools.getDefaultActorsForCard(card, proc);
    }
}
