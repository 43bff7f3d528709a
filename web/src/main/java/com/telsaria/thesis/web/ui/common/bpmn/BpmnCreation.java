/*
 * Holds the data for drawing one card's process: the activity graph, the card, its state, the
 * process reloaded for visualisation, its messages pack, and a new empty repository. All fields
 * are public and are read directly by other classes.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.ThesisBpmnRepository;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

public class BpmnCreation {

    public ActivitiesGraph graph;

    public Card card;

    public TsProc proc;

    public String state;

    public String messagesPack;

    public ThesisBpmnRepository repository;

    public BpmnCreation(ActivitiesGraph graph, Card card, Proc proc)
    {
        this.graph = graph;
        // Soft deletion is switched off so a deleted process still loads. The view name decides
        // which attributes the drawing code can read.
        LoadContext<? extends Proc> ctx = new LoadContext(proc.getClass()).setId(proc.getId()).setView("process-visualization");
        ctx.setSoftDeletion(false);
        proc = AppBeans.get(DataService.class).load(ctx);

        // The reloaded process must be a TsProc, or this cast fails. The messages pack below is
        // also read from the reloaded instance.
        this.proc = (TsProc) proc;
        this.state = card.getState();

        this.card = card;

        this.messagesPack = proc.getMessagesPack();

        repository = new ThesisBpmnRepository();
    }
}
