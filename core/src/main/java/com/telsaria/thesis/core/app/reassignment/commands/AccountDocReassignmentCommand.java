/*
 * Supplies the generic document reassignment command with the AccountDoc type label and the JPQL
 * query that finds the AccountDocs a user is involved in.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.thesis.core.entity.AccountDoc;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

@ManagedBean(AccountDocReassignmentCommand.NAME)
public class AccountDocReassignmentCommand extends AbstractDocReassignmentCommand<AccountDoc> {
    public static final String NAME = "accountdoc_reassignment_command";

    @PostConstruct
    public void postInit() {
        this.type = "AccountDoc";
        // Matches live, non-version documents where the user holds a role in an active process of
        // that document, or owns it and it is not a template; results come newest first.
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
        // Both %1$s placeholders become df$AccountDoc, so the outer query and the subquery read
        // the same entity.
        this.docQuery = String.format(this.docQuery, "df$AccountDoc");
    }

    @Override
    public String getName() {
        return this.NAME;
    }
}
