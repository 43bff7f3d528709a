/*
 * Declares a single lookup of postal tracking data by track number; it may return null and reports
 * failure with RussianPostLoaderException.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.PostTrackerSearchResult;
import com.telsaria.thesis.core.exception.RussianPostLoaderException;

import javax.annotation.Nullable;

public interface RussianPostLoaderService {

    String NAME = "thesis_RussianPostLoaderService";

    @Nullable
    PostTrackerSearchResult loadPostTrackInfo(String trackNumber) throws RussianPostLoaderException;

}
