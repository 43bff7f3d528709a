/*
 * Builds long links to entity editors and folders and maps long links to short links of the form
 * prefix/o?u=key, stored as ShortUrl rows. Generating methods strip the application prefix and any
 * /app-mobile or /app segment from the link. They then look up an existing ShortUrl for the
 * remaining long URL and reuse its key, or persist a new row whose key comes from a hash-and-time
 * string or from the linkNumerator sequence. Resolving methods go from a key or a full short link
 * back to the stored long URL or entity. Each database method opens its own transaction and ends
 * it in finally.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.UniqueNumbersAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.entity.ShortUrl;
import com.telsaria.thesis.core.global.Base62Converter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Компонент генерации и разрешения коротких ссылок
 */
@Component(UrlWorker.NAME)
public class UrlWorkerBean implements UrlWorker {

    @Inject
    protected Configuration configuration;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UniqueNumbersAPI uniqueNumbersAPI;

    @Inject
    protected TimeSource timeSource;

    @Override
    public String generateUrlByCurrentTime(String prefix, String link) {
        if (link.contains(prefix)) {
            link = link.substring(prefix.length());
        }
        if (link.contains("/app-mobile")) {
            link = link.substring("/app-mobile".length());
            prefix = prefix + "/app-mobile";
        }
        if (link.contains("/app")) {
            link = link.substring("/app".length());
            prefix = prefix + "/app";
        }

        Transaction tx = persistence.createTransaction();
        String res;
        try {
            EntityManager em = persistence.getEntityManager();

            // An existing row for the same long URL is reused, so repeated calls for one link
            // return the same key and commit nothing.
            final ShortUrl shortUrl =
                    em.createQuery("select lsl from df$ShortUrl lsl " +
                            "   where lsl.longUrl = :link", ShortUrl.class)
                            .setParameter("link", link)
                            .getFirstResult();
            if (shortUrl == null) {
                ShortUrl newLink = metadata.create(ShortUrl.class);
                // The key is built by Base62Converter from the absolute hash of the stored link
                // and the current time in milliseconds.
                String shortLinkPostfix = Base62Converter.generateSimpleString(Math.abs(link.hashCode()), timeSource.currentTimeMillis());
                newLink.setLongUrl(link);
                res = prefix + "/o?u=" + shortLinkPostfix;
                newLink.setShortUrl(shortLinkPostfix);
                em.persist(newLink);

                // Commit happens only on the create path; when a row is found, finally just ends
                // the transaction.
                tx.commit();
            } else {
                res = prefix + "/o?u=" + shortUrl.getShortUrl();
            }
        } finally {
            tx.end();
        }
        return res;
    }

