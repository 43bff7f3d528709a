/*
 * Registers under NAME the command that reassigns Contract documents, reusing the generic document
 * command and giving it only the type label and the query for a user's contracts.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.thesis.core.entity.Contract;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component(ContractReassignmentCommand.NAME)
public class ContractReassignmentCommand extends AbstractDocReassignmentCommand<Contract> {
    protected static final String NAME = "contract_reassignment_command";

    @PostConstruct
    protected void postInit() {
        type = "Contract";
        // The role branch requires the process link to be active and the role's process to be that
        // same process; the owner branch skips templates. Deleted rows and versions are excluded.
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

        // Formatting inside @PostConstruct leaves the query complete before the bean serves any
        // call.
        docQuery = String.format(docQuery, "df$Contract");

    }

    @Override
    public String getName() {
        return NAME;
    }
}
