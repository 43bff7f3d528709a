/*
 * Runs a full-text search against the started core. The test logs in as admin, turns full-text
 * search on, saves a text file through file storage and persists a SimpleDoc with an attachment
 * that points to that file. It then drains the search queue and searches twice through
 * ThesisFtsService. Random words make each search match only this test's data, and the hit infos
 * show which property matched. The security context set by the test is cleared after it.
 */
package com.telsaria.thesis.core.fts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.fts.core.app.FtsManager;
import com.telsaria.fts.global.FtsConfig;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.fts.global.SearchResult;
import com.telsaria.fts.global.SearchResultEntry;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.ThesisFtsService;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Full-text search over the indexing configuration the core ships: a document's own text and its files' text. */
class FullTextSearchTest {

    @AfterEach
    void logout() {
        // Drops the admin session set in the test, so code run later in this JVM does not inherit
        // it.
        AppContext.setSecurityContext(null);
    }

    @Test
    void aDocumentIsFoundByItsSubjectAndByTheTextOfItsAttachedFile() throws Exception {
        CoreTestContext.start();
        AppContext.setSecurityContext(new SecurityContext(AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
        // Switched on before anything is persisted, so the saves below happen with full-text
        // search enabled.
        AppBeans.get(Configuration.class).getConfig(FtsConfig.class).setEnabled(true);
        String subjectWord = word();
        String fileWord = word();

        FileDescriptor file = new FileDescriptor();
        file.setName("memo.txt");
        file.setExtension("txt");
        file.setCreateDate(new Date());
        // The file's size is its UTF-8 byte count, which equals the character count here because
        // the random word holds only the letters a to z.
        byte[] text = ("The " + fileWord + " repairs start in spring.").getBytes(StandardCharsets.UTF_8);
        file.setSize((long) text.length);
        // The content goes into file storage first; the descriptor itself is persisted later, in
        // the transaction below.
        AppBeans.<FileStorageAPI>get(FileStorageAPI.NAME).saveFile(file, text);
        Persistence persistence = AppBeans.get(Persistence.NAME);
        SimpleDoc doc = new SimpleDoc();
        // The document kind comes from a query over kinds whose doc type is df$SimpleDoc, run in
        // its own transaction before the document exists.
        doc.setDocKind(persistence.callInTransaction(em -> em.createQuery(
                "select k from df$DocKind k where k.docType.name = 'df$SimpleDoc'", DocKind.class).getFirstResult()));
        doc.setTheme("Delivery of " + subjectWord + " turbines");
        ThesisCardAttachment attachment = new ThesisCardAttachment();
        attachment.setCard(doc);
        attachment.setName("memo.txt");
        attachment.setFile(file);
        // File, document and attachment are persisted in one transaction, so they are committed
        // together.
        persistence.runInTransaction(em -> {
            em.persist(file);
            em.persist(doc);
            em.persist(attachment);
        });
        FtsManager ftsManager = AppBeans.get("cuba_FtsManager");
        // Loops until processQueue reports 0, so every queued batch is indexed before either
        // search runs.
        while (ftsManager.processQueue() > 0) {
            // the next batch of the queue
        }

        ThesisFtsService ftsService = AppBeans.get(ThesisFtsService.NAME);
        // Both searches must return the document itself: the subject word as a hit on its theme,
        // the file word as a hit on the attachment's file property.
        assertEquals(List.of("df$SimpleDoc.theme"), hits(ftsService.search(subjectWord, null), doc));
        assertEquals(List.of("ts$CardAttachment.file"), hits(ftsService.search(fileWord, null), doc));
    }

    /** The properties of the document's hits, the only entry found. */
    private static List<String> hits(SearchResult result, SimpleDoc doc) {
        // Copied into a list so the single entry can be read by index; any count other than 1
        // fails the test.
        List<SearchResultEntry> entries = List.copyOf(result.getAllEntries());
        assertEquals(1, entries.size());
        assertEquals(doc.getId(), entries.get(0).getEntityId());
        // Returns the field names in hit order, so the caller's List.of comparison also demands
        // exactly one hit.
        return entries.get(0).getHitInfos().stream().map(HitInfo::getFieldName).collect(Collectors.toList());
    }

    /** A word no other test writes. */
    private static String word() {
        // "w" followed by ten random letters a to z, e.g. "wqkfzbnaoed"; the upper bound 'z' + 1
        // is exclusive, and 26^10 combinations make a clash with other text very unlikely.
        StringBuilder sb = new StringBuilder("w");
        new Random().ints(10, 'a', 'z' + 1).forEach(c -> sb.append((char) c));
        return sb.toString();
    }
}
