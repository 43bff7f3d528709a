package com.telsaria.thesis.core;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.entity.Doc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataServiceTest {

    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    @Test
    void committedDocIsLoadedBackByQueryOnItsNumber() {
        DataService dataService = AppBeans.get(DataService.NAME);
        String number = "T-" + UUID.randomUUID();
        Doc doc = new Doc();
        doc.setNumber(number);
        doc.setComment("committed through DataService");

        Set<Entity> committed = dataService.commit(new CommitContext(doc));
        assertEquals(1, committed.size());

        LoadContext<Doc> ctx = new LoadContext<>(Doc.class).setView(View.LOCAL);
        ctx.setQueryString("select d from df$Doc d where d.number = :number").setParameter("number", number);
        List<Doc> loaded = dataService.loadList(ctx);

        assertEquals(1, loaded.size());
        assertEquals(doc.getId(), loaded.get(0).getId());
        assertEquals("committed through DataService", loaded.get(0).getComment());

        ctx.getQuery().setParameter("number", number + "-other");
        assertTrue(dataService.loadList(ctx).isEmpty());
    }

    @Test
    void committingAStoredDocAgainUpdatesIt() {
        DataService dataService = AppBeans.get(DataService.NAME);
        Doc doc = new Doc();
        doc.setNumber("T-" + UUID.randomUUID());
        doc.setComment("first");
        Doc stored = (Doc) dataService.commit(new CommitContext(doc)).iterator().next();

        stored.setComment("second");
        dataService.commit(new CommitContext(stored));

        LoadContext<Doc> ctx = new LoadContext<>(Doc.class).setView(View.LOCAL);
        ctx.setId(doc.getId());
        Doc loaded = dataService.load(ctx);
        assertEquals("second", loaded.getComment());
        assertEquals(1, dataService.loadList(new LoadContext<>(Doc.class).setView(View.LOCAL)
                .setQuery(new LoadContext.Query("select d from df$Doc d where d.number = :n").setParameter("n", doc.getNumber()))).size());
    }
}
