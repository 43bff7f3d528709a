/*
 * Edits a MultiLanguageCaption in a dialog, with one table row per language caption and a
 * generated column that shows each row's language code. Window parameters set whether the table is
 * editable, whether the default-language caption is required, the caption used when no item is
 * passed, and the meta property whose length annotation limits the text. setItem either builds a
 * new caption or adds missing languages to the given one before binding it. postValidate runs the
 * required and length checks, and commitAndClose closes with the "commit" action id once
 * validation passes, without calling commit itself.
 */
package com.telsaria.thesis.web.ui.multi_language;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.app.multi_language.MultiLanguageHelper;
import com.telsaria.thesis.core.entity.multi_language.CaptionWithLanguage;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageCaption;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class MultiLanguageFrame extends AbstractEditor<MultiLanguageCaption> {

    @Inject
    protected GlobalConfig globalConfig;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected MultiLanguageHelper multiLanguageHelper;
    
    @Inject
    protected Table multiLanguageTable;    

    protected Collection<Locale> availableLanguages;

    protected String defaultLanguage;

    @WindowParam(name = EDITABLE)
    protected boolean editable;

    @WindowParam(name = REQUIRED)
    protected boolean required;
    
    @WindowParam(name = CAPTION)
    protected String caption;
    
    @WindowParam(name = META_PROPERTY)
    protected MetaProperty metaProperty;

    public static final String EDITABLE = "EDITABLE";
    public static final String REQUIRED = "REQUIRED";
    public static final String CAPTION = "CAPTION";
    public static final String META_PROPERTY = "META_PROPERTY";

    @Override
    public void init(Map<String, Object> params) {
        // The dialog height is fixed at 300 before the languages and table are set up.
        getDialogOptions().setHeight(300);
        
        initLanguages();
        // The default language is the first locale in the configured locale map's iteration order;
        // an empty map makes next() throw NoSuchElementException.
        Locale defaultLocale = globalConfig.getAvailableLocales().values().iterator().next();
        defaultLanguage = defaultLocale.getLanguage();
        
        // editable comes from the EDITABLE window parameter and stays false when that parameter is
        // not passed.
        multiLanguageTable.setEditable(editable);
        multiLanguageTable.repaint();

        // The language column is always a read-only label, even when the table itself is editable.
        multiLanguageTable.addGeneratedColumn("language", new Table.ColumnGenerator<CaptionWithLanguage>() {
            @Override
            public Component generateCell(CaptionWithLanguage entity) {
                Label label = componentsFactory.createComponent(Label.class);
                label.setValue(entity.getLanguage());
                return label;
            }
        });
    }
    
    protected void initLanguages() {
        // This holds the values view of the configured locale map, not a separate list.
        availableLanguages = globalConfig.getAvailableLocales().values();
    }

    @Override
    public void setItem(Entity item) {
        // With no item, a new caption is created from the CAPTION parameter (null if that
        // parameter is absent).
        if (item == null) {
            item = multiLanguageHelper.createMultiLanguageCaption(caption);
        } else {
            // A non-null item must be a MultiLanguageCaption, or the cast throws
            // ClassCastException.
            item = multiLanguageHelper.addMissingLanguages(((MultiLanguageCaption) item));
        }
        super.setItem(item);
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        if (required) {
            MultiLanguageCaption item = getItem();
            // One error is added for each row that has the default language and a blank caption,
            // so with default "en", a row ("en", "  ") fails while ("de", "") does not.
            for (final CaptionWithLanguage captionWithLanguage : item.getCaptionWithLanguageList()) {
                if (StringUtils.equals(captionWithLanguage.getLanguage(), defaultLanguage) && StringUtils.isBlank(captionWithLanguage.getCaption())) {
                    String validationError = messages.formatMessage(MultiLanguageFrame.class, "multiLanguageFrame.validationError", defaultLanguage);
                    errors.add(validationError);
                }
            }
        }

        if (metaProperty != null) {
            // The limit is the meta property's "length" annotation, and it is compared with the
            // length of the whole item's toString(), not with any single caption.
            Integer maxLength = (Integer) metaProperty.getAnnotations().get("length");
            if (maxLength != null && getItem().toString().length() > maxLength) {
                errors.add(getMessage("multiLanguageFrame.maxLengthExceedingError"));
            }
        }

        // The base checks run last, so their errors follow the ones added here.
        super.postValidate(errors);
    }

    @Override
    public void commitAndClose() {
        // On a validation failure the window stays open.
        if (!validateAll())
            return;
        close("commit", true);
    }

}
