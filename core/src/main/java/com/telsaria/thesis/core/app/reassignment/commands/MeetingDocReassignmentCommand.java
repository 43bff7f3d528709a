/*
 * Adapts the generic document reassignment command to MeetingDoc by setting its type label and the
 * query listing meeting documents tied to a user, either by process role or by ownership.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.thesis.core.entity.MeetingDoc;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component(MeetingDocReassignmentCommand.NAME)
public class MeetingDocReassignmentCommand extends AbstractDocReassignmentCommand<MeetingDoc> {

    protected static final String NAME = "meetingdoc_reassignment_command";

    @PostConstruct
    protected void postInit() {
        type = "MeetingDoc";
        // Selecting distinct ids in the subquery and then the entities by id yields each document
        // once, ordered by creation time with the newest first, even though the role and process
        // joins multiply rows.
        docQuery =
                        " select distinct e from %1$s e where e.id in  (" +
                                    "select distinct d.id from %1$s d left join d.roles r " +
                                    "left join d.procs p left join d.owner o  " +
                                    "left join p.proc pc left join r.procRole pr left join pr.proc po  " +
                                    "where d.deleteTs is null and d.versionOf is null  " +
                                    "and ((p.active = true " +
                                                             "       and pc.id = po.id " +
                                                             "       and r.user.id=:userId) " +
                                                 "   or (d.template = false " +
                                                 "       and o.user.id=:userId)))" +
                        "  order by e.createTs desc";

        // Only the placeholder is filled; :userId stays a named parameter.
        docQuery = String.format(docQuery, "df$MeetingDoc");
    }

    @Override
    public String getName() {
        return NAME;
    }
}
