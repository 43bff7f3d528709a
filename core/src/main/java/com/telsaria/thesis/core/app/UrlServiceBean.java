/*
 * Exposes short-link creation and resolution as a service by passing every call unchanged to the
 * injected UrlWorker. The worker does the database work and the URL building; this bean adds no
 * logic, transactions or checks of its own.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.Configuration;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * Сервис генерации и разрешения коротких ссылок
 */
@Service("docflow_UrlService")
public class UrlServiceBean implements UrlService {
    @Inject
    protected UrlWorker urlWorker;

    @Inject
    protected Configuration configuration;

    @Override
    public String generateUrlByCurrentTime(String prefix, String link) {
        return urlWorker.generateUrlByCurrentTime(prefix, link);
    }

    @Override
    public String getLongUrlByShortUrl(String shortLink) {
        return urlWorker.getLongUrlByShortUrl(shortLink);
    }

    /**
     * Passes prefix and link through as given. The one-argument overload below leaves the prefix
     * to UrlWorker, which takes the web app URL from GlobalConfig.
     */
    @Override
    public String generateUrlByNumerator(String prefix, String link) {
        return urlWorker.generateUrlByNumerator(prefix, link);
    }

    @Override
    public String generateUrlByNumerator(String link) {
        return urlWorker.generateUrlByNumerator(link);
    }

    @Override
    public String getEditorLongUrl(Entity entity, boolean forCurrentUser) {
        return urlWorker.getEditorLongUrl(entity, forCurrentUser);
    }

    @Override
    public String getEditorShortUrl(Entity entity, boolean forCurrentUser) {
        return urlWorker.getEditorShortUrl(entity, forCurrentUser);
    }

    @Override
    public String getFolderLongUrl(Folder folder) {
        return urlWorker.getFolderLongUrl(folder);
    }
}
