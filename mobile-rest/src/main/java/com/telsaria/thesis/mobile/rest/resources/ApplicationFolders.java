/*
 * Serves the application folders a mobile client sees and the cards inside one folder. The folder
 * list is loaded from the folders service and then reshaped. Each root folder gets the summed
 * quantity of its listed children and the first item style found among them. Folders that carry
 * nothing are dropped. Every folder left is given empty-folder text, taken from configured message
 * keys with a default as the last resort.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.ThesisFoldersService;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientFolderCardsService;
import com.telsaria.thesis.core.entity.TsProcAppFolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(ApplicationFolders.NAME)
@RequestMapping(value = "/app-folders", produces = "application/json;charset=UTF-8")
public class ApplicationFolders {
    public static final String NAME = "thesis_ApplicationFoldersRestController";

    @Inject
    protected ThesisFoldersService foldersService;

    @Inject
    protected MobileClientFolderCardsService folderCardsService;

    @Inject
    protected Messages messages;

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<List<AppFolder>> loadFolders() {
        return new ResponseEntity(loadMobileClientFolders(), HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{folderId}/cards")
    public ResponseEntity loadCardsForApplicationFolder(@PathVariable("folderId") String folderId) {
        // An invalid folderId string makes UUID.fromString throw IllegalArgumentException before
        // any loading happens.
        AppFolder appFolder = foldersService.loadAppFolderForMobileClient(UUID.fromString(folderId));
        return new ResponseEntity(folderCardsService.loadCardsForApplicationFolder(appFolder, 0, -1), HttpStatus.OK);
    }

    protected List<AppFolder> loadMobileClientFolders() {
        List<AppFolder> appFolders = foldersService.loadAppFoldersForMobileClient();
        return processAppFolders(appFolders);
    }

    /**
     * Example: root R with listed children A (quantity 3, style "s1") and B (quantity 2, no style)
     * ends with quantity 5 and style "s1", replacing R's own values.
     */
    protected List<AppFolder> processAppFolders(List<AppFolder> appFolders) {
        final Map<AppFolder, Integer> rootFolderQuantityMap = new HashMap<>();
        final Map<AppFolder, String> rootFolderItemStyleMap = new HashMap<>();

        for (AppFolder appFolder : appFolders) {
            final AppFolder parent = (AppFolder) appFolder.getParent();

            // Only direct children of a root that is itself in the list count; grandchildren and
            // children of unlisted parents add nothing.
            if (parent != null && appFolders.contains(parent) && parent.getParent() == null) {
                final Integer parentQuantity =
                        rootFolderQuantityMap.get(parent) == null ? 0 : rootFolderQuantityMap.get(parent);
                rootFolderQuantityMap.put(parent, parentQuantity + appFolder.getQuantity());

                // The first child in list order with a style decides the root's style; later
                // children's styles are ignored.
                if (appFolder.getItemStyle() != null && rootFolderItemStyleMap.get(parent) == null) {
                    rootFolderItemStyleMap.put(parent, appFolder.getItemStyle());
                }
            }
        }

        // Roots with at least one listed child; this is a live view of the map's keys, read by the
        // filter below.
        final Set<AppFolder> usefulRootAppFolders = rootFolderQuantityMap.keySet();

        // A folder is kept if it has a non-blank cards select script, has a parent, or is a root
        // with children. Every element must be a TsProcAppFolder or the cast fails.
        appFolders = appFolders.stream()
                .filter(folder -> {
                    TsProcAppFolder procAppFolder = (TsProcAppFolder) folder;
                    return StringUtils.isNotBlank(procAppFolder.getCardsSelectScript())
                            || procAppFolder.getParent() != null
                            || usefulRootAppFolders.contains(folder);
                })
                .collect(Collectors.toList());

        for (AppFolder appFolder : appFolders) {
            ((TsProcAppFolder) appFolder).setEmptyFolderText(getEmptyFolderText(appFolder));
            // Only roots that received children have map entries, so other folders keep their
            // loaded quantity and style.
            final Integer quantity = rootFolderQuantityMap.get(appFolder);
            if (quantity != null) {
                appFolder.setQuantity(quantity);
            }
            final String itemStyle = rootFolderItemStyleMap.get(appFolder);
            if (itemStyle != null) {
                appFolder.setItemStyle(itemStyle);
            }
        }

        return appFolders;
    }

    /**
     * Lookup order is the folder's own key, then its parent's key, then the
     * DefaultEmptyFolderMessage resource.
     */
    protected String getEmptyFolderText(AppFolder appFolder) {
        String emptyFolderMessage = getEmptyFolderMessage(appFolder);
        if (emptyFolderMessage != null) {
            return emptyFolderMessage;
        }
        if (appFolder.getParent() != null) {
            emptyFolderMessage = getEmptyFolderMessage(appFolder.getParent());
            if (emptyFolderMessage != null) {
                return emptyFolderMessage;
            }
        }
        return messages.getMessage(ApplicationFolders.class,
                "DefaultEmptyFolderMessage");
    }

    protected String getEmptyFolderMessage(Folder folder) {
        // Example: a folder named "Tasks" is looked up under the application property
        // "Tasks.emptyFolderMessageKey"; no such property means no message.
        String messageKey = AppContext.getProperty(folder.getName() + ".emptyFolderMessageKey");
        if (messageKey == null) {
            return null;
        }
        String emptyFolderMessage = messages.getMessage(ApplicationFolders.class, messageKey);
        // A result equal to the key itself is treated as a missing message, so the caller falls
        // back to the next source.
        return !emptyFolderMessage.equals(messageKey) ? emptyFolderMessage : null;
    }

    protected void setEmptyFolderText(String text, Collection<AppFolder> folders) {
        for (AppFolder folder : folders) {
            ((TsProcAppFolder)folder).setEmptyFolderText(text);
        }
    }

}
