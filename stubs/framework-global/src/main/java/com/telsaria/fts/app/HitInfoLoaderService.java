/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.app;

import com.telsaria.fts.global.HitInfo;

import java.util.List;

/** Where the search text was found in one entity; implemented by the core tier. */
public interface HitInfoLoaderService {

    String NAME = "cuba_HitInfoLoaderService";

    List<HitInfo> loadHitInfos(String entityName, Object entityId, String searchTerm);
}
