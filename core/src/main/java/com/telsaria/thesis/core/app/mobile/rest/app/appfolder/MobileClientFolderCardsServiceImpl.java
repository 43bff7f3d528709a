/*
 * Service bean that passes both folder-loading calls unchanged to the manager, which picks the
 * loader, applies the folder filter and search term, pages the query and converts the cards to
 * payloads.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientFolderCardsService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientFolderCardsService")
public class MobileClientFolderCardsServiceImpl implements MobileClientFolderCardsService {

    @Inject
    protected MobileClientFolderCardsManager mobileClientFolderCardsManager;

    public List<CardPayload> loadCardsForApplicationFolder(AppFolder folder, int firstResult, int maxResults) {
        return mobileClientFolderCardsManager.loadCardsForApplicationFolder(folder, firstResult, maxResults);
    }

    /**
     * Returns the page of payloads together with the total number of matches, so a client can work
     * out how many pages remain.
     */
    public Pair<List<CardPayload>, Long> loadCardsForSearchFolder(SearchFolder folder, String searchTerm, int firstResult, int maxResults) {
        return mobileClientFolderCardsManager.loadCardsForSearchFolder(folder, searchTerm, firstResult, maxResults);
    }
}
