/*
 * Declares a single no-argument entry point, notifyOverdueCardsByScheduler, with NAME as its bean
 * name.
 */
package com.telsaria.thesis.core.app;

public interface OverdueCardsScheduler {
    String NAME = "ts_OverdueCardsScheduler";

    void notifyOverdueCardsByScheduler();
}
