/*
 * Extends the filter loader for ThesisFilter components. Before the base load it passes the
 * explicitlyEnabledForEntity attribute to the filter. After initialization it applies the filter's
 * default mode and, when the filter's target component holds a table settings popup button, links
 * that button to the filter and adds its max-results actions. A stylename attribute is added to
 * the component's existing styles instead of replacing them.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.gui.xml.layout.loaders.FilterLoader;
import com.telsaria.thesis.gui.components.ThesisFilter;
import com.telsaria.thesis.web.gui.components.TableSettingsContainer;
import com.telsaria.thesis.web.gui.components.WebTableSettingsPopupButton;

import org.apache.commons.lang.BooleanUtils;
import org.dom4j.Element;

public class ThesisFilterLoader extends FilterLoader {

    @Override
    public void loadComponent() {
        String explicitlyEnabledForEntityStr = element.attributeValue("explicitlyEnabledForEntity");
        // A missing attribute or text that BooleanUtils does not read as true gives false.
        boolean explicitlyEnabled = BooleanUtils.toBoolean(explicitlyEnabledForEntityStr);
        // Set before super.loadComponent, so the flag is already in place while the base loader
        // sets up the filter.
        if (resultComponent instanceof ThesisFilter) {
            ((ThesisFilter) resultComponent).setFtsExplicitlyEnabledForEntity(explicitlyEnabled);
        }

        super.loadComponent();

        if (resultComponent instanceof ThesisFilter) {
            // Deferred to post-init so the applyTo component and its settings button exist.
            getComponentContext().addPostInitTask((context, window) -> {
                applyDefaultFilterMode(resultComponent, context);

                Component component = resultComponent.getApplyTo();
                if (component instanceof TableSettingsContainer) {
                    WebTableSettingsPopupButton tableSettings = (WebTableSettingsPopupButton)
                            ((TableSettingsContainer) component).getTableSettingsPopupButton();
                    // The bean locator and the filter are set before addFilterMaxResultsActions,
                    // which is called last.
                    if (tableSettings != null) {
                        tableSettings.setBeanLocator(beanLocator);
                        tableSettings.setFilter(resultComponent);
                        tableSettings.addFilterMaxResultsActions();
                    }
                }

            });
        }
    }

    /**
     * Delegates to the filter's own default mode; the context parameter is passed through for
     * subclasses that override this.
     */
    protected void applyDefaultFilterMode(Filter filter, ComponentLoader.Context context) {
        ((ThesisFilter) filter).applyDefaultFilterMode();
    }

    @Override
    protected void loadStyleName(Component component, Element element) {
        // Without the attribute, the component's styles are left untouched.
        if (element.attribute("stylename") != null) {
            component.addStyleName(element.attributeValue("stylename"));
        }
    }
}
