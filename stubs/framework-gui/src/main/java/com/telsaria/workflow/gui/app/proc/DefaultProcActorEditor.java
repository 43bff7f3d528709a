/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.proc;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.workflow.core.entity.DefaultProcActor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.inject.Inject;

/**
 * The editor of a default actor of a process role: its user (one not yet among the role's
 * actors, whose user ids come in the "userIds" parameter) and its place in the order.
 */
public class DefaultProcActorEditor<T extends DefaultProcActor> extends AbstractEditor<T> {

    @Inject
    protected LookupField<Integer> sortOrderField;

    /** Users already default actors of the role; they are not offered again. */
    @WindowParam
    protected List<UUID> userIds;

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        T defaultProcActor = getItem();
        initUsersDs(defaultProcActor);
        if (sortOrderField != null) {
            sortOrderField.setOptionsList(IntStream.rangeClosed(1, getMaxSortOrder()).boxed().collect(Collectors.toList()));
        }
    }

    /** Loads the users the actor may be, without those in userIds. */
    protected void initUsersDs(T defaultProcActor) {
        CollectionDatasource usersDs = getDsContext() == null ? null : getDsContext().get("usersDs");
        if (usersDs != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("userIds", userIds == null ? new ArrayList<>() : userIds);
            usersDs.refresh(params);
        }
    }

    /** The highest order number: one past the role's other actors. */
    protected int getMaxSortOrder() {
        return (userIds == null ? 0 : userIds.size()) + 1;
    }
}
