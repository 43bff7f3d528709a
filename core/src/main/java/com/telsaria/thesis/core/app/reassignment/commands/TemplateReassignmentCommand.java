/*
 * Finds the templates a user takes part in and turns them into reassignment entries; executing an
 * entry moves that participation to another user. The templates are task patterns where the user
 * holds a role, task groups where the user fills any participant slot, and document templates, one
 * query per original document metaclass, where the user has a role or is the owner. loadData
 * merges these results into the base group and looks up the task group command. That command
 * handles every TaskGroup entry in execute, getInfoCard and getReassignmentEntityInfos. It is
 * assigned only in loadData, so those branches rely on loadData having run on this instance.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("template_reassignment_command")
public class TemplateReassignmentCommand extends AbstractReassignmentCommand {

    /**
     * Looked up by bean name in loadData, not injected.
     */
    protected TaskGroupReassignmentCommand taskGroupReassignmentCommand;
    protected static final String NAME = "template_reassignment_command";
    /**
     * The %1$s placeholder appears twice and takes the same entity name in both places. The inner
     * select gathers ids from role and owner joins, so the outer query returns each template once
     * and can still order by createTs.
     */
    protected static final String DOC_TEMPLATE_QUERY =
            "select distinct e from %1$s e " +
                    "   where e.id in (select distinct d.id from %1$s d left join d.roles r left join d.owner o " +
                    "   where d.deleteTs is null " +
                    "   and d.template = true " +
                    "   and (r.user.id = :userId " +
                    "       or o.user.id = :userId))  order by e.createTs desc";
    /**
     * Task patterns match only through roles and have no template flag to check.
     */
    protected static final String TASK_TEMPLATE_QUERY =
            "select distinct e from tm$TaskPattern e " +
                    "   where e.id in (select distinct tp.id from tm$TaskPattern tp left join tp.roles r " +
                    "       where tp.deleteTs is null " +
                    "       and r.user.id = :userId) order by e.createTs desc";
    /**
     * Matches a task group template when the user is its chairman, secretary or initiator, or is
     * the user, controller, initiator or observer of any of its tasks.
     */
    protected static final String TASK_GROUP_TEMPLATE_QUERY =
            "select distinct e from tm$TaskGroup e left join e.chairman c left join e.secretary s left join e.initiator i " +
                    "left join e.taskGroupTasks tgt left join tgt.user tgt_u " +
                    "left join tgt.controller tgt_c left join tgt.initiator tgt_i " +
                    "left join tgt.observer tgt_o " +
                    "  where ((c.id = :userId " +
                    "          or s.id = :userId " +
                    "          or i.id = :userId) " +
                    "      or (tgt.user.id = :userId " +
                    "         or tgt_c.id = :userId " +
                    "         or tgt_i.id = :userId " +
                    "         or tgt_o.id = :userId)) " +
                    "   and e.template = true order by e.createTs desc";
    /**
     * Static, so the built list is shared by all instances. Concurrent first callers may each
     * build it, and the last assignment wins.
     */
    protected static volatile List<String> templateQueries = null;

    @PostConstruct
    protected void postInit() {
        // Written into every entry's type in getReassignmentEntityInfos.
        type = "Template";
    }

    @Override
    public void execute(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        if (info.getEntity() instanceof TaskGroup) {
            taskGroupReassignmentCommand.execute(info, userEntity, oldUser);
        } else {
            super.execute(info, userEntity, oldUser);
        }
    }


    @Override
    public void executeCommand(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        super.executeCommand(info, userEntity, oldUser);
        BaseUuidEntity entity = info.getEntity();
        // byOwner is set only for documents whose owner's user is the reassigned user. Only then
        // does the entity get a new owner employee and get merged.
        if (info.getByOwner()) {
            if (entity instanceof Doc) {
                Employee employee = getEmployeeUser(userEntity);
                ((Doc) entity).setOwner(employee);
            }
            em.merge(entity);
        }
    }

    @Override
    public String getCaption() {
        return getMessage("template_reassignment_command.caption");
    }

    @Override
    public List<String> getQueryList() {
        // Built on first use. Later calls return the cached list even if metadata changes.
        if (templateQueries == null) {
            List<String> queries = new ArrayList<>();
            queries.add(TASK_TEMPLATE_QUERY);
            queries.add(TASK_GROUP_TEMPLATE_QUERY);

            // Extended metaclasses are mapped back to their original, so an entity and its
            // extension produce a single query. For example, descendants A and extended A' both
            // map to A, which gives one query for A.
            List<MetaClass> docMetaClasses = new ArrayList<>();
            for (MetaClass metaClass : metadata.getClass(Doc.class).getDescendants()) {
                MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
                // A metaclass that extends nothing has no original and stands for itself.
                originalMetaClass = originalMetaClass == null ? metaClass : originalMetaClass;
                if (!docMetaClasses.contains(originalMetaClass)) {
                    docMetaClasses.add(originalMetaClass);
                }
            }

            for (MetaClass metaClass : docMetaClasses) {
                queries.add(String.format(DOC_TEMPLATE_QUERY, metaClass.getName()));
            }
            templateQueries = queries;
        }
        return templateQueries;
    }


    @Override
    public ReassignmentGroup loadData(User user, Integer firstResult) {
        // The base call fills reassignmentGroup. Copying its infos into a HashSet lets the
        // template results be added without duplicate entries.
        super.loadData(user, firstResult);
        taskGroupReassignmentCommand = (TaskGroupReassignmentCommand) AppBeans.get("task_group_reassignment_command");
        Set<ReassignmentEntityInfo> infos = new HashSet<>(reassignmentGroup.getInfos());
        for (String query : getQueryList()) {
            // Every query uses the same firstResult, so paging applies to each query separately.
            List<BaseUuidEntity> cards = getEntityForQuery(user, query, firstResult);
            infos.addAll(generateInfo(user, cards));
        }
        reassignmentGroup.setInfos(infos);
        return reassignmentGroup;
    }

    @Override
    protected List<Card> getInfoCard(ReassignmentEntityInfo info) {
        if (info.getEntity() instanceof TaskGroup) {
            return taskGroupReassignmentCommand.getInfoCard(info);
        }
        return super.getInfoCard(info);
    }

    @Override
    protected List<ReassignmentEntityInfo> getReassignmentEntityInfos(User user, BaseUuidEntity entity) {
        // For task groups this base result is discarded and replaced by the task group command's
        // entries.
        List<ReassignmentEntityInfo> infos = super.getReassignmentEntityInfos(user, entity);

        if (entity instanceof TaskGroup) {
            infos = taskGroupReassignmentCommand.getReassignmentEntityInfos(user, entity);
            for (ReassignmentEntityInfo info : infos) {
                info.setName(((TaskGroup) entity).getTemplateName());
                // Templates carry no number, so the none message fills that column.
                info.setNumber(getNoneMessage());
                info.setType(type);
            }
        } else if (entity instanceof Doc) {
            Doc doc = (Doc) entity;
            for (ReassignmentEntityInfo info : infos) {
                info.setName(doc.getTemplateName());
                // Each link in the owner chain is null-checked; a document with no owner or
                // ownerless employee never gets byOwner.
                if (doc.getOwner() != null && doc.getOwner().getUser() != null && doc.getOwner().getUser().equals(user)) {
                    info.setByOwner(true);
                }
                // byCardRole marks entries that came with at least one card role.
                if (CollectionUtils.isNotEmpty(info.getRoles())) {
                    info.setByCardRole(true);
                }
                info.setNumber(getNoneMessage());
                info.setType(type);
            }
        } else if (entity instanceof TaskPattern) {
            for (ReassignmentEntityInfo info : infos) {
                info.setName(((TaskPattern) entity).getPatternName());
                info.setNumber(getNoneMessage());
                info.setType(type);
            }
        }

        return infos;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
