/*
 * Dialog that edits which entity types a card property lets the mobile user pick from. init needs
 * the "cardProperty" and "typesToSelectOptions" parameters: the options become checkable entries,
 * and the property's stored type names are resolved back to metaclasses to pre-check them. Only
 * the commit action writes the checked types back into the same CardProperty object as metaclass
 * names, so the opener reads the result from the object it passed in.
 */
package com.telsaria.thesis.web.ui.mobile.administration.cardproperty;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Диалог выбора типов, отображаемых на диалоге выбора значения для ссылочных свойств карточек в мобильном приложении.
 *
 */
public class MobileClientCardPropertyTypesToSelectWindow extends AbstractWindow {

    @Inject
    protected Metadata metadata;
    @Inject
    protected Messages messages;
    @Inject
    protected OptionsGroup<Collection<MetaClass>, MetaClass> typesToSelectOptionsGroup;

    /**
     * Held between init and saveChanges; the commit action mutates this object rather than
     * returning a copy.
     */
    protected CardProperty cardProperty;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        getDialogOptions().setWidth(550).setHeight(300);

        // Both parameters must be present; the options collection is iterated directly below.
        cardProperty = (CardProperty) params.get("cardProperty");
        Collection<MetaClass> typesToSelectOptions = (Collection<MetaClass>) params.get("typesToSelectOptions");

        // LinkedHashMap keeps the options in the order the caller supplied them; two metaclasses
        // with the same caption would collapse into one entry, the later one winning.
        Map<String, MetaClass> optionsMap = Maps.newLinkedHashMap();
        for (MetaClass metaClass : typesToSelectOptions) {
            optionsMap.put(getOptionCaption(metaClass), metaClass);
        }
        typesToSelectOptionsGroup.setOptionsMap(optionsMap);
        typesToSelectOptionsGroup.setValue(getTypesToSelect(cardProperty));

        initWindowActions();
    }

    protected String getOptionCaption(MetaClass metaClass) {
        // For example a caption "Contract" for metaclass "ts$Contract" gives "Contract
        // (ts$Contract)", so entities with similar captions stay distinguishable.
        return String.format("%s (%s)", messages.getTools().getEntityCaption(metaClass), metaClass.getName());
    }

    protected List<MetaClass> getTypesToSelect(CardProperty cardProperty) {
        List<MetaClass> typesToSelect = Lists.newArrayList();
        // A property with no stored types yields an empty list, so nothing is pre-checked.
        if (CollectionUtils.isNotEmpty(cardProperty.getTypesToSelect())) {
            for (String metaClassName : cardProperty.getTypesToSelect()) {
                typesToSelect.add(metadata.getClass(metaClassName));
            }
        }
        return typesToSelect;
    }

    /**
     * Replaces the property's whole list rather than merging; unchecking everything stores an
     * empty list.
     */
    protected void saveChanges() {
        List<String> selectedMetaClassNames = Lists.newArrayList();

        Collection<MetaClass> selected = typesToSelectOptionsGroup.getValue();
        for (MetaClass metaClass : selected) {
            selectedMetaClassNames.add(metaClass.getName());
        }
        cardProperty.setTypesToSelect(selectedMetaClassNames);
    }

    protected void initWindowActions() {
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                // Changes are written before closing so the caller sees them once the commit close
                // fires; the close action skips this and leaves the property untouched.
                saveChanges();
                close(COMMIT_ACTION_ID);
            }
            @Override
            public String getCaption() {
                return getMessage("save");
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close(CLOSE_ACTION_ID);
            }
            @Override
            public String getCaption() {
                return getMessage("cancel");
            }
        });
    }
}
