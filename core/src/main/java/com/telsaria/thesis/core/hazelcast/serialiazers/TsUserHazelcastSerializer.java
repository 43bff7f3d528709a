/*
 * Registers TsUser with the shared Java-serialization logic under the fixed Hazelcast type id 100.
 */
package com.telsaria.thesis.core.hazelcast.serialiazers;

import com.telsaria.thesis.core.entity.TsUser;

public class TsUserHazelcastSerializer extends AbstractStreamSerializer<TsUser> {

    public static final int ID = 100;

    @Override
    public int getTypeId() {
        return ID;
    }
}
