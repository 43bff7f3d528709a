/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.global.LockInfo;

import java.util.List;

/** The middleware's pessimistic locks of objects; implemented by the core tier. */
public interface LockService {

    String NAME = "cuba_LockService";

    List<LockInfo> getCurrentLocks();

    void unlock(String name, String id);

    /** Reads the lock timeouts of the entities again. */
    void reloadConfiguration();
}
