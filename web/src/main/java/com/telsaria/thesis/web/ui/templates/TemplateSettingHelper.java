/*
 * Spring bean of helpers for document and card templates. It loads doc kinds and template entities
 * through the DataService. It stores template ids as per-user settings keyed by name. It resolves
 * templates through strategy prototypes. It also builds the map from card meta classes to their
 * Templatable subclasses that the template settings datasource iterates over.
 */
package com.telsaria.thesis.web.ui.templates;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.annotation.CardBase;
import com.telsaria.thesis.core.app.DefaultTemplateConfigurationStrategy;
import com.telsaria.thesis.core.app.ThesisUserSettingService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.entity.TsCard;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(TemplateSettingHelper.NAME)
public class TemplateSettingHelper {

    public static final String NAME = "thesis_TemplateSettingHelper";

    @Inject
    protected DataService dataService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected ThesisUserSettingService userSettingService;

    @Nonnull
    public List<DocKind> getDockKindList(String type) {
        LoadContext<DocKind> ctx = new LoadContext(DocKind.class).setView("_local");
        ctx.setQueryString("select dc from df$DocKind dc where dc.docType.id in " +
                "(select dt.id from ts$CardType dt    " +
                "where dt.name = :type)").setParameter("type", type);

        return dataService.loadList(ctx);
    }

    @Nullable
    public <T extends Entity> T loadDocTemplate(String name, UUID kindId, UUID id) {
        // The entity name is resolved to its effective, possibly extended, class, while the query
        // text uses the name exactly as passed.
        LoadContext<T> ctx = new LoadContext(metadata.getExtendedEntities().getEffectiveClass(name)).setView("_local");
        // When ThesisConfig enables recompile, a "Recompile" hint is added to the load context.
        if (AppBeans.get(Configuration.class).getConfig(ThesisConfig.class).getUseRecompile()) {
            ctx.getHints().put("Recompile", true);
        }
        // Only a record flagged as a template with both the given id and the given doc kind
        // matches; with no match the result is null.
        ctx.setQueryString(
                "select d from " + name + " d " +
                "where d.template = true and d.id = :id and d.docKind.id = :kindId")
                .setParameter("id", id)
                .setParameter("kindId", kindId);

        return dataService.load(ctx);
    }

    @Nullable
    public UUID getSettingUuid(String name) {
        String value = userSettingService.loadSettingBySubstituted(name);
        if (StringUtils.isNotBlank(value))
            return UuidProvider.fromString(value);

        return null;
    }

    public void setSettingUuid(String name, UUID uuid) {
        // A null uuid is saved as a null setting value.
        userSettingService.saveSettingBySubstituted(name, uuid != null ? uuid.toString(): null);
    }

    /**
     * Creates a new prototype of the named strategy bean with the given arguments and returns the
     * template entity it loads, cast unchecked to the caller's type.
     */
    public <T extends TsCard> T loadTemplate(String strategyName, Object... params) {
        return (T) ((DefaultTemplateConfigurationStrategy) AppBeans.getPrototype(strategyName, params)).loadTemplateEntity();
    }

    public UUID getTemplateIdFromUserSettings(String strategyName, Object... params) {
        // Uses the same prototype lookup, but reads only the user setting id the strategy names
        // and resolves it through getSettingUuid.
        return getSettingUuid(((DefaultTemplateConfigurationStrategy) AppBeans.getPrototype(strategyName, params)).getTemplateUserSettingId());
    }

    /**
     * Maps each card class found under a {@link CardBase} class to its templatable counterpart.
     */
    public Map<MetaClass, MetaClass> getExtendedCardTemplatesMap() {
        Map<MetaClass, MetaClass> extendedCardsMap = Maps.newHashMap();
        MetaClass abstractCardMetaClass = metadata.getClassNN(TsCard.class);
        // For each TsCard descendant marked with CardBase, its own descendants are scanned. A
        // Templatable class is recorded as the template and any other class as the card, and later
        // ones overwrite earlier ones until both are set. Example: for descendants A and B
        // (Templatable), then C and D (plain), A is replaced by B, C becomes the card, and the
        // loop stops at D, which gives the entry C to B.
        for (MetaClass extCardMetaClass : abstractCardMetaClass.getDescendants()) {
            if (extCardMetaClass.getJavaClass().getAnnotation(CardBase.class) != null) {
                MetaClass templateMetaClass = null;
                MetaClass cardMetaClass = null;
                for (MetaClass metaClass : extCardMetaClass.getDescendants()) {
                    if (templateMetaClass != null && cardMetaClass != null)
                        break;

                    if (ArrayUtils.contains(metaClass.getJavaClass().getInterfaces(), Templatable.class)) {
                        templateMetaClass = metaClass;
                    } else {
                        cardMetaClass = metaClass;
                    }
                }
                // A base that lacks either kind of descendant adds no entry.
                if (templateMetaClass != null && cardMetaClass != null)
                    extendedCardsMap.put(cardMetaClass, templateMetaClass);
            }
        }

        return extendedCardsMap;
    }
}
