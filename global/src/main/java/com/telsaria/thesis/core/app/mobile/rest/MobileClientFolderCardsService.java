/*
 * Declares paged loading of card payloads, by offset and limit, for an application folder and for
 * a search folder with search text.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;

import java.util.List;

public interface MobileClientFolderCardsService {

    String NAME = "thesis_mobileClientFolderCardsService";

    List<CardPayload> loadCardsForApplicationFolder(AppFolder appFolder, int offset, int limit);

    /**
     * Unlike the application folder call, returns a Pair whose second element is a Long beside the
     * page.
     */
    Pair<List<CardPayload>, Long> loadCardsForSearchFolder(SearchFolder searchFolder, String searchText, int offset, int limit);
}
