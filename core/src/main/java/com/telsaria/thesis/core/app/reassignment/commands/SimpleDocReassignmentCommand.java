/*
 * Configures the generic document reassignment command for SimpleDoc, setting only the type label
 * and the query that lists a user's simple documents, newest first.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.thesis.core.entity.SimpleDoc;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component(SimpleDocReassignmentCommand.NAME)
public class SimpleDocReassignmentCommand extends AbstractDocReassignmentCommand<SimpleDoc> {

    protected static final String NAME = "simpledoc_reassignment_command";

    @PostConstruct
    protected void postInit() {
        type = "SimpleDoc";
        // The owner branch ignores process state, so an owned non-template document matches even
        // without any active process; the role branch needs an active process whose id equals the
        // role's process id.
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

        // String.format swaps %1$s for df$SimpleDoc in both the outer query and the subquery.
        docQuery = String.format(docQuery, "df$SimpleDoc");
    }

    @Override
    public String getName() {
        return NAME;
    }
}
