/*
 * Collection datasource of reassignment entity infos for one user, paged through
 * ReassignmentService. loadData detaches and drops the current items, reads the "user" parameter
 * and moves the paging offset according to "moveState". It then reloads the user's reassignment
 * groups and flattens each group's infos, including nested dependents, into the datasource.
 * Reloading the groups keeps the selected group's check box by matching command ids and sets
 * hasPrev and hasNext for paging. excludeItem removes an item from the groups as well as from the
 * datasource so both stay in step.
 */
package com.telsaria.thesis.web.ui.reassignment;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.data.impl.GroupDatasourceImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ReassignmentService;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

public class ReassignmentCollectionDatasource extends GroupDatasourceImpl<ReassignmentEntityInfo, UUID> {

    protected ReassignmentService service;
    protected User user;
    protected List<ReassignmentGroup> reassignmentGroups = new ArrayList<>();
    protected ReassignmentForm.MoveState moveState;

    /**
     * Paging offset passed to the service; it persists between loads and changes only through
     * calcFirstResultByCards or the setter.
     */
    private Integer firstResultByCards = 0;

    /**
     * Page size, parsed from the application property when the datasource is created; a missing or
     * non-numeric property makes Integer.valueOf throw.
     */
    public final Integer MAX_RESULTS_QUERY = Integer.valueOf(AppContext.getProperty("thesis.defaultReassignmentFetchUI"));

    protected Boolean hasNext = false;
    protected Boolean hasPrev = false;

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Override
    protected void loadData(Map<String, Object> params) {

        for (Object entity : data.values()) {
            detachListener((Instance) entity);
        }
        data.clear();

        user = (User) params.get("user");
        // Without a user the datasource stays empty and the offset is left unchanged.
        if (user == null) {
            return;
        }
        calcFirstResultByCards(params);

        service = (ReassignmentService) AppBeans.get("docflow_ReassignmentService");

        // A set, so an info reachable from several groups, or as a dependent of several infos, is
        // stored once.
        Set<ReassignmentEntityInfo> reassignmentInfos = new HashSet<>();

        getReassignmentGroupsForUser(user);

        for (ReassignmentGroup group : reassignmentGroups) {
            reassignmentInfos.addAll(getReassignmentEntityInfos(group.getInfos()));
        }

        for (ReassignmentEntityInfo info : reassignmentInfos) {
            data.put(info.getId(), info);
            attachListener(info);
        }
    }

    public int getFirstResultByCards() {
        return firstResultByCards;
    }

    public void setFirstResultByCards(Integer firstResultByCards) {
        this.firstResultByCards = firstResultByCards;
    }

    /**
     * With a page size of 50, MOVE_PREV from 120 gives 70 and from 30 gives 0 rather than a
     * negative offset. MOVE_NEXT from 50 gives 100, and no moveState keeps the current page.
     */
    public void calcFirstResultByCards(Map<String, Object> params) {
        moveState = (ReassignmentForm.MoveState) params.get("moveState");
        if (moveState != null) {
            switch (moveState) {
                case MOVE_PREV:
                    firstResultByCards = firstResultByCards >= MAX_RESULTS_QUERY ? firstResultByCards - MAX_RESULTS_QUERY : 0;
                    break;
                case MOVE_NEXT:
                    firstResultByCards = firstResultByCards + MAX_RESULTS_QUERY;
                    break;
            }
        }
    }

    /**
     * Recursively collects each info plus its dependents at any depth into one set; for an info A
     * with dependent B that has dependent C, the result is {A, B, C}.
     */
    public Set<ReassignmentEntityInfo> getReassignmentEntityInfos(Set<ReassignmentEntityInfo> infos) {
        Set<ReassignmentEntityInfo> infoSet = new HashSet<>();
        Set<ReassignmentEntityInfo> dependentsInfos;
        for (ReassignmentEntityInfo info : infos) {
            dependentsInfos = info.getDependentInfo();
            if (CollectionUtils.isNotEmpty(dependentsInfos)) {
                infoSet.addAll(getReassignmentEntityInfos(dependentsInfos));
            }
            infoSet.add(info);
        }
        return infoSet;
    }

    public void getReassignmentGroupsForUser(User user) {

        // Remembers the selected group's command id before the list is replaced; if several are
        // selected the last one wins, and an empty id means none.
        String selectedGroupCommandId = "";
        for (ReassignmentGroup rg : reassignmentGroups) {
            if (rg.getSelected()) {
                selectedGroupCommandId = rg.getCommandId();
            }
        }

        reassignmentGroups = service.getReassignmentGroups(user, firstResultByCards);
        hasNext = false;
        hasPrev = (firstResultByCards != 0);

        //Save check box
        for (ReassignmentGroup group : reassignmentGroups) {
            if (selectedGroupCommandId.equals(group.getCommandId())) {
                group.setSelected(true);
            }
        }

        // The next page is probed only when a relevant group (the selected one, or any group if
        // none is selected) filled the current page, e.g. 50 infos with a page size of 50.
        // Otherwise hasNext stays false without a second service call.
        List<ReassignmentGroup> reassignmentGroupsNext = new ArrayList<>();
        for (ReassignmentGroup rg : reassignmentGroups) {
            if (("".equals(selectedGroupCommandId) || selectedGroupCommandId.equals(rg.getCommandId())) && rg.getInfos().size() >= MAX_RESULTS_QUERY) {
                reassignmentGroupsNext = service.getReassignmentGroups(user, firstResultByCards + MAX_RESULTS_QUERY);
                break;
            }
        }
        // hasNext becomes true only if the probed page has at least one info in a relevant group.
        for (ReassignmentGroup rg : reassignmentGroupsNext) {
            if (("".equals(selectedGroupCommandId) || selectedGroupCommandId.equals(rg.getCommandId())) && rg.getInfos() != null) {
                if (rg.getInfos().size() > 0) {
                    hasNext = true;
                    break;
                }
            }
        }
    }

    public void sortDs() {
        if (sortInfos != null) {
            doSort();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void excludeItem(ReassignmentEntityInfo item) {
        super.excludeItem(item);
        for (ReassignmentGroup rg : getReassignmentGroups()) {
            rg.getInfos().remove(item);
        }
    }

    /**
     * Returns an empty list instead of null when the groups are null.
     */
    public List<ReassignmentGroup> getReassignmentGroups() {
        return reassignmentGroups == null ? new ArrayList<ReassignmentGroup>() : reassignmentGroups;
    }

    /**
     * Matches by caption, copies the selected flag to the first match only, and does nothing if no
     * caption matches.
     */
    public void updateReassignmentGroup(ReassignmentGroup reassignmentGroup) {
        for (ReassignmentGroup group : reassignmentGroups) {
            if (group.getCaption().equals(reassignmentGroup.getCaption())) {
                group.setSelected(reassignmentGroup.getSelected());
                break;
            }
        }
    }

    /**
     * Always false, so this datasource never counts as holding unsaved changes.
     */
    @Override
    public boolean isModified() {
        return false;
    }

    public Boolean getHasNext() {
        return hasNext;
    }

    public Boolean getHasPrev() {
        return hasPrev;
    }
}
