/*
 * Sets up the task-management module: it deploys the "taskman" workflow process, builds a tree of
 * saved task search folders, runs a default SQL script, switches on full-text search and migrates
 * to the last process version, each step reached through the TaskmanDeployerMBean operations.
 * createCompactSearchFolders opens an authentication scope and one transaction, builds three
 * top-level folders, then six child folders under two of them, storing each one and committing at
 * the end. Each folder's filter XML is assembled on the fly, with process role ids looked up by
 * code through the same persistence layer. initDefault chains all steps behind a password check.
 * Separately, injecting the workflow engine registers a listener that stamps the actual finish
 * time on finished tasks.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.fts.global.FtsConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.jmx.WfEngineMBean;

import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

/**
 * Registered under the name held in TaskmanDeployerMBean.NAME, so other code can look the bean up
 * by that constant.
 */
@Component(TaskmanDeployerMBean.NAME)
public class TaskmanDeployer extends AbstractDeployer
        implements TaskmanDeployerMBean {

    /**
     * Called by the container with the workflow engine bean; the engine is used only to attach one
     * finish listener, so each injection adds one listener and no reference to the engine is kept.
     */
    @Inject
    public void setWfEngineAPI(WfEngineAPI wfEngine) {
        // The anonymous listener reads timeSource from the enclosing deployer each time it fires,
        // so the timestamp is taken at the finish event, not at registration.
        WfEngineAPI.TaskFinishedListener listener = new WfEngineAPI.TaskFinishedListener() {
            @Override
            public void onTaskFinished(Card task) {
                // Other card types pass through untouched; only Task instances get their actual
                // finish time when the engine reports them finished.
                if (task instanceof Task) {
                    ((Task)task).setFinishDateTimeFact(timeSource.currentTimestamp());
                }
            }
        };
        wfEngine.addListener(listener);
    }

    @Override
    public String deployProcess() {
        // Resolves the engine bean by name at call time rather than by injection, and returns
        // whatever status string its deployProcess gives for the "taskman" process.
        WfEngineMBean wfe = AppBeans.get("workflow_WfEngineMBean");
        return wfe.deployProcess("taskman");
    }

    @Override
    public String createCompactSearchFolders() {
        try {
            // The authentication scope wraps the transaction so that authentication.end() runs
            // last, after tx.end(), even when building or storing a folder throws.
            authentication.begin();
            // One transaction covers every folder; the XML builder calls below query process roles
            // through persistence.getEntityManager() and are evaluated as arguments inside it.
            Transaction tx = persistence.createTransaction();
            try {
                // The root folder is built first because its Folder object is passed as the parent
                // of the next two; meFolder and receiveFolder play the same part for the children
                // below.
                Folder tasksFolder = createOrUpdateSearchFolder("SearchFolder_task.searchtasks",
                        "[tm$Task.browse].genericFilter",
                        getAllMyTasksFolderXml(),
                        "tm$Task", 1, null);

                // Siblings under one parent take 1, 2, 3 in the numeric argument: 1 for this
                // folder and 2 for the received folder under the same root.
                Folder meFolder = createOrUpdateSearchFolder("SearchFolder_task.putByMe",
                        "[tm$Task.browse].genericFilter",
                        getAllPutByMeFolderXML(),
                        "tm$Task", 1, tasksFolder);

                Folder receiveFolder = createOrUpdateSearchFolder("SearchFolder_task.received",
                        "[tm$Task.browse].genericFilter",
                        getAllReceiveFolderXML(),
                        "tm$Task", 2, tasksFolder);

                // The three parents are stored before any child folder is created and stored.
                storeEntity(tasksFolder);
                storeEntity(meFolder);
                storeEntity(receiveFolder);


                    // Search folders for the "Put by me" folder

                storeEntity(createOrUpdateSearchFolder("SearchFolder_task.meActive",
                        "[tm$Task.browse].genericFilter",
                        getMeActiveTasksFolderXml(),
                        "tm$Task", 1, meFolder));

                storeEntity(createOrUpdateSearchFolder("SearchFolder_task.meFinished",
                        "[tm$Task.browse].genericFilter",
                        getMeFinishedTasksFolderXml(),
                        "tm$Task", 2, meFolder));

                storeEntity(createOrUpdateSearchFolder("SearchFolder_task.mePostdate",
                        "[tm$Task.browse].genericFilter",
                        getMePostdateTasksFolderXml(),
                        "tm$Task", 3, meFolder));

                    // Search folders for the "Received" folder

                storeEntity(createOrUpdateSearchFolder("SearchFolder_task.receiveActive",
                        "[tm$Task.browse].genericFilter",
                        getReceiveActiveTasksFolderXml(),
                        "tm$Task", 1, receiveFolder));

                storeEntity(createOrUpdateSearchFolder("SearchFolder_task.receiveFinished",
                        "[tm$Task.browse].genericFilter",
                        getReceiveFinishedTasksFolderXml(),
                        "tm$Task", 2, receiveFolder));

                storeEntity(createOrUpdateSearchFolder("SearchFolder_task.receivePostdate",
                        "[tm$Task.browse].genericFilter",
                        getReceivePostdateTasksFolderXml(),
                        "tm$Task", 3, receiveFolder));


                // Commit is reached only if every folder was built and stored; on an exception the
                // commit is skipped and the finally block still ends the transaction.
                tx.commit();
            } finally {
                tx.end();
            }
        } finally {
            authentication.end();
        }

        // The message is fixed; failures surface as exceptions rather than as a different return
        // value.
        return "Search folders successfully created";
    }

    /**
     * Root filter: one hidden custom condition joins t.roles as cr and keeps tasks where the
     * current session user holds any role; the param value true switches the unary condition on.
     */
    protected String getAllMyTasksFolderXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId \n" +
                "      <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>";
    }


    /**
     * Adds a role condition: the placeholder :component$genericFilter.taskRole84627 in the
     * condition body is bound by the param element of the same name, whose text is the id of the
     * role with code 10-Initiator; a null id would be concatenated as the text null.
     */
    protected String getAllPutByMeFolderXML() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId \n" +
                "      <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "    </c>\n" +
                "    <c name=\"taskRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://filter.taskRole\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.procRole.id = :component$genericFilter.taskRole84627 \n" +
                "      <param name=\"component$genericFilter.taskRole84627\">" + getProcRoleIdByCode("10-Initiator") + "</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>";
    }

    /**
     * Executor version of the root filter plus a state check; not in (',DelayedStart,', ',New,')
     * drops only tasks whose whole state equals one of those two comma-wrapped values, and the
     * null check excludes tasks with no state at all.
     */
    protected String getAllReceiveFolderXML() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId \n" +
                "      <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "    </c>\n" +
                "    <c name=\"taskRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://filter.taskRole\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.procRole.id = :component$genericFilter.taskRole40866 \n" +
                "      <param name=\"component$genericFilter.taskRole40866\">" + getProcRoleIdByCode("20-Executor") +"</param>\n" +
                "    </c>\n" +
                "    <c name=\"taskInWork\" caption=\"msg://taskInWork\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\">t.state not in (',DelayedStart,', ',New,') and t.state is not null \n" +
                "      <param name=\"component$genericFilter.taskInWork90985\">true</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>";
    }

    /**
     * Looks up the message for the given key through the Messages bean, passing the runtime class
     * of this deployer.
     */
    private String getFolderCaption(String folder) {
        return AppBeans.get(Messages.class).getMessage(getClass(), folder);
    }


    /**
     * Initiator tasks in progress: each like pattern finds a token anywhere in the comma-wrapped
     * state, e.g. ',Assigned,' and ',Assigned,InWork,' both match '%,Assigned,%', while
     * ',Finished,' matches none of the three patterns.
     */
    protected String getMeActiveTasksFolderXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "   <filter>\n" +
                "       <and>\n" +
                "           <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId\n" +
                "               <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "           </c>\n" +
                "           <c name=\"taskRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://filter.taskRole\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.procRole.id = :component$genericFilter.taskRole14631\n" +
                "               <param name=\"component$genericFilter.taskRole14631\">" + getProcRoleIdByCode("10-Initiator") + "</param>\n" +
                "           </c>\n" +
                "           <c name=\"taskInWork\" caption=\"msg://taskInWork\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\">(t.state like '%,InWork,%' or t.state like '%,Assigned,%' or t.state like '%,NotCompleted,%')\n" +
                "               <param name=\"component$genericFilter.taskInWork90981\">true</param>\n" +
                "           </c>\n" +
                "       </and>\n" +
                "   </filter>\n";
    }

    /**
     * Initiator tasks whose state holds Finished or FinishedByInitiator; because of the
     * surrounding commas, '%,Finished,%' does not match ',FinishedByInitiator,', so both patterns
     * are needed.
     */
    protected String getMeFinishedTasksFolderXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "   <filter>\n" +
                "       <and>\n" +
                "       <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId\n" +
                "           <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "       </c>\n" +
                "       <c name=\"taskRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://filter.taskRole\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.procRole.id = :component$genericFilter.taskRole14631\n" +
                "           <param name=\"component$genericFilter.taskRole14631\">" + getProcRoleIdByCode("10-Initiator") + "</param>\n" +
                "       </c>\n" +
                "       <c name=\"taskState\" caption=\"msg://Task.state\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\">(t.state like '%,Finished,%' or t.state like '%,FinishedByInitiator,%')\n" +
                "           <param name=\"component$genericFilter.taskState23452\">true</param>\n" +
                "       </c>\n" +
                "       </and>\n" +
                "   </filter>";
    }

    /**
     * Overdue initiator tasks: state contains none of Finished, Canceled or FinishedByInitiator,
     * and the planned finish lies between now minus 1,000,000 minutes (about 694 days) and now, so
     * a planned finish still in the future is left out.
     */
    protected String getMePostdateTasksFolderXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "   <filter>\n" +
                "       <and>\n" +
                "       <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId\n" +
                "           <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "       </c>\n" +
                "       <c name=\"taskRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://filter.taskRole\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.procRole.id = :component$genericFilter.taskRole14631\n" +
                "           <param name=\"component$genericFilter.taskRole14631\">" + getProcRoleIdByCode("10-Initiator") + "</param>\n" +
                "       </c>\n" +
                "       <c name=\"taskInWork\" caption=\"msg://taskInWork\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\">not (t.state like '%,Finished,%') and not (t.state like '%,Canceled,%') and not (t.state like '%,FinishedByInitiator,%')\n" +
                "           <param name=\"component$genericFilter.taskInWork90981\">true</param>\n" +
                "       </c>\n" +
                "       <c name=\"taskOverdued\" caption=\"msg://taskOverdued\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\">@between(t.finishDateTimePlan,now-1000000,now,minute)\n" +
                "           <param name=\"component$genericFilter.taskOverdued23452\">true</param>\n" +
                "       </c>\n" +
                "       </and>\n" +
                "   </filter>\n";
    }


    /**
     * Executor tasks in work or assigned; unlike the initiator's active filter it omits
     * NotCompleted and also requires t.jbpmProcessId to be set.
     */
    protected String getReceiveActiveTasksFolderXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "   <filter>\n" +
                "       <and>\n" +
                "           <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId\n" +
                "               <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "           </c>\n" +
                "           <c name=\"taskRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://filter.taskRole\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.procRole.id = :component$genericFilter.taskRole14631\n" +
                "               <param name=\"component$genericFilter.taskRole14631\">" + getProcRoleIdByCode("20-Executor") + "</param>\n" +
                "           </c>\n" +
                "           <c name=\"taskInWork\" caption=\"msg://taskInWork\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\">(t.state like '%,InWork,%' or t.state like '%,Assigned,%') and t.jbpmProcessId is not null \n" +
                "               <param name=\"component$genericFilter.taskInWork90981\">true</param>\n" +
                "           </c>\n" +
                "       </and>\n" +
                "   </filter>\n";
    }

    /**
     * Executor counterpart of the finished filter, reusing the taskRole40866 placeholder and param
     * name of the received root filter.
     */
    protected String getReceiveFinishedTasksFolderXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId \n" +
                "      <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "    </c>\n" +
                "    <c name=\"taskRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://filter.taskRole\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.procRole.id = :component$genericFilter.taskRole40866 \n" +
                "      <param name=\"component$genericFilter.taskRole40866\">" + getProcRoleIdByCode("20-Executor") + "</param>\n" +
                "    </c>\n" +
                "    <c name=\"taskState\" caption=\"msg://Task.state\" hidden=\"true\" type=\"CUSTOM\" unary=\"true\" entityAlias=\"t\">(t.state like '%,Finished,%' or t.state like '%,FinishedByInitiator,%')\n" +
                "      <param name=\"component$genericFilter.taskState23452\">true</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>";
    }

    /**
     * Overdue executor tasks with the same time window as the initiator version, but states
     * containing New are excluded as well.
     */
    protected String getReceivePostdateTasksFolderXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"taskWithMe\" caption=\"msg://taskWithMe\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.user.id = :session$userId \n" +
                "      <param name=\"component$genericFilter.taskWithMe43096\">true</param>\n" +
                "    </c>\n" +
                "    <c name=\"taskRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://filter.taskRole\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\" join=\"join t.roles cr\">cr.procRole.id = :component$genericFilter.taskRole40866 \n" +
                "      <param name=\"component$genericFilter.taskRole40866\">" + getProcRoleIdByCode("20-Executor") +"</param>\n" +
                "    </c>\n" +
                "    <c name=\"taskInWork\" caption=\"msg://taskInWork\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\">not (t.state like '%,Finished,%') and not (t.state like '%,Canceled,%') and not (t.state like '%,New,%') and not (t.state like '%,FinishedByInitiator,%')\n" +
                "      <param name=\"component$genericFilter.taskInWork90981\">true</param>\n" +
                "    </c>\n" +
                "    <c name=\"taskOverdued\" caption=\"msg://taskOverdued\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" entityAlias=\"t\">@between(t.finishDateTimePlan,now-1000000,now,minute) \n" +
                "      <param name=\"component$genericFilter.taskOverdued23452\">true</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>";
    }

    /**
     * Looks up a process role id by its code through a typed query bound to :param; it uses the
     * current entity manager, and its callers run inside the transaction opened in
     * createCompactSearchFolders.
     */
    private UUID getProcRoleIdByCode(String code) {
        TypedQuery<UUID> query = persistence.getEntityManager().createQuery("select pr.id " +
                "from wf$ProcRole pr " +
                "   where pr.code = :param", UUID.class).setParameter("param", code);
        return query.getFirstResult();
    }

    /**
     * Turns on the full-text search setting inside its own authentication scope; the setter runs
     * only when the flag is off, and the same message is returned in both cases.
     */
    private String setFtsEnabled(){
        try{
            authentication.begin();
            FtsConfig ftsConfig = AppBeans.get(Configuration.class).getConfig(FtsConfig.class);
            if (!ftsConfig.getEnabled()) ftsConfig.setEnabled(true);
            return "Fts enabled";
        } finally {
            authentication.end();
        }
    }

    @Override
    public String initDefault(String password){
        // A null password, or one whose lowercase hex MD5 digest differs from initDefaultPassword,
        // stops here before any step runs.
        if (password == null || !initDefaultPassword.equals(DigestUtils.md5Hex(password))) return  "Error password";
        // The steps run in this order and their return strings are ignored; if a later step
        // throws, the folders already committed by createCompactSearchFolders are not undone here.
        deployProcess();
        createCompactSearchFolders();

        // The script runs after the process is deployed and the search folders are committed.
        executeSqlScript(getInitDbFile("01-10-initDefaultTaskman.sql"));

        setFtsEnabled();
        // Runs last, after the SQL script and the full-text search switch, with the process name
        // TaskManagement.
        migrateToLastProcessVersion("TaskManagement");
        return  "Init default successfully created";
    }
}
