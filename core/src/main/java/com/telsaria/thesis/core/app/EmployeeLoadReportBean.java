/*
 * Builds the data band for an employee load report. It composes a JPQL query over open
 * assignments, optionally narrowed to one employee, one department or both. The assignments are
 * loaded through DataManager with the forEmployeeReport view and folded into one row map per user
 * name. Each row holds total and overdue counts for assignments, endorsement docs and tasks under
 * the key constants below. buildQueryString supplies the query text, createQuery binds the
 * matching parameters, and sortAssignments with createOrIncreaseValue does the counting.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(EmployeeLoadReport.NAME)
public class EmployeeLoadReportBean implements EmployeeLoadReport {

    protected static final String BASIC_QUERY = "select distinct a from wf$Assignment a where ";

    /**
     * The two %s slots take the employee and department conditions, or empty strings. The trailing
     * "and " joins the subquery to BASIC_WHERE.
     */
    protected static final String BASIC_JOIN = "exists (select e from df$Employee e " +
            "left outer join e.employeeDepartmentPositionRelations edp where e.user.id = a.user.id %s %s) and ";
    protected static final String EMPLOYEE_JOIN = "and e.id = :queryEmployee";
    protected static final String DEPARTMENT_JOIN = "and edp.department.id = :queryDepartment";

    /**
     * Applied to every query: unfinished assignments on cards that are not deleted, held by an
     * active user.
     */
    protected static final String BASIC_WHERE = "a.finished is null " +
            "and a.card.deleteTs is null " +
            "and a.user is not null " +
            "and a.user.active = true";

    protected static final String ENDORSEMENT_CODE = "Endorsement";
    protected static final String AGENDA_ENDORSEMENT_CODE = "AgendaEndorsement";
    protected static final String PROTOCOL_ENDORSEMENT_CODE = "ProtocolEndorsement";

    /**
     * Keys of each row map. A counter key is absent until its first increment, so a row may lack
     * some keys rather than hold zero.
     */
    protected static final String EMPLOYEE = "employeeName";
    protected static final String ALL_ASSIGNMENTS = "allAssignments";
    protected static final String OVERDUE_ASSIGNMENTS = "allOverdueAssignments";
    protected static final String ALL_DOCS = "docsForEndorsement";
    protected static final String OVERDUE_ENDORSEMENT_DOCS = "overdueDocsForEndorsement";
    protected static final String ALL_TASKS = "assignedTasks";
    protected static final String OVERDUE_TASKS = "assignedOverdueTasks";

    /**
     * A missing or null employeeParam or departmentParam leaves that filter out. The transaction
     * is opened around the load, never committed, and ended in finally.
     */
    @Override
    public List<Map<String, Object>> assignmentsBand(Map<String, Object> params) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        DataManager dataService = AppBeans.get(DataManager.NAME);
        Persistence persistence = AppBeans.get(Persistence.NAME);

        Employee employee = (Employee) params.get("employeeParam");
        Department department = (Department) params.get("departmentParam");

        Transaction tx = persistence.createTransaction();
        try {
            LoadContext<Assignment> context = new LoadContext<>(Assignment.class)
                    .setQuery(createQuery(employee, department))
                    .setView(metadata.getViewRepository().getView(Assignment.class, "forEmployeeReport"));

            return sortAssignments(dataService.loadList(context));
        } finally {
            tx.end();
        }
    }

    /**
     * Binds only the parameters whose placeholders buildQueryString inserted, so the query text
     * and its parameters stay in step.
     */
    protected LoadContext.Query createQuery(Employee employee, Department department) {
        String queryString = buildQueryString(employee, department);
        LoadContext.Query query = new LoadContext.Query(queryString);

        if (employee != null) {
            query.setParameter("queryEmployee", employee);
        }

        if (department != null) {
            query.setParameter("queryDepartment", department);
        }

        return query;
    }

    protected List<Map<String, Object>> sortAssignments(List<Assignment> assignmentList) {
        // Rows are keyed by the abbreviated display name; the returned list has no defined order
        // because it comes from a HashMap.
        Map<String, Map<String, Object>> map = new HashMap<>();
        Date currentDate = new Date();
        for (Assignment assignment : assignmentList) {
            User user = assignment.getUser();
            if (user != null) {
                String name;
                // A missing or empty name falls back to the login.
                if (user.getName() != null && !"".equals(user.getName())) {
                    name = user.getName();
                } else {
                    name = user.getLogin();
                }

                // Names longer than 25 characters become their first 22 characters plus "...". Two
                // users whose names match in those 22 characters therefore share one row.
                String userName = StringUtils.abbreviate(name, 25);
                // Overdue means strictly before now; an assignment without a due date is never
                // overdue.
                boolean overdue = assignment.getDueDate() != null
                        && assignment.getDueDate().getTime() < currentDate.getTime();

                Integer oldValue;
                Map<String, Object> innerMap;
                // The first assignment of a user creates the row with a total of 1; each later one
                // adds one.
                if (map.keySet().contains(userName)) {
                    innerMap = map.get(userName);
                    oldValue = (Integer) innerMap.get(ALL_ASSIGNMENTS);
                    int i = ++oldValue;
                    innerMap.put(ALL_ASSIGNMENTS, i);
                } else {
                    innerMap = new HashMap<>();
                    innerMap.put(EMPLOYEE, userName);
                    innerMap.put(ALL_ASSIGNMENTS, 1);
                    map.put(userName, innerMap);
                }
                if (overdue) createOrIncreaseValue(innerMap, OVERDUE_ASSIGNMENTS);
                // Assignments on a Doc in the Endorsement process count as endorsement docs.
                if (assignment.getCard() instanceof Doc && ENDORSEMENT_CODE.equals(assignment.getCard().getProc().getCode())) {
                    createOrIncreaseValue(innerMap, ALL_DOCS);
                    if (overdue) createOrIncreaseValue(innerMap, OVERDUE_ENDORSEMENT_DOCS);
                } else if (assignment.getCard() instanceof MeetingDoc && AGENDA_ENDORSEMENT_CODE.equals(assignment.getCard().getProc().getCode())
                        || PROTOCOL_ENDORSEMENT_CODE.equals(assignment.getCard().getProc().getCode())) {
                    createOrIncreaseValue(innerMap, ALL_DOCS);
                    if (overdue) createOrIncreaseValue(innerMap, OVERDUE_ENDORSEMENT_DOCS);
                } else if (assignment.getCard() instanceof Task) {
                    createOrIncreaseValue(innerMap, ALL_TASKS);
                    if (overdue) createOrIncreaseValue(innerMap, OVERDUE_TASKS);
                }
            }
        }

        return new ArrayList<>(map.values());
    }

    /**
     * Starts the counter at 1 or increments it; an existing value must be an Integer.
     */
    protected void createOrIncreaseValue(Map<String, Object> map, String key) {
        Integer oldValue;
        if (map.keySet().contains(key)) {
            oldValue = (Integer) map.get(key);
            map.put(key, ++oldValue);
        } else map.put(key, 1);
    }

    /**
     * Example: with only an employee, the result is BASIC_QUERY, then "exists (... where e.user.id
     * = a.user.id and e.id = :queryEmployee ) and ", then BASIC_WHERE. With neither filter the
     * subquery is dropped and BASIC_WHERE follows BASIC_QUERY directly.
     */
    protected String buildQueryString(Employee employee, Department department) {
        String q = BASIC_QUERY;
        if (employee != null) {
            q = q + BASIC_JOIN;
            if (department != null) {
                q = String.format(q, EMPLOYEE_JOIN, DEPARTMENT_JOIN);
            } else {
                q = String.format(q, EMPLOYEE_JOIN, "");
            }
        } else if (department != null) {
            q = q + BASIC_JOIN;
            q = String.format(q, "", DEPARTMENT_JOIN);
        }

        q = q + getBasicWhereScript();
        return q;
    }

    protected String getBasicWhereScript() {
        return BASIC_WHERE;
    }
}
