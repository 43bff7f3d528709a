/*
 * Gives the generic document reassignment command the PackageDoc type label and the query for the
 * package documents a user appears in; the bean is registered under NAME via @ManagedBean.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.thesis.core.entity.PackageDoc;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

@ManagedBean(PackageDocReassignmentCommand.NAME)
public class PackageDocReassignmentCommand extends AbstractDocReassignmentCommand<PackageDoc> {

    public static final String NAME = "packagedoc_reassignment_command";

    @PostConstruct
    public void postInit() {
        this.type = "PackageDoc";
        // A document qualifies when it is not deleted, is not a version of another, and the user
        // either holds a role in one of its active processes or owns it as a non-template.
        this.docQuery =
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
        // The same entity name replaces both %1$s placeholders.
        this.docQuery = String.format(this.docQuery, "df$PackageDoc");
    }

    @Override
    public String getName() {
        return this.NAME;
    }
}
