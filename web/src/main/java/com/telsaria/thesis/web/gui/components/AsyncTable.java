/*
 * A table that is told when an asynchronous load starts and ends.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.Table;

public interface AsyncTable extends Table {
    void asyncStarted();
    void asyncEnded();
}
