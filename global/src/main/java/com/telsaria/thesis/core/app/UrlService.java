package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Folder;

/**
 * Declares URL operations under NAME: building URLs from a reference with or without a token,
 * resolving a short URL to its long form, and building editor and folder links.
 */
public interface UrlService {

    String NAME = "docflow_UrlService";

    String generateUrlByCurrentTime(String ref, String token);
    String getLongUrlByShortUrl(String shortUrl);
    String generateUrlByNumerator(String ref, String token);
    String generateUrlByNumerator(String ref);
    String getEditorLongUrl(Entity entity, boolean newWindow);
    String getEditorShortUrl(Entity entity, boolean newWindow);
    String getFolderLongUrl(Folder entity);
}
