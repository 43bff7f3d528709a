/*
 * Menu action that starts a given workflow process on a document. On click it assigns the target
 * process to the document and makes sure a card-process link with roles exists. It then runs the
 * form manager chain for "START_PROCESS_ACTION". If the chain succeeds, the handler reloads and
 * commits the document and starts the process. If it fails, the handler restores the previous
 * process and process id.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.gui.base.action.FormManagerChain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartProcessAction extends AbstractAction {

    protected String processCaption;
    protected Doc doc;
    protected Window frame;
    protected Proc proc;
    protected boolean force = false;
    protected DataService dataService;
    protected TaskmanService taskmanService;
    protected UserSessionTools userSessionTools;
    protected Messages messages;
    protected WfService wfService;
    protected DataManager dataManager;
    protected CardService cardService;

    /**
     * All services are looked up from AppBeans at construction, so the action can be built outside
     * injection.
     */
    protected StartProcessAction(String id, Doc doc, String processCaption,
                                 Window frame, Proc proc) {
        super(id);
        this.doc = doc;
        this.frame = frame;
        this.proc = proc;
        this.processCaption = processCaption;
        dataService = AppBeans.get(DataService.class);
        taskmanService = AppBeans.get(TaskmanService.class);
        userSessionTools = AppBeans.get("thesis_UserSessionTools");
        messages = AppBeans.get(Messages.class);
        wfService = AppBeans.get(WfService.class);
        dataManager = AppBeans.get(DataManager.NAME);
        cardService = AppBeans.get(CardService.class);
    }

    @Override
    public void actionPerform(Component component) {

        // The old process and engine process id are kept so onFail can put them back if the chain
        // is cancelled.
        Proc oldProc = doc.getProc();
        final String jbpmProcessId = doc.getJbpmProcessId();

        doc.setProc(proc);
        doc.setJbpmProcessId(null);
        final FormManagerChain managerChain = FormManagerChain.getManagerChain(doc, "START_PROCESS_ACTION");
        managerChain.setCard(doc);

        CardProc cp = null;
        List<CardProc> procs = doc.getProcs();
        // Looks for an existing link to the target process by id; if several match, the last one
        // is kept.
        for (CardProc cardProc : procs) {
            if (cardProc.getProc().getId().equals(proc.getId())) {
                cp = cardProc;
            }
        }
        if (cp == null) {
            // With no link, the service creates one, fills its roles and its state is copied into
            // doc, so the chain sees the roles.
            Card cardWithProc = cardService.createCardProcAndFillRoles(doc, proc);
            InstanceUtils.copy(cardWithProc, doc);
        }

        // Evaluated before the chain runs, so it reflects the card's state at the moment of the
        // click.
        final boolean onResolution = WfUtils.isCardInState(doc, "Resolution");

        managerChain.setHandler(new FormManagerChain.Handler() {
            // Closes the frame first, then reloads doc with only proc and resolution. The initial
            // process variables are carried over from the instance before the reload. The reloaded
            // doc replaces the field for any later use of this action.
            public void onSuccess(String comment) {
                frame.close("commit", true);

                View view = new View(Doc.class)
                        .addProperty("proc")
                        .addProperty("resolution");
                Map<String, Object> initialProcessVariables = doc.getInitialProcessVariables();
                doc = dataManager.reload(doc, view);
                doc.setInitialProcessVariables(initialProcessVariables);

                // On the Resolution state the resolution text becomes the "startedProcess" message
                // plus the process caption.
                if (onResolution)
                    doc.setResolution(messages.getMessage(StartProcessAction.class, "startedProcess") + " " + processCaption);
                doc.setProc(proc);
                List<Entity> commitInstances = new ArrayList<>();
                commitInstances.add(doc);

                dataService.commit(new CommitContext(commitInstances));

                // The process is started only after the commit, so the engine sees the saved
                // process and resolution.
                wfService.startProcess(doc);
                managerChain.doManagerAfter();
            }

            public void onFail() {
                doc.setProc(oldProc);
                doc.setJbpmProcessId(jbpmProcessId);
            }
        });

        Map<String, Object> params = new HashMap<>();
        params.put("isFromStartProcessAction", true);

        managerChain.doManagerBefore("", params);
    }

    @Override
    public boolean isEnabled() {
        // Because of operator precedence, administrators always get an enabled action. Other users
        // need both the base enabled state and the "doc_initiator" role.
        return userSessionTools.isCurrentUserAdministrator() || super.isEnabled() &&
                userSessionTools.isCurrentUserInRole("doc_initiator");
    }

    @Override
    public String getCaption() {
        return processCaption;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
