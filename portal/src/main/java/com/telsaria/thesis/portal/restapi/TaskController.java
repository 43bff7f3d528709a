/*
 * REST controller that creates tasks from a JSON body and reports task states changed since a
 * given time. createTask starts from a template clone or a new Task, applies the name,
 * description, priority and start type, and fills initiator, executor and observer card roles from
 * the default process's roles. It then validates the task, commits it together with its
 * collection-valued associations, assigns a number, and starts the workflow for one task or for a
 * task group. Both endpoints begin authentication from the "s" session parameter and end it in
 * finally. Helper queries load templates, priorities, users and process roles through DataService.
 */
package com.telsaria.thesis.portal.restapi;

import com.telsaria.addon.jpawebapi.api.Authentication;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.entity.Priority;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TaskController {

    protected static Log log = LogFactory.getLog(TaskController.class);

    /**
     * begin is called at the start of each request and end in its finally block; when begin fails,
     * the method returns before the try, so end is not called.
     */
    @Inject
    protected Authentication authentication;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected NumerationService numerationService;

    @Inject
    protected WfService wfService;

    @Inject
    protected DataService dataService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Reads the optional keys template, startTaskType, name, description, priority, initiator,
     * executor, observers and parentCard, and answers with JSON holding an "id" array and, for
     * grouped tasks, a "taskGroupId".
     */
    @RequestMapping(value = "/task", method = RequestMethod.POST)
    public void createTask(HttpServletResponse response,
                           @RequestParam("s") String sessionId, @RequestBody String requestContent) throws IOException, JSONException {
        if (!authentication.begin(sessionId)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        try {
            JSONObject requestJSON = new JSONObject(requestContent);

            // optString returns "" for a missing key, so a request without a template creates a
            // new, empty Task.
            final String template = requestJSON.optString("template");

            final Task task;
            if (!StringUtils.isEmpty(template)) {
                final TaskPattern taskPattern = findTaskPattern(template);
                if (taskPattern == null) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown task template: " + template);
                    return;
                }

                task = taskmanService.cloneTask(taskPattern, true, true, false);
            } else {
                task = metadata.create(Task.class);
            }
            // optInt yields 0 when the key is missing; the start type only changes when fromId
            // maps the value to a constant.
            int startTaskTypeParam = requestJSON.optInt("startTaskType");
            final StartTaskType startTaskType = StartTaskType.fromId(startTaskTypeParam);
            if (startTaskType != null) {
                task.setStartTaskType(startTaskType);
            }

            String taskName = requestJSON.optString("name");
            if (!StringUtils.isBlank(taskName)) {
                task.setTaskName(taskName);
            }

            String fullDescr = requestJSON.optString("description");
            if (!StringUtils.isBlank(fullDescr)) {
                task.setFullDescr(fullDescr);
            }

            // 0 means "not given"; otherwise the priority is matched by orderNo, so 2 selects the
            // Priority with orderNo 2, and an unknown order leaves the current priority unchanged.
            int priority = requestJSON.optInt("priority");
            if (priority != 0) {
                Priority priorityByOrder = findPriorityByOrder(priority);
                if (priorityByOrder != null) {
                    task.setPriority(priorityByOrder);
                }
            }

            // Any process taken from the template is replaced by the default process, whose roles
            // drive the loop below.
            final Proc proc = taskmanService.getDefaultProc();
            task.setProc(proc);

            // optString returns "" rather than null for missing keys; an empty initiator is then
            // ignored inside updateCardRole, while an empty executor string is passed to the user
            // lookup.
            final String initiator = requestJSON.optString("initiator");
            final String executor = requestJSON.optString("executor");
            final JSONArray observersArray = requestJSON.optJSONArray("observers");
            final List<String> observers;
            if (observersArray != null && observersArray.length() > 0) {
                observers = new ArrayList<String>(observersArray.length());
                for (int i = 0; i < observersArray.length(); i++) {
                    // Each entry is cast to String, so a non-string observer raises
                    // ClassCastException, which the outer catch reports as a 500.
                    observers.add((String) observersArray.get(i));
                }
            } else {
                observers = null;
            }
            if (task.getRoles() == null) {
                task.setRoles(new ArrayList<CardRole>());
            }

            // Roles are matched by process role code: the initiator replaces any existing
            // initiator user, each executor is appended as a new role, and observers are added
            // without duplicates.
            for (ProcRole procRole : proc.getRoles()) {
                if ("10-Initiator".equals(procRole.getCode()) && initiator != null) {
                    updateCardRole(procRole, task, initiator);
                } else if ("20-Executor".equals(procRole.getCode()) && executor != null) {
                    User executorUser = findUserByNameOrEmail(executor);
                    if (executorUser == null) {
                        throw new RuntimeException("Unknown or not active user: " + executor);
                    }
                    CardRole executorCardRole = createCardRole(procRole, task, executorUser);
                    task.getRoles().add(executorCardRole);
                } else if ("90-Observer".equals(procRole.getCode()) && observers != null) {
                    createCardRoles(procRole, task, observers);
                }
            }

            Card parentCardEntity = null;
            String parentCard = requestJSON.optString("parentCard");
            if (!parentCard.isEmpty()) {
                try {
                    UUID parentCardId = UuidProvider.fromString(parentCard);
                    // Only a malformed id raises IllegalArgumentException in fromString and yields
                    // 400; a well-formed id goes straight to the load call, and whatever it
                    // returns is set as the parent card.
                    parentCardEntity = dataService.load(new LoadContext<Card>(Card.class).setId(parentCardId));
                    task.setParentCard(parentCardEntity);
                } catch (IllegalArgumentException e) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown parent card: " + parentCard);
                    return;
                }
            }

            // Runs after the roles are filled, because it checks for an initiator and an executor
            // that have users, in addition to a non-blank name.
            String result = validate(task);
            if (result != null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, result);
                return;
            }

            task.setCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            task.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            task.setCreateDateTime(timeSource.currentTimestamp());

            // The state is stored in comma-delimited form, as ",New,".
            task.setState(",New,");

            // Gathers the elements of every collection-valued property, skipping those whose field
            // carries the chile MetaProperty annotation, so that new card roles and other children
            // are committed in the same CommitContext as the task; the set removes duplicates.
            Set<Entity> toCommit = new HashSet<Entity>();
            MetaClass metaClass = task.getMetaClass();
            for (MetaProperty metaProperty : metaClass.getProperties()) {
                if (metaProperty.getRange().getCardinality().isMany()) {
                    if (!metaProperty.getAnnotatedElement().isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class)) {
                        final Object value = task.getValue(metaProperty.getName());
                        if (value instanceof Collection) {
                            //noinspection unchecked
                            for (Object entity : (Collection) value) {
                                toCommit.add((Entity) entity);
                            }
                        }
                    }
                }
            }
            if (parentCardEntity != null) {
                toCommit.add(parentCardEntity);
            }

            toCommit.add(task);
            dataService.commit(new CommitContext(toCommit));
            // Called after the commit because assignNumber reloads the task from the database.
            assignNumber(task);

            // starting task execution
            List<CardRole> executors = new ArrayList<CardRole>();
            for (CardRole cr : task.getRoles()) {
                if ("20-Executor".equals(cr.getCode())) {
                    executors.add(cr);
                }
            }

            final JSONArray idArray = new JSONArray();

            UUID taskGroupId = null;
            // A single executor, or the FOR_ONE_OF_THE_EXECUTORS start type, starts one process on
            // this task. For example, three executor roles with another start type go to the else
            // branch, which creates a task group and starts a process for each of its tasks.
            if (executors.size() == 1 || task.getStartTaskType() == StartTaskType.FOR_ONE_OF_THE_EXECUTORS) {
                wfService.startProcess(task);
                idArray.put(task.getId());
            } else {
                // creating tasks for all executors
                task.setInitialProcessVariables(new HashMap<String, Object>());
                TaskGroup taskGroup = taskmanService.createTaskGroupWithTasks(task, task.getRoles());
                taskGroupId = taskGroup.getId();
                for (TaskGroupTask taskGroupTask : taskGroup.getTaskGroupTasks()) {
                    wfService.startProcess(taskGroupTask.getTask());
                    idArray.put(taskGroupTask.getTask().getId());
                }
            }

            response.setStatus(HttpServletResponse.SC_OK);
            // PrintWriter over the raw output stream encodes with the platform default charset,
            // and no content type is set in this method.
            PrintWriter writer = new PrintWriter(response.getOutputStream());

            JSONObject responseJson = new JSONObject();
            if (taskGroupId != null) {
                responseJson.put("taskGroupId", taskGroupId);
            }
            responseJson.put("id", idArray);

            writer.write(responseJson.toString());
            writer.close();
        } catch (Exception e) {
            // Every failure, including unknown users and missing role permissions, becomes a 500
            // with a generic message; the stack trace only goes to the log.
            String msg = "Exception during task creation. Stack trace is: " + ExceptionUtils.getStackTrace(e);
            log.error(msg);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception during task creation");
            return;
        } finally {
            authentication.end();
        }
    }

    /**
     * The committed task is reloaded so that the number is written onto the stored state; if the
     * reload finds nothing, no number is assigned. The next number is computed from the task
     * instance passed in.
     */
    protected void assignNumber(Task task) {
        Task reloadedTask = dataService.load(
                new LoadContext<Task>(Task.class).setId(task.getId()));
        if (reloadedTask == null) {
            return;
        }
        reloadedTask.setNum(numerationService.getNextNumber(task));
        dataService.commit(new CommitContext(reloadedTask));
    }

    /**
     * Returns a JSON object that maps each task id to its localized state, for tasks whose
     * updateTs is at or after "d". An authentication failure here yields 403, while createTask
     * answers 401.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/task/states")
    public void getTaskStates(HttpServletResponse response,
                              @RequestParam("d") String modifiedDate, @RequestParam("s") String sessionId) throws IOException, JSONException {
        if (!authentication.begin(sessionId)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        try {
            Datatype dt = Datatypes.get("dateTime");
            Date newDate = null;
            try {
                // "d" must match the "dateTime" datatype's format; a ParseException is answered
                // with 400 instead of falling into the generic 500 handler.
                newDate = (Date) dt.parse(modifiedDate);
            } catch (ParseException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "incorrect date format: " + modifiedDate);
                return;
            }
            // The "_local" view is extended with the proc property.
            View view = metadata.getViewRepository().getView(Task.class, "_local").addProperty("proc", metadata.getViewRepository().getView(Proc.class, "_local"));
            LoadContext<Task> ctx = new LoadContext<Task>(Task.class).setView(view);
            ctx.setQueryString("select t from tm$Task t where t.updateTs >= :modifiedDate")
                    .setParameter("modifiedDate", newDate);
            List<Task> taskList = dataService.loadList(ctx);

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=UTF-8");

            PrintWriter writer = response.getWriter();

            JSONObject responseJson = new JSONObject();
            for (Task t : taskList) {
                responseJson.put(t.getId().toString(), t.getLocState());
            }
            writer.write(responseJson.toString());
            writer.close();

        } catch (Exception e) {
            String msg = "Exception during task states obtaining. Stack trace is: " + ExceptionUtils.getStackTrace(e);
            log.error(msg);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception during task states obtaining");
            return;
        } finally {
            authentication.end();
        }
    }

    /**
     * Collects the users that already hold this role code and then adds only new users, so the
     * same person named twice, or already given the role by a template, gets one card role. Empty
     * names are skipped, and an unknown name throws.
     */
    protected void createCardRoles(ProcRole procRole, Task task, List<String> users) {
        List<CardRole> roles = task.getRoles();
        List<User> existsUsers = new ArrayList<User>();
        for (CardRole role : roles) {
            if (role.getCode().equals(procRole.getCode())) {
                existsUsers.add(role.getUser());
            }
        }

        for (String observer : users) {
            if (!StringUtils.isEmpty(observer)) {
                User user = findUserByNameOrEmail(observer);
                if (user == null) {
                    throw new RuntimeException("Unknown user: " + observer);
                }
                if (!existsUsers.contains(user)) {
                    CardRole newCardRole = createCardRole(procRole, task, user);
                    task.getRoles().add(newCardRole);
                    existsUsers.add(user);
                }
            }
        }
    }

    /**
     * Changes the first card role with the matching code, or creates one when none exists. An
     * empty user name leaves the roles unchanged.
     */
    protected void updateCardRole(ProcRole procRole, Task task, String userForRole) {
        List<CardRole> roles = task.getRoles();
        CardRole cardRole = null;
        for (CardRole role : roles) {
            if (role.getCode().equals(procRole.getCode())) {
                cardRole = role;
                break;
            }
        }

        if (!StringUtils.isEmpty(userForRole)) {
            User user = findUserByNameOrEmail(userForRole);

            if (user == null) {
                throw new RuntimeException("Unknown or not active user: " + userForRole);
            }

            if (cardRole == null) {
                cardRole = createCardRole(procRole, task, user);
                task.getRoles().add(cardRole);
            } else {
                cardRole.setUser(user);
            }
        }
    }

    /**
     * The card role is only built when the user holds the security role linked to the process
     * role; otherwise this throws, and createTask answers 500. New roles notify by email.
     */
    private CardRole createCardRole(ProcRole procRole, Task task, User user) {
        ProcRole reloadedProcRole = reloadProcRoleWithSecRole(procRole);
        if (isUserContainsProcRoleSecRole(user, reloadedProcRole)) {
            CardRole newCardRole = metadata.create(CardRole.class);
            newCardRole.setUser(user);
            newCardRole.setProcRole(procRole);
            newCardRole.setCode(procRole.getCode());
            newCardRole.setCard(task);
            newCardRole.setNotifyByEmail(true);
            return newCardRole;
        }
        throw new RuntimeException("User " + user.getLogin()
                + " don't have permissions to participate in process with process role " + procRole.getCode());
    }

    /**
     * Returns the first problem in a fixed order (name, then initiator, then executor), or null
     * when the task passes all three checks.
     */
    protected String validate(Task task) {
        boolean executor = false;
        boolean initiator = false;

        for (CardRole cardRole : task.getRoles()) {
            if ("20-Executor".equals(cardRole.getCode())) {
                if (cardRole.getUser() != null) {
                    executor = true;
                }
            } else if ("10-Initiator".equals(cardRole.getCode())) {
                if (cardRole.getUser() != null) {
                    initiator = true;
                }
            }
        }

        if (StringUtils.isBlank(task.getTaskName())) {
            return "Task name is empty";
        } else if (!initiator) {
            return ("Task initiator not assigned");
        } else if (!executor) {
            return ("Task executor not assigned");
        }

        return null;
    }

    protected TaskPattern findTaskPattern(String pattern) {
        LoadContext<TaskPattern> ctx = new LoadContext<TaskPattern>(TaskPattern.class).setView("edit");
        // A malformed template id makes fromString throw IllegalArgumentException, which is not
        // caught here and leads to a 500 in createTask.
        ctx.setQueryString("select tp from tm$TaskPattern tp where tp.id = :pattern")
                .setParameter("pattern", UuidProvider.fromString(pattern));
        return dataService.load(ctx);
    }

    protected Priority findPriorityByOrder(Integer priority) {
        LoadContext<Priority> ctx = new LoadContext<Priority>(Priority.class).setView("_local");
        ctx.setQueryString("select p from tm$Priority p where p.orderNo = :oNo")
                .setParameter("oNo", priority);
        return dataService.load(ctx);
    }

    /**
     * The input is lowercased and compared with both loginLowerCase and email, and only active
     * users match.
     */
    protected User findUserByNameOrEmail(String user) {
        LoadContext<TsUser> ctx = new LoadContext<TsUser>(TsUser.class).setView("user.edit");
        ctx.setQueryString("select u from tm$User u where " +
                "(u.loginLowerCase = :name    or u.email = :name) " +
                "and u.active = true")
                .setParameter("name", user.toLowerCase());
        return dataService.load(ctx);
    }

    private ProcRole reloadProcRoleWithSecRole(ProcRole procRole) {
        // The "w-sec-role" view is loaded by id so that the process role's security role is
        // available to isUserContainsProcRoleSecRole.
        LoadContext<ProcRole> ctx = new LoadContext<ProcRole>(ProcRole.class).setView("w-sec-role").setId(procRole.getId());
        return dataService.load(ctx);
    }

    private boolean isUserContainsProcRoleSecRole(User user, ProcRole procRole) {
        for (UserRole userRole : user.getUserRoles()) {
            // Returns true on the first user role whose role equals the process role's security
            // role.
            if (userRole.getRole().equals(procRole.getRole())) {
                return true;
            }
        }
        return false;
    }
}
