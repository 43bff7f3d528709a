/*
 * Builds the XML of a generic filter whose four conditions, on process, process state, process
 * role and user, are joined under one and element in that order. The static getProcFilter looks
 * the generator up as a managed bean under NAME and calls createFilter on it. The process
 * parameter name is shared: the state and role conditions use it in their paramWhere, so their
 * choices follow the selected process.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.global.AppBeans;

import javax.annotation.ManagedBean;

@ManagedBean(ProcAndStateFilterGenerator.NAME)
public class ProcAndStateFilterGenerator {

    public static final String NAME = "thesis_ProcAndStateFilterGenerator";

    /**
     * Goes through the bean registered under NAME rather than a new instance, so the registered
     * bean's createFilter produces the text.
     */
    public static String getProcFilter(String metaClass) {
        ProcAndStateFilterGenerator generator = AppBeans.get(NAME);
        return generator.createFilter(metaClass);
    }

    protected String createFilter(String metaClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
        sb.append("<filter>\n");
        sb.append("<and>\n");
        addProcCondition(sb, metaClass);
        addProcStateCondition(sb);
        addProcRoleCondition(sb);
        addUserCondition(sb);
        sb.append("</and>\n");
        sb.append("</filter>");
        return sb.toString();
    }

    protected void addProcCondition(StringBuilder sb, String metaClass) {
        // Process choices are limited to those whose cardTypes is null, empty or contains the
        // given meta class name, which is placed into the like pattern as given.
        String condition = "({E}.cardTypes is null or {E}.cardTypes = '' or {E}.cardTypes like '%" + metaClass + "%')";

        sb.append("<c name=\"proc\" class=\"com.telsaria.workflow.core.entity.Proc\" caption=\"msg://com.telsaria.workflow.core.entity/Card.proc\" ");
        sb.append("paramWhere=\"").append(condition).append("\" type=\"CUSTOM\" operatorType=\"EQUAL\" join=\"join {E}.procs cp\">");
        // This parameter name is reused in the state and role paramWhere clauses below.
        sb.append("cp.proc.id = :component$genericFilter.proc34273\n");
        sb.append("<param name=\"component$genericFilter.proc34273\" javaClass=\"com.telsaria.workflow.core.entity.Proc\">NULL</param>\n");
        sb.append("</c>\n");
    }

    protected void addProcStateCondition(StringBuilder sb) {
        sb.append("<c name=\"state\" class=\"com.telsaria.workflow.core.entity.ProcState\" ");
        sb.append("caption=\"msg://com.telsaria.workflow.core.entity/Card.state\" ");
        sb.append("paramWhere=\"{E}.proc.id = :component$genericFilter.proc34273\" ");
        sb.append("paramView=\"browse\" type=\"CUSTOM\" entityAlias=\"d\">");
        // Card state is compared with the chosen state's name padded with commas, so name N
        // matches a stored ,N,; the second clause also requires the card's process to be that
        // state's process.
        sb.append("{E}.state = (select concat(concat(',', ps.name), ',') from wf$ProcState ps where ps.id = :component$genericFilter.state08402) ");
        sb.append("and {E}.proc = (select ps.proc from wf$ProcState ps where ps.id = :component$genericFilter.state08402)\n");
        sb.append("<param name=\"component$genericFilter.state08402\" javaClass=\"com.telsaria.workflow.core.entity.ProcState\">NULL</param>\n");
        sb.append("</c>\n");
    }

    protected void addProcRoleCondition(StringBuilder sb) {
        sb.append("<c name=\"procRole\" class=\"com.telsaria.workflow.core.entity.ProcRole\" caption=\"msg://com.telsaria.workflow.core.entity/CardRole.procRole\" ");
        // Excludes invisible roles and limits role choices to the selected process.
        sb.append("paramWhere=\"{E}.invisible=false and {E}.proc.id = :component$genericFilter.proc34273\" type=\"CUSTOM\" entityAlias=\"d\" join=\"join {E}.roles cr\"> ");
        sb.append("cr.procRole.id = :component$genericFilter.procRole70614 \n");
        sb.append("<param name=\"component$genericFilter.procRole70614\" javaClass=\"com.telsaria.workflow.core.entity.ProcRole\">NULL</param>\n");
        sb.append("</c>\n");
    }

    protected void addUserCondition(StringBuilder sb) {
        sb.append("<c name=\"user\" class=\"com.telsaria.thesis.core.entity.TsUser\" caption=\"msg://com.telsaria.workflow.core.entity/CardRole.user\" ");
        sb.append("type=\"CUSTOM\" join=\"join {E}.roles cr join {E}.procs cp\">");
        // Matches the chosen user only through a role that belongs to one of the card's processes,
        // linked by the two joins.
        sb.append("cr.user.id = :component$genericFilter.user90982 and cr.procRole.proc = cp.proc\n");
        sb.append("<param name=\"component$genericFilter.user90982\" javaClass=\"com.telsaria.thesis.core.entity.TsUser\">NULL</param>\n");
        sb.append("</c>\n");
    }

}
