/*
 * Exposes search folders to the mobile client: one endpoint lists the folders, and the other loads
 * the cards of one folder with an optional search term and paging. Paging parameters arrive as
 * strings and are checked by parseOffset and parseMaxResults, both built on parseIntParam. This
 * happens before the folder is loaded, so a bad value fails without any service call. Cards and
 * their total count come back together in a FolderCardsResponse body.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.core.app.ThesisFoldersService;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientFolderCardsService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(SearchFolders.NAME)
@RequestMapping(value = "/search-folders", produces = "application/json;charset=UTF-8")
public class SearchFolders {
    public static final String NAME = "thesis_SearchFoldersRestController";

    @Inject
    protected MobileClientFolderCardsService folderCardsService;
    @Inject
    protected ThesisFoldersService foldersService;

    /**
     * Returns the list the folders service loads for the mobile client; takes no parameters.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<List<SearchFolder>> getSearchFolders() {
        return new ResponseEntity<>(foldersService.loadSearchFoldersForMobileClient(), HttpStatus.OK);
    }

    /**
     * The defaults mean an absent offset is "0" and an absent max_results is "-1". The folder is
     * loaded by id, then the card service returns a pair of the page and the total count.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{folderId}/cards")
    public ResponseEntity loadCardsForSearchFolder(@PathVariable("folderId") String folderId,
                                                   @RequestParam(value = "search_term", required = false) String searchTerm,
                                                   @RequestParam(value = "offset", required = false, defaultValue = "0") String offsetString,
                                                   @RequestParam(value = "max_results", required = false, defaultValue = "-1") String maxResultsString) {
        int offset = parseOffset(offsetString);
        int maxResults = parseMaxResults(maxResultsString);

        // A malformed folderId makes UUID.fromString throw IllegalArgumentException.
        SearchFolder searchFolder = foldersService.loadSearchFolderForMobileClient(UUID.fromString(folderId));
        Pair<List<CardPayload>, Long> cardPayloads = folderCardsService.loadCardsForSearchFolder(searchFolder, searchTerm, offset, maxResults);
        return new ResponseEntity<>(new FolderCardsResponse(cardPayloads.getFirst(), cardPayloads.getSecond()), HttpStatus.OK);
    }

    /**
     * Accepts zero and above; for example "5" gives 5, while "-2" is rejected.
     */
    protected int parseOffset(String offsetString) {
        int offset = parseIntParam("offset", offsetString);
        if (offset < 0) {
            throw new IllegalArgumentException("offset must be positive or zero");
        }
        return offset;
    }

    protected int parseMaxResults(String maxResultsString) {
        int maxResults = parseIntParam("max_results", maxResultsString);
        // Allowed values are -1 and anything above zero: "-1" and "20" pass, while "0" and "-3"
        // throw.
        if (maxResults < -1 || maxResults == 0) {
            throw new IllegalArgumentException("max_results must be equal -1 or greater than zero");
        }
        return maxResults;
    }

    /**
     * Any parse failure becomes IllegalArgumentException naming the parameter rather than echoing
     * the value. This covers null, empty or non-numeric text such as "abc", and values beyond int
     * range.
     */
    protected int parseIntParam(String name, String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Can not parse param '%s'", name));
        }
    }

    /**
     * JSON body for the cards endpoint. The JsonProperty annotations let Jackson write these
     * protected fields without getters, under the names total_results and cards.
     */
    public static class FolderCardsResponse {
        @JsonProperty("total_results")
        protected long totalResults;

        @JsonProperty("cards")
        protected List<CardPayload> cards;

        public FolderCardsResponse(List<CardPayload> cards, long totalResults) {
            this.cards = cards;
            this.totalResults = totalResults;
        }
    }
}
