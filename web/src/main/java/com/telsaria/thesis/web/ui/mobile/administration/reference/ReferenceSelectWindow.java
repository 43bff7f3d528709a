/*
 * Dialog that lets the user pick one entity type to add as a reference, returning the chosen
 * metaclass through getSelectedMetaClass. Candidates are persistent, non-system, non-card classes
 * that have a browse screen and whose resolved name is not in alreadyAvailableReferences. Each
 * candidate's chain of qualifying ancestors is also offered. All entries are reduced to their
 * original metaclass, deduplicated, and sorted by detailed caption.
 */
package com.telsaria.thesis.web.ui.mobile.administration.reference;

import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ReferenceSelectWindow extends AbstractWindow {

    public static final String SCREEN_ID = "referenceSelectWindow";

    @Inject
    protected LookupField<MetaClass> referenceLookup;
    @Inject
    protected WindowConfig windowConfig;
    @Inject
    protected Metadata metadata;

    /**
     * isPotentialReferenceMetaClass calls contains on this list for every class, so the opener
     * must supply it.
     */
    @WindowParam
    protected List<String> alreadyAvailableReferences;
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        initLookup();
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                if (referenceLookup.getValue() == null) {
                    showNotification(getMessage("ReferenceSelectWindow.selectReferenceMsg"), Frame.NotificationType.TRAY);
                    return;
                }

                close(COMMIT_ACTION_ID);
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Ok");
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close(CLOSE_ACTION_ID);
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Cancel");
            }
        });
    }

    protected void initLookup() {
        Map<String, MetaClass> referenceMetaClassesOptionsMap = new TreeMap<>();
        Collection<MetaClass> classes = metadata.getSession().getClasses();
        // Ищем кандидатов на ссылание
        Iterable<MetaClass> potentialReferenceMetaClasses = classes.stream()
                .filter(metaClass ->
                        isPotentialReferenceMetaClass(metaClass)
                                && windowConfig.hasWindow(windowConfig.getBrowseScreenId(metaClass)))
                .collect(Collectors.toList());
        // Оставляем уникальные типы предков, а так же текущие типы
        Set<MetaClass> references = Sets.newHashSet();
        // Mapping to the original metaclass makes an extended entity and its base collapse into
        // one HashSet entry.
        for (MetaClass metaClass : potentialReferenceMetaClasses) {
            references.add(getOriginalMetaClass(metaClass));
        }
        // Ancestors skip the browse-screen check, but the walk stops at the first one that fails
        // isPotentialReferenceMetaClass. For example, with C extends B extends A and B
        // system-level, A is not added through C.
        for (MetaClass metaClass : potentialReferenceMetaClasses) {
            // ищем предков
            MetaClass ancestor = metaClass.getAncestor();
            // если предок тоже является кандидатом на ссылание, то добавляем его как уникальную ссылку
            while (ancestor != null) {
                if (isPotentialReferenceMetaClass(ancestor)) {
                    references.add(getOriginalMetaClass(ancestor));
                } else {
                    break;
                }
                ancestor = ancestor.getAncestor();
            }
        }

        for (MetaClass referenceMetaClass : references) {
            // TreeMap sorts by caption; entries sharing a detailed caption overwrite each other,
            // the last one visited winning.
            String caption = messages.getTools().getDetailedEntityCaption(referenceMetaClass);
            referenceMetaClassesOptionsMap.put(caption, referenceMetaClass);
        }
        referenceLookup.setOptionsMap(referenceMetaClassesOptionsMap);
    }

    protected boolean isPotentialReferenceMetaClass(MetaClass metaClass) {
        // Already-used references are compared by resolved name, so an extension is hidden when
        // its original is already listed.
        return !alreadyAvailableReferences.contains(ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass).getName())
                && !metadata.getTools().isSystemLevel(metaClass)
                && metadata.getTools().isPersistent(metaClass)
                // скрываем карточки
                && !Card.class.isAssignableFrom(metaClass.getJavaClass());
    }

    /**
     * The commit action refuses to close without a value, so this is non-null after a commit
     * close.
     */
    public MetaClass getSelectedMetaClass() {
        return referenceLookup.getValue();
    }

    protected MetaClass getOriginalMetaClass(MetaClass metaClass) {
        if (metaClass == null) {
            return null;
        }

        // Falls back to the given metaclass when it has no original, so a plain entity maps to
        // itself.
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
        return originalMetaClass != null ? originalMetaClass : metaClass;
    }
}
