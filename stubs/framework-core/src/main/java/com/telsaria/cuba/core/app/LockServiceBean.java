/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.global.LockInfo;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link LockService} of the core tier. No code of the project takes a pessimistic lock and no lock timeouts are
 * configured: no lock is held, unlocking has nothing to release and reloading the configuration nothing to read.
 */
@Service(LockService.NAME)
public class LockServiceBean implements LockService {

    @Override
    public List<LockInfo> getCurrentLocks() {
        return new ArrayList<>();
    }

    @Override
    public void unlock(String name, String id) {
    }

    @Override
    public void reloadConfiguration() {
    }
}
