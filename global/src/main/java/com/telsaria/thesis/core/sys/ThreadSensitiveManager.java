/*
 * Spring singleton that collects Distributor instances and clears their thread-local values when
 * cleanContext is called. Distributors come from manual registration at any time and, once the
 * application starts, from every Distributor bean in the context.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component(ThreadSensitiveManager.NAME)
public class ThreadSensitiveManager implements ThreadSensitive.ContextCleaner {
    public static final String NAME = "thesis_ThreadSensitiveManager";

    /**
     * Copy-on-write, so cleanContext can iterate while registerDistributor or the start listener
     * adds entries. A distributor that is registered manually and is also a bean appears twice and
     * is cleared twice.
     */
    protected List<ThreadSensitive.Distributor> distributors = new CopyOnWriteArrayList<>();

    @PostConstruct
    protected void init() {
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                distributors.addAll(AppBeans.getAll(ThreadSensitive.Distributor.class).values());
            }

            @Override
            public void applicationStopped() {
            }
        });

    }

    public void cleanContext() {
        for (ThreadSensitive.Distributor d: distributors) {
            d.clearThreadLocals();
        }
    }

    public void registerDistributor(ThreadSensitive.Distributor distributor) {
        this.distributors.add(distributor);
    }
}
