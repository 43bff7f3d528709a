/*
 * Serializable response grouping card differences: a list of FolderCardsDifference entries, one
 * CardsDifference for important cards and one UnattachedCardsDifference for unattached cards,
 * matching the three groups a CardsSyncRequest carries.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.sync;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class CardsSyncResponse implements Serializable {
    protected List<FolderCardsDifference> folderCardsDifferences = Lists.newArrayList();
    /**
     * Unlike the folder list, this field and the next start null, so readers must check for null
     * when a group was never set.
     */
    protected CardsDifference importantCardsDifference;
    protected UnattachedCardsDifference unattachedCardsDifference;

    public List<FolderCardsDifference> getFolderCardsDifferences() {
        return folderCardsDifferences;
    }

    public void setFolderCardsDifferences(List<FolderCardsDifference> folderCardsDifferences) {
        this.folderCardsDifferences = folderCardsDifferences;
    }

    public CardsDifference getImportantCardsDifference() {
        return importantCardsDifference;
    }

    public void setImportantCardsDifference(CardsDifference importantCardsDifference) {
        this.importantCardsDifference = importantCardsDifference;
    }

    public UnattachedCardsDifference getUnattachedCardsDifference() {
        return unattachedCardsDifference;
    }

    public void setUnattachedCardsDifference(UnattachedCardsDifference unattachedCardsDifference) {
        this.unattachedCardsDifference = unattachedCardsDifference;
    }
}
