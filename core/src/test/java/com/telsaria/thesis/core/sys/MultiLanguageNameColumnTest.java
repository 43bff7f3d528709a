/*
 * Checks the multi-language name of a numerator on its way through the data service and the
 * database. Each test starts the shared core test context, commits a numerator with English and
 * Russian captions and builds its code from the new numerator's id. The first test reads the raw
 * LOC_NAME column back over plain JDBC before loading the entity again with the local view. The
 * second test loads the entity back the same way and checks captions that contain double quotes.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MultiLanguageNameColumnTest {

    @Test
    void numeratorNameIsStoredAsTheConvertersJsonTextAndReadBack() {
        CoreTestContext.start();
        DataService dataService = AppBeans.get(DataService.NAME);
        Numerator numerator = new Numerator();
        numerator.setCode("MLS-" + numerator.getId());
        MultiLanguageString name = MultiLanguageString.createFromParameters("Incoming", "en", "Входящие", "ru");
        numerator.setLocName(name);
        dataService.commit(new CommitContext(numerator));

        // A JdbcTemplate on the persistence data source goes around the entity layer, so the
        // assertion sees the column text exactly as stored, and that text must equal the string's
        // own JSON.
        JdbcTemplate jdbc = new JdbcTemplate(AppBeans.<Persistence>get(Persistence.NAME).getDataSource());
        assertEquals(name.getJson(), jdbc.queryForObject("select LOC_NAME from DF_NUMERATOR where ID = ?", String.class, numerator.getId()));

        // Loading by id with the local view reads the column back into a MultiLanguageString, and
        // each language must then give back the caption it was created with.
        Numerator loaded = dataService.load(new LoadContext<>(Numerator.class).setId(numerator.getId()).setView(View.LOCAL));
        assertEquals("Входящие", loaded.getLocName().getLocalizedCaption("ru"));
        assertEquals("Incoming", loaded.getLocName().getLocalizedCaption("en"));
    }

    @Test
    void quotedNameIsReadBackAsGiven() {
        CoreTestContext.start();
        DataService dataService = AppBeans.get(DataService.NAME);
        Numerator numerator = new Numerator();
        numerator.setCode("MLS-" + numerator.getId());
        // Double quotes inside both captions must survive the trip to the stored text and back
        // unchanged.
        numerator.setLocName(MultiLanguageString.createFromParameters("Contract \"Supply\"", "en", "Договор \"Поставка\"", "ru"));
        dataService.commit(new CommitContext(numerator));

        Numerator loaded = dataService.load(new LoadContext<>(Numerator.class).setId(numerator.getId()).setView(View.LOCAL));
        assertEquals("Договор \"Поставка\"", loaded.getLocName().getLocalizedCaption("ru"));
        assertEquals("Contract \"Supply\"", loaded.getLocName().getLocalizedCaption("en"));
    }
}
