/*
 * Checks that MorphologyToolsImpl reads entity captions in a grammatical case and locale from
 * message bundles. Plain MessagesImpl and MetadataImpl are put straight into its fields, so no
 * container is needed.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.enums.MorphologyCase;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MorphologyToolsImplTest {

    private static final Locale RU = new Locale("ru");

    private final MorphologyToolsImpl tools = new MorphologyToolsImpl();

    {
        // An instance initializer runs again for each test, because JUnit makes a new test
        // instance per method.
        tools.messages = new MessagesImpl();
        tools.metadata = new MetadataImpl();
    }

    @Test
    void captionOfTheEntityInTheCaseAndLocaleAsked() {
        // Russian captions take the case ending; the English caption is the same in every case.
        // getPatternEntityCaption gives the caption of the entity's template.
        assertEquals("документа", tools.getEntityCaption(SimpleDoc.class, RU, MorphologyCase.GENITIVE));
        assertEquals("contract", tools.getEntityCaption(Contract.class, Locale.ENGLISH, MorphologyCase.ACCUSATIVE));
        assertEquals("шаблон договора", tools.getPatternEntityCaption(Contract.class, RU, MorphologyCase.ACCUSATIVE));
        // A null plural flag acts as the three-argument call, which is singular.
        assertEquals("документа", tools.getEntityCaption(SimpleDoc.class, RU, MorphologyCase.GENITIVE, null), "no plural flag: singular");
    }

    @Test
    void extendedEntityUsesTheKeysOfTheClassItReplaces() {
        // TsCard replaces the workflow Card, so its key is Card.detailedDescription.<case>
        assertEquals("карточку", tools.getEntityCaption(TsCard.class, RU, MorphologyCase.ACCUSATIVE));
    }

    @Test
    void entityWithoutCaptionGivesNull() {
        // An entity with no caption, and a plural caption that is not defined, both give null
        // rather than a fallback text.
        assertNull(tools.getEntityCaption(TaskGroup.class, RU, MorphologyCase.GENITIVE));
        assertNull(tools.getEntityCaption(SimpleDoc.class, RU, MorphologyCase.GENITIVE, true), "no plural caption");
    }
}
