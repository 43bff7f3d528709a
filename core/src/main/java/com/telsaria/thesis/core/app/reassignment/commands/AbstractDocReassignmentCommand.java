/*
 * Base for reassignment commands over documents: it loads, counts and reloads through the single
 * docQuery. It fills each info with the document's description, its number and whether the user
 * owns it. On execution it first lets the base class move card roles and assignments. Then, for
 * infos flagged as owned, it sets the document owner to the new user's employee and merges the
 * entity through the em that execute opened.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractDocReassignmentCommand<T extends Doc> extends AbstractReassignmentCommand {
    protected String docQuery;

    @Override
    public void executeCommand(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        super.executeCommand(info, userEntity, oldUser);
        Entity c = info.getEntity();
        if (info.getByOwner()) {
            if (c != null && c instanceof Doc) {
                Employee employee = getEmployeeUser(userEntity);
                ((Doc) c).setOwner(employee);
            }

            em.merge(c);
        }
    }

    /**
     * %1$s takes the entity name in both places. The query matches live, non-version documents
     * where the user holds a role in an active process that is that role's own process, or owns a
     * non-template document. The leading "select distinct e " and the trailing order by are the
     * exact forms that getCountCard and reloadInfo rewrite.
     */
    protected static final String DOC_QUERY_TEMPLATE = " select distinct e from %1$s e " +
            "where e.id in " +
            " (select distinct d.id from %1$s d " +
            "left join d.roles r left join d.procs p left join d.owner o " +
            " left join p.proc pc left join r.procRole pr left join pr.proc po " +
            " where d.deleteTs is null and d.versionOf is null " +
            " and ((p.active = true " +
            "       and pc.id = po.id " +
            "       and r.user.id=:userId) " +
            "   or (d.template = false " +
            "       and o.user.id=:userId))) " +
            " order by e.createTs desc";

    @Override
    public String getCaption() {
        return getMessage(getName() + ".caption");
    }

    @Override
    public ReassignmentGroup loadData(User user, Integer firstResult) {
        super.loadData(user, firstResult);

        List<BaseUuidEntity> cards = getEntityForQuery(user, docQuery, firstResult);

        reassignmentGroup.setInfos(generateInfo(user, cards));

        return reassignmentGroup;
    }

    @Override
    public List<String> getQueryList() {
        return Collections.singletonList(docQuery);
    }

    @Override
    protected List<ReassignmentEntityInfo> getReassignmentEntityInfos(User user, BaseUuidEntity entity) {
        List<ReassignmentEntityInfo> infos = super.getReassignmentEntityInfos(user, entity);
        for (ReassignmentEntityInfo info : infos) {
            T doc = (T) entity;
            info.setName(doc.getDescription());
            // Blank numbers fall back to the localized none message; e.g. a number of "  " is
            // shown as that message.
            info.setNumber(StringUtils.isNotBlank(doc.getNumber()) ? doc.getNumber() : getNoneMessage());
            if (doc.getOwner() != null && doc.getOwner().getUser() != null && doc.getOwner().getUser().equals(user)) {
                info.setByOwner(true);
            }
            if (CollectionUtils.isNotEmpty(info.getRoles())) {
                info.setByCardRole(true);
            }
            info.setType(type);
        }
        return infos;
    }
}
