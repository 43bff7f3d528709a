/*
 * Dialog that lets the user pick one card type and exposes its metaclass name through
 * getSelectedEntity after a commit close. Candidates are the persistent descendants of TsCard,
 * filtered by a fixed exclusion list, the caller's "excludedEntities" parameter, the
 * legal-document licence flag, the CardBase marker, @Extends overrides and Templatable classes
 * under CardBase bases. The options map keys are entity captions and the values are names resolved
 * through ExtendedEntitiesUtils.getCurrentOrOriginal, sorted alphabetically by caption.
 */
package com.telsaria.thesis.web.ui.mobile.administration.cardtypeselect;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.thesis.core.annotation.CardBase;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;

/**
 * Диалог выбора типа карточки из доступных
 *
 */
public class CardTypeSelector extends AbstractWindow {
    public static final String SCREEN_NAME = "cardTypeSelector";

    /**
     * Matched both against a metaclass's own name and against its resolved name in isAvailable.
     */
    protected List<String> excludedTypes = Lists.newArrayList("tm$TaskPattern", "df$Doc");

    @Inject
    protected LookupField<String> cardTypeSelect;
    @Inject
    protected Metadata metadata;
    @Inject
    protected LicensingService licensingService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        addAction(getCommitAction());
        addAction(getCloseAction());

        cardTypeSelect.setOptionsMap(getAvailableCardTypes(getExcludedEntities(params)));
    }

    protected Set<String> getExcludedEntities(Map<String, Object> params) {
        // Copies the caller's set so the additions below never change it; the "excludedEntities"
        // parameter must be supplied.
        Set<String> excludedEntities = Sets.newHashSet((Set<String>) params.get("excludedEntities"));
        if (!licensingService.getLegalDocIntegrationEnabled()) {
            excludedEntities.add("df$AccountDoc");
        }
        return excludedEntities;
    }

    protected Map<String, String> getAvailableCardTypes(Set<String> excludedEntities) {
        // TreeMap orders the dropdown by caption; two types with the same caption keep only the
        // last one visited.
        Map<String, String> result = new TreeMap<>();
        List<MetaClass> createdFromStudioTemplates = getCreatedFromStudioTemplates();
        for (MetaClass metaClass : metadata.getClassNN(TsCard.class).getDescendants()) {
            if (isAvailable(metaClass) && !createdFromStudioTemplates.contains(metaClass)) {
                // Exclusion is checked against the resolved name, and that same name is what the
                // dialog returns, while the caption comes from the metaclass itself.
                MetaClass originalMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass);
                if (!excludedEntities.contains(originalMetaClass.getName())) {
                    result.put(messages.getTools().getEntityCaption(metaClass), originalMetaClass.getName());
                }
            }
        }
        return result;
    }

    protected boolean isAvailable(MetaClass metaClass) {
        if (excludedTypes.contains(metaClass.getName())
                || excludedTypes.contains(ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass).getName())
                || !metadata.getTools().isPersistent(metaClass)
                || metaClass.getJavaClass().getAnnotation(CardBase.class) != null) {
            return false;
        }
        for (MetaClass descendant : metaClass.getDescendants()) {
            // The annotations map is keyed by annotation class name and here holds the extended
            // Java class as its value.
            Class extendsAnnotation = (Class) descendant.getAnnotations().get(Extends.class.getName());
            if (extendsAnnotation != null) {
                if (extendsAnnotation.equals(metaClass.getJavaClass())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects descendants of each CardBase-marked card type whose Java class directly lists
     * Templatable among its interfaces; getInterfaces does not report interfaces inherited from
     * superclasses.
     */
    protected List<MetaClass> getCreatedFromStudioTemplates() {
        List<MetaClass> result = Lists.newArrayList();
        for (MetaClass metaClass : metadata.getClassNN(TsCard.class).getDescendants()) {
            if (metaClass.getJavaClass().getAnnotation(CardBase.class) != null) {
                for (MetaClass cardBaseDescendant : metaClass.getDescendants()) {
                    if (ArrayUtils.contains(cardBaseDescendant.getJavaClass().getInterfaces(), Templatable.class))
                        result.add(cardBaseDescendant);
                }
            }
        }
        return result;
    }

    protected Action getCommitAction() {
        return new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                // With nothing chosen the dialog shows a tray notification and stays open, so a
                // commit close always has a value.
                if (cardTypeSelect.getValue() == null) {
                    showNotification(getMessage("CardTypeSelector.noCardTypeSelectedMsg"), Frame.NotificationType.TRAY);
                    return;
                }
                close(COMMIT_ACTION_ID);
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Ok");
            }
        };
    }

    protected Action getCloseAction() {
        return new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close(CLOSE_ACTION_ID);
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Cancel");
            }
        };
    }

    /**
     * Returns the resolved metaclass name from the options map, or null if the dialog was
     * cancelled before a choice.
     */
    public String getSelectedEntity() {
        return cardTypeSelect.getValue();
    }
}
