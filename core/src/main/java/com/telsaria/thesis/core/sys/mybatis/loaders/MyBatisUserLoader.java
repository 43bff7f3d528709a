package com.telsaria.thesis.core.sys.mybatis.loaders;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * Users are reloaded with the view, then role ids and avatar are copied from the MyBatis rows,
 * since the reload does not carry them.
 */
public class MyBatisUserLoader extends ManagedEntityMyBatisLoader<TsUser> {
    @Override
    protected List<? extends TsUser> selectItems(Map<String, Object> params) {
        List<TsUser> users = sqlSession.selectList(mapperName, params);
        if (CollectionUtils.isEmpty(users)) {
            return Lists.newArrayList();
        }

        Map<UUID, TsUser> unManagedUsersIdsMap = new HashMap<>(users.size());
        List<UUID> userIds = new ArrayList<>(users.size());
        for (TsUser user : users) {
            unManagedUsersIdsMap.put(user.getId(), user);
            userIds.add(user.getId());
        }

        List<TsUser> reloadedUsers = reloadEntitiesWithView(userIds);
        for (TsUser user : reloadedUsers) {
            TsUser unManagedUser = unManagedUsersIdsMap.get(user.getId());
            // A user missing from the MyBatis rows keeps the reloaded values.
            if (unManagedUser != null) {
                user.setRoleIds(unManagedUser.getRoleIds());
                user.setAvatarFileDescriptor(unManagedUser.getAvatarFileDescriptor());
            }
        }

        return reloadedUsers;
    }
}
