/*
 * A collection datasource of users that holds at most one entry: the substituted sender of the
 * parent card comment given in the load parameters.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardComment;

import java.util.Map;
import java.util.UUID;

public class TmpUserDatasource extends CollectionDatasourceImpl<User, UUID> {

    @Override
    protected void loadData(Map<String, Object> params) {
        // Without a "parent" parameter nothing is added and the datasource stays empty. Entries
        // are keyed by user id, so the sender appears only once.
        if (params.containsKey("parent")) {
            CardComment parent = (CardComment) params.get("parent");
            data.put(parent.getSubstitutedSender().getId(), parent.getSubstitutedSender());
        }
    }
}
