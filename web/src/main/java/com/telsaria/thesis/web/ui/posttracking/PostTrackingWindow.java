/*
 * Shows the details of one post tracking result passed in the screen parameters, and hides each
 * row whose field is blank. init first binds the result to the datasource, or shows an error
 * notification when it is missing or has no item id. initInfoRows then reads the datasource item
 * to decide which rows to hide, so the two steps must run in that order.
 */
package com.telsaria.thesis.web.ui.posttracking;

import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.entity.PostTrackerSearchResult;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Window for viewing details of post tracking results.
 */
public class PostTrackingWindow extends AbstractLookup {

    @Inject
    protected Label postIdLabel;

    @Inject
    protected Label postIdDsLabel;

    @Inject
    protected Label postReceivedLabel;

    @Inject
    protected Label postReceivedDsLabel;

    @Inject
    protected Label postSenderLable;

    @Inject
    protected Label postSenderDsLable;

    @Inject
    protected Label postRecipientLable;

    @Inject
    protected Label postRecipientDsLable;

    @Inject
    protected Datasource<PostTrackerSearchResult> postTrackingResultDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initDs(params);
        initInfoRows();
    }

    /**
     * The result comes under the "postTrackerResult" key. A null result, an empty item id or a
     * missing datasource all lead to the error notification instead of binding.
     */
    protected void initDs(Map<String, Object> params) {
        PostTrackerSearchResult searchResult = (PostTrackerSearchResult) params.get("postTrackerResult");
        if (searchResult != null && !StringUtils.isEmpty(searchResult.getItemId()) && postTrackingResultDs != null) {
            postTrackingResultDs.setItem(searchResult);
            postTrackingResultDs.refresh();
        } else {
            showNotification(getMessage("postTrack.ErrorMessage"), Frame.NotificationType.ERROR);
        }
    }

    protected void initInfoRows() {
        // If initDs failed to set an item this may be null, and then there are no rows to adjust.
        PostTrackerSearchResult searchResult = postTrackingResultDs.getItem();
        if (searchResult == null) {
            return;
        }
        // Each row is a caption label plus a value label, and both are hidden together so no
        // caption is left without a value. An item id of only spaces passes the isEmpty check in
        // initDs but is blank here, so its row is hidden.
        if (StringUtils.isBlank(searchResult.getItemId())) {
            postIdLabel.setVisible(false);
            postIdDsLabel.setVisible(false);
        }
        if (StringUtils.isBlank(searchResult.getReceived())) {
            postReceivedLabel.setVisible(false);
            postReceivedDsLabel.setVisible(false);
        }
        if (StringUtils.isBlank(searchResult.getSender())) {
            postSenderLable.setVisible(false);
            postSenderDsLable.setVisible(false);
        }
        if (StringUtils.isBlank(searchResult.getRecipient())) {
            postRecipientLable.setVisible(false);
            postRecipientDsLable.setVisible(false);
        }
    }
}
