/*
 * Declares the bean contract, registered under NAME, for finding process app folders by name, with
 * or without deleted ones.
 */
package com.telsaria.thesis.core.app.folder;

import com.telsaria.thesis.core.entity.TsProcAppFolder;

public interface AppFoldersAPI {

    String NAME = "ts_AppFolderWorkerBean";
    String getDefaultThesisAppFoldersName();
    TsProcAppFolder findAppFolder(String name, boolean includeDeleted);
    TsProcAppFolder findAppFolder(String loggedUsersFolderName);
}
