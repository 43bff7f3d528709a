/*
 * Decides whether a screen id may be opened through a link. When the application starts, it fills
 * two sets of edit-screen ids, each ending in ".edit": one from the descendants of the Card
 * metaclass, and one from the classes in getAvailableEditScreensEntities and their descendants.
 * isScreenAvailable accepts an id found in either set, among the menu screens, or in the
 * ignored-screens property. It accepts every id when the feature is disabled. Before
 * applicationStarted runs, both sets are empty, so only menu and ignored screens pass.
 */
package com.telsaria.thesis.web.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.gui.config.ThesisMenuConfig;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@ManagedBean(ScreenLinkAccessManager.NAME)
public class ScreenLinkAccessManager {

    public static final String NAME = "ts_ScreenAccessManager";

    @Inject
    protected ThesisMenuConfig menuConfig;

    @Inject
    protected Metadata metadata;

    protected Set<String> cardEditScreens = Sets.newHashSet();
    protected Set<String> entityEditScreens = Sets.newHashSet();

    @PostConstruct
    public void init() {
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                for (MetaClass metaClass : metadata.getClassNN(Card.class).getDescendants()) {
                    cardEditScreens.add(metaClass.getName() + ".edit");
                }
                for (Class clazz : getAvailableEditScreensEntities()) {
                    MetaClass originalMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(clazz);
                    entityEditScreens.add(originalMetaClass.getName() + ".edit");
                    for (MetaClass descendants : originalMetaClass.getDescendants()) {
                        entityEditScreens.add(descendants.getName() + ".edit");
                    }
                }
            }

            @Override
            public void applicationStopped() {
                // do nothing
            }
        });
    }

    public boolean isScreenAvailable(String screenId) {
        // When link access checking is disabled, every screen id is accepted.
        if (!isEnabled()) return true;

        return cardEditScreens.contains(screenId)
                || entityEditScreens.contains(screenId)
                || menuConfig.getMenuScreens().contains(screenId)
                || isIgnoredScreen(screenId);
    }

    protected boolean isIgnoredScreen(String screenId) {
        // The property is read on every call. For example, "a,b" accepts "a" and "b". Tokens are
        // not trimmed, so "a, b" does not accept "b"; StringUtils.split drops empty tokens.
        String ignoredScreensProperty = AppContext.getProperty("thesis.web.linkAccess.ignoredScreens");
        if (StringUtils.isBlank(ignoredScreensProperty)) {
            return false;
        } else {
            return Lists.newArrayList(StringUtils.split(ignoredScreensProperty, ","))
                    .contains(screenId);
        }
    }

    /**
     * Only User is listed here. Being protected, the list can be extended in a subclass to allow
     * edit screens of more entities.
     */
    protected List<Class> getAvailableEditScreensEntities() {
        return Lists.<Class>newArrayList(
            User.class
        );
    }

    protected boolean isEnabled() {
        String disabledProperty = AppContext.getProperty("thesis.web.linkAccess.disabled");
        // Only the exact, case-sensitive value "true" disables the check; "TRUE" or "yes" keeps it
        // enabled.
        return StringUtils.isBlank(disabledProperty) || !"true".equals(disabledProperty);
    }
}