    @Override
    public String getLongUrlByShortUrl(String shortLink) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            final String longUrl =
                    em.createQuery("select lsl.longUrl from df$ShortUrl lsl " +
                            "   where lsl.shortUrl = :link", String.class)
                            .setParameter("link", shortLink)
                            .getFirstResult();
            // A missing or blank mapping returns the input unchanged, so callers get back either
            // the long URL or what they sent. A found value is trimmed.
            if (!StringUtils.isNotBlank(longUrl)) {
                return shortLink;
            }
            return StringUtils.trimToEmpty(longUrl);
        } finally {
            tx.end();
        }
    }

    /**
     * Same stripping and prefix rebuilding as generateUrlByCurrentTime, but new keys are plain
     * decimal numbers from the linkNumerator sequence.
     */
    @Override
    public String generateUrlByNumerator(String prefix, String link) {
        if (link.contains(prefix)) {
            link = link.substring(prefix.length());
        }
        if (link.contains("/app-mobile")) {
            link = link.substring("/app-mobile".length());
            prefix = prefix + "/app-mobile";
        }
        if (link.contains("/app")) {
            link = link.substring("/app".length());
            prefix = prefix + "/app";
        }

        Transaction tx = persistence.createTransaction();
        String res;
        try {
            EntityManager em = persistence.getEntityManager();

            // One row is enough, because only whether a mapping exists, and its key, matters here.
            final List resList =
                    em.createQuery("select lsl from df$ShortUrl lsl " +
                            "   where lsl.longUrl = :link")
                            .setParameter("link", link)
                            .setMaxResults(1)
                            .getResultList();
            if (resList.isEmpty()) {
                ShortUrl newLink = metadata.create(ShortUrl.class);
                newLink.setLongUrl(link);

                // Draws numbers until one is not yet used as a short key, so a key already stored
                // is skipped rather than duplicated. For example, if 57 is taken, the next number
                // from the sequence is tried.
                do {
                    res = "" + uniqueNumbersAPI.getNextNumber(LINK_SERVICE_NAME);

                    final List resLinkList =
                            em.createQuery("select lsl from df$ShortUrl lsl " +
                                    "   where lsl.shortUrl = :link")
                                    .setParameter("link", res)
                                    .getResultList();
                    if (resLinkList.isEmpty()) {
                        break;
                    }
                } while (true);
                newLink.setShortUrl(res);
                res = prefix + "/o?u=" + res;
                em.persist(newLink);

                tx.commit();
            } else {
                res = prefix + "/o?u=" + ((ShortUrl) resList.get(0)).getShortUrl();
            }
        } finally {
            tx.end();
        }
        return res;
    }

    /**
     * Works like generateUrlByNumerator with a prefix, but returns the ShortUrl entity and does
     * not fold the stripped /app segments into any prefix. getShortLink builds the full link from
     * the web app URL.
     */
    @Override
    public ShortUrl createShortUrlByNumerator(String prefix, String link) {
        if (link.contains(prefix)) {
            link = link.substring(prefix.length());
        }
        if (link.contains("/app-mobile")) {
            link = link.substring("/app-mobile".length());
        }
        if (link.contains("/app")) {
            link = link.substring("/app".length());
        }

        Transaction tx = persistence.createTransaction();
        ShortUrl res;
        try {
            UniqueNumbersAPI uniqueNumbersAPI = AppBeans.get(UniqueNumbersAPI.NAME);
            EntityManager em = persistence.getEntityManager();

            final ShortUrl shortUrl =
                    em.createQuery("select lsl from df$ShortUrl lsl " +
                            "   where lsl.longUrl = :link", ShortUrl.class)
                            .setParameter("link", link)
                            .getFirstResult();
            // An existing entity is returned from inside the transaction without a commit; finally
            // still ends it.
            if (shortUrl != null) {
                return shortUrl;
            }

            res = metadata.create(ShortUrl.class);
            res.setLongUrl(link);

            String shortLink;
            do {
                shortLink = "" + uniqueNumbersAPI.getNextNumber(LINK_SERVICE_NAME);

                final List resLinkList =
                        em.createQuery("select lsl from df$ShortUrl lsl " +
                                "   where lsl.shortUrl = :link")
                                .setParameter("link", shortLink)
                                .getResultList();
                if (resLinkList.isEmpty()) {
                    break;
                }
            } while (true);
            res.setShortUrl(shortLink);
            em.persist(res);

            tx.commit();
        } finally {
            tx.end();
        }
        return res;
    }

    @Override
    public ShortUrl getShortUrlBySLink(String shortLink) {
        Transaction tx = persistence.createTransaction();
        try {

            URI uri = new URI(shortLink);
            String uriQuery = uri.getQuery();

            String key, val;
            // defaultString turns a missing query into an empty string, so the tokenizer yields
            // nothing and linkId stays null. Tokens are read in pairs, as key then value.
            StringTokenizer st = new StringTokenizer(StringUtils.defaultString(uriQuery), "=&");
            String linkId = null;
            while (st.hasMoreTokens()) {
                key = st.nextToken();
                val = st.hasMoreTokens() ? st.nextToken() : null;
                if (key.equals("u")) {
                    linkId = val;
                    break;
                }
            }
            if (linkId != null) {
                return persistence.getEntityManager()
                        .createQuery("select lsl from df$ShortUrl lsl " +
                                "   where lsl.shortUrl = :link", ShortUrl.class)
                        .setParameter("link", linkId)
                        .getSingleResult();
            }

        } catch (URISyntaxException | NoResultException ignored) {

        } finally {
            tx.end();
        }
        return null;
    }

    /**
     * Uses the configured web app URL as the prefix, so a link that starts with that URL is
     * shortened and the short link is rooted there.
     */
    @Override
    public String generateUrlByNumerator(String link) {
        GlobalConfig config = configuration.getConfig(GlobalConfig.class);
        return generateUrlByNumerator(config.getWebAppUrl(), link);
    }

    /**
     * Builds an absolute link that opens the entity's edit screen. For example, a df$Doc with id X
     * becomes webAppUrl/open?screen=df$Doc.edit&item=df$Doc-X&params=item:df$Doc-X. With
     * forCurrentUser, the current or substituted user's id is appended as the user parameter.
     */
    @Override
    public String getEditorLongUrl(Entity entity, boolean forCurrentUser) {
        GlobalConfig globalConfig = configuration.getConfig(GlobalConfig.class);

        String entityName = entity.getMetaClass().getName();
        String entityLoadInfo = entityName + "-" + entity.getId().toString();
        StringBuilder url = new StringBuilder();

        url.append(globalConfig.getWebAppUrl())
                .append("/open?")
                .append("screen=").append(entityName).append(".edit")
                .append("&item=").append(entityLoadInfo)
                .append("&params=").append("item:").append(entityLoadInfo);

        if (forCurrentUser) {
            url.append("&user=").append(userSessionSource.currentOrSubstitutedUserId());
        }

        return url.toString();
    }


    @Override
    public String getShortLink(ShortUrl shortUrl){
        GlobalConfig globalConfig = configuration.getConfig(GlobalConfig.class);
        return globalConfig.getWebAppUrl() + "/o?u=" + shortUrl.getShortUrl();
    }

    /**
     * The long URL starts with the web app URL, which generateUrlByNumerator(link) strips again
     * before storing.
     */
    @Override
    public String getEditorShortUrl(Entity entity, boolean forCurrentUser) {
        String longUrl = getEditorLongUrl(entity, forCurrentUser);

        return generateUrlByNumerator(longUrl);
    }
    /**
     * Returns a long, unshortened link that opens the folder by its id under the web app URL.
     */
    @Override
    public String getFolderLongUrl(Folder folder) {
        GlobalConfig globalConfig = configuration.getConfig(GlobalConfig.class);
        return globalConfig.getWebAppUrl() + "/open?folder=" + folder.getId();
    }
}
