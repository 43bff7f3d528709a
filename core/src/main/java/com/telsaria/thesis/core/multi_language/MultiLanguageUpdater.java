/*
 * Copies a plain field into a multi-language field for every entity of one JPQL entity name,
 * inside a single transaction. updateFieldsToMultiLanguage loads all rows with "select e from
 * <alias> e" and hands each one to updateFieldToMultiLanguage. That method leaves an entity alone
 * when the source is null or the target already holds multi-language JSON, so running it twice
 * does not rewrite converted rows. The changes are written on commit.
 */
package com.telsaria.thesis.core.multi_language;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.app.multi_language.MultiLanguageProvider;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(MultiLanguageUpdater.NAME)
public class MultiLanguageUpdater {

    public static final String NAME = "thesis_MultiLanguageUpdater";

    @Inject
    protected Persistence persistence;

    public void updateFieldsToMultiLanguage(String entityAlias, String simpleField, String multiLanguageField) {
        Transaction tx = persistence.createTransaction();
        try {
            List<Entity> entities = persistence.getEntityManager().createQuery(String.format("select e from %s e", entityAlias)).getResultList();
            for (Entity entity : entities) {
                updateFieldToMultiLanguage(entity, simpleField, multiLanguageField);
            }
            tx.commit();
        } finally {
            // Runs whether or not the loop threw; if an entity fails before commit is reached, the
            // transaction ends without committing any of the changes.
            tx.end();
        }
    }

    protected void updateFieldToMultiLanguage(Entity entity, String simpleField, String multiLanguageField) {
        Object simpleFieldValue = entity.getValue(simpleField);

        if (simpleFieldValue == null) {
            return;
        }

        MultiLanguageString multiLangValue = entity.getValue(multiLanguageField);
        // A target that already parses as multi-language format is kept, so existing translations
        // are never overwritten.
        if (multiLangValue != null && MultiLanguageProvider.isMultiLanguageFormat(multiLangValue.getJson())) {
            return;
        }

        String simpleString;
        if (simpleFieldValue instanceof String) {
            simpleString = (String) simpleFieldValue;
        } else if (simpleFieldValue instanceof MultiLanguageString) {
            // A source that is itself a MultiLanguageString contributes its raw JSON text as the
            // plain string.
            simpleString = ((MultiLanguageString) simpleFieldValue).getJson();
        } else {
            throw new RuntimeException(String.format("unsupported type: field %s in entity %s with type %s", simpleField, entity, simpleFieldValue.getClass()));
        }

        // createForDefaultLocale escapes the plain text for the multi-language JSON.
        entity.setValue(multiLanguageField, MultiLanguageString.createForDefaultLocale(simpleString));
    }
}
