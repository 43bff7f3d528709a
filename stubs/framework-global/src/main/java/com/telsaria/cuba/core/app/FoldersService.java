/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.AppFolder;

import java.util.List;

/** Application folders; implemented by the core tier. */
public interface FoldersService {

    String NAME = "cuba_FoldersService";

    List<AppFolder> loadAppFolders();

    List<AppFolder> reloadAppFolders(List<AppFolder> folders);
}
