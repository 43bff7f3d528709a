/*
 * Declares how a folder is matched to a card loader and how one page of card payloads is loaded,
 * either from an application folder or, with an optional search term, from a search folder, which
 * also returns the total count of matches.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader.FolderCardsLoader;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;

import java.util.List;

public interface MobileClientFolderCardsManager {
    String NAME = "thesis_MobileClientFolderCardsManager";

    FolderCardsLoader getLoader(AbstractSearchFolder folder);

    List<CardPayload> loadCardsForApplicationFolder(AppFolder folder, int firstResult, int maxResults);

    Pair<List<CardPayload>, Long> loadCardsForSearchFolder(SearchFolder folder, String searchTerm, int firstResult, int maxResults);
}
