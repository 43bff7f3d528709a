/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.Date;

import org.springframework.stereotype.Component;

/** Time from the system clock. */
@Component(TimeSource.NAME)
public class TimeSourceImpl implements TimeSource {

    @Override
    public Date currentTimestamp() {
        return new Date();
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
