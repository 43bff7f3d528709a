/*
 * Contract for gathering the Card entities an application folder selects by its id, with a
 * separate mobile-client variant.
 */
package com.telsaria.thesis.core.app.folder;

import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.UUID;

public interface AppFolderManager {
    String NAME = "thesis_AppFolderManager";

    Collection<Card> collectCardsFromFolder(UUID appFolderId);

    Collection<Card> collectCardsFromFolderForMobileClient(UUID appFolderId);
}
