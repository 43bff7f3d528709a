/*
 * Extends the platform folders service with folder script validation, folder loading for the
 * mobile client and lookup of process folders by name. The single-folder mobile loaders declare
 * EntityNotFoundException and EntityNotAccessibleException, so callers must handle a missing
 * folder and an inaccessible folder as two separate checked cases.
 * FolderBrowserScreenLoadingContext is the result returned for a folder id, holding card ids and a
 * flag for whether cards can be loaded by those ids.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.FoldersService;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.core.app.mobile.rest.exception.EntityNotAccessibleException;
import com.telsaria.thesis.core.app.mobile.rest.exception.EntityNotFoundException;
import com.telsaria.thesis.core.entity.TsProcAppFolder;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;

/**
 * Service for folder-related operations (validation of folder scripts, loading of folders, etc)
 */
public interface ThesisFoldersService extends FoldersService {

    /**
     * Shared error-code keys for quantity, visibility and select-script problems.
     */
    String QUANTITY_ERR_CODE = "scriptError.quantity";
    String VISIBILITY_ERR_CODE = "scriptError.visibility";
    String SELECT_SCRIPT_ERR_CODE = "scriptError.selectScript";

    void validateScript(String script, String groovyFile, AppFolder folder);

    void validateCardSelectScript(String selectScript, TsProcAppFolder cardFolder);

    List<AppFolder> loadAppFoldersForMobileClient();

    FolderBrowserScreenLoadingContext getFolderBrowserScreenLoadingContext(UUID folderId);

    List<SearchFolder> loadSearchFoldersForMobileClient();

    AppFolder loadAppFolderForMobileClient(UUID folderId) throws EntityNotFoundException, EntityNotAccessibleException;

    SearchFolder loadSearchFolderForMobileClient(UUID folderId) throws EntityNotFoundException, EntityNotAccessibleException;

    @Deprecated
    String generateCardSelectScript(String selectScript, Element filterElement);

    TsProcAppFolder findAppFolder(String folderName);

    /**
     * Implements Serializable so that it can be returned as a service result. It starts with an
     * empty mutable card id list and with loading by card ids allowed.
     */
    class FolderBrowserScreenLoadingContext implements Serializable {
        protected List<UUID> cardIds = Lists.newArrayList();
        protected boolean isLoadingByCardIdsPossible = true;

        public List<UUID> getCardIds() {
            return cardIds;
        }

        /**
         * Stores the given list reference rather than a copy, so later changes the caller makes to
         * that list are visible here.
         */
        public void setCardIds(List<UUID> cardIds) {
            this.cardIds = cardIds;
        }

        public boolean isLoadingByCardIdsPossible() {
            return isLoadingByCardIdsPossible;
        }

        public void setLoadingByCardIdsPossible(boolean loadingByCardIdsPossible) {
            this.isLoadingByCardIdsPossible = loadingByCardIdsPossible;
        }
    }
}
