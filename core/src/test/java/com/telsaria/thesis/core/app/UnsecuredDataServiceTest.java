/*
 * Commits a Doc with a unique number through the unsecured data service, then reads it back by
 * query, by count and by id using the same service.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.Doc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The unsecured data service of external services stores and loads through the data store of the core tier. */
class UnsecuredDataServiceTest {

    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    @Test
    void aCommittedDocIsLoadedAndCountedByItsNumber() {
        UnsecuredDataService service = AppBeans.get(UnsecuredDataService.NAME);
        // A UUID suffix keeps the number unique, so a count of 1 still holds after earlier runs
        // against the same database.
        String number = "U-" + UUID.randomUUID();
        Doc doc = new Doc();
        doc.setNumber(number);
        service.commit(new CommitContext(doc), Doc.class);

        // One LoadContext is used both for loadList and for getCount, so both answer the same
        // query and parameter.
        LoadContext<Doc> ctx = new LoadContext<>(Doc.class).setView(View.LOCAL);
        ctx.setQueryString("select d from df$Doc d where d.number = :number").setParameter("number", number);
        List<Doc> loaded = service.loadList(ctx);

        assertEquals(1, loaded.size());
        assertEquals(doc.getId(), loaded.get(0).getId());
        assertEquals(1, service.getCount(ctx));
        // Loading by id alone, with no query string, must return the same Doc.
        assertEquals(doc.getId(), service.load(new LoadContext<>(Doc.class).setId(doc.getId())).getId());
    }
}
