/*
 * Builds a ThesisTwinColumn from its screen XML element. createComponent makes the component
 * through the factory, using the element's tag name, and sets its id. loadComponent then applies
 * this component's own attributes: caption length, property and caption pairs, datasources and
 * required settings, along with the common ones. It binds the XML descriptor and frame and
 * registers a post-init task. That task first applies group properties and then checks for
 * duplicates.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.cuba.gui.xml.layout.loaders.AbstractComponentLoader;
import com.telsaria.thesis.gui.components.ThesisTwinColumn;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Class for creating ThesisTwinColumn from descriptions at the screen layout XML files.
 *
 */
public class ThesisTwinColumnLoader extends AbstractComponentLoader<ThesisTwinColumn> {

    protected void loadCaptionColumnMaxTextLength(ThesisTwinColumn component, Element element) {
        String captionColumnMaxTextLength = element.attributeValue("captionColumnMaxTextLength");
        // An absent or empty attribute keeps the component's default. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (!StringUtils.isEmpty(captionColumnMaxTextLength)) {
            component.setCaptionColumnMaxTextLength(Integer.parseInt(captionColumnMaxTextLength));
        }
    }

    protected void loadRequired(ThesisTwinColumn component, Element element) {
        String required = element.attributeValue("required");
        if (!StringUtils.isEmpty(required)) {
            // BooleanUtils.toBoolean treats "true", "on" and "yes" as true, ignoring case, and any
            // other text as false.
            component.setRequired(BooleanUtils.toBoolean(required));
        }
        String msg = element.attributeValue("requiredMessage");
        // Only a null check here, so an empty requiredMessage attribute is still resolved and set.
        if (msg != null) {
            component.setRequiredMessage(loadResourceString(msg));
        }
    }

    /**
     * Each of the four property/caption pairs is applied only when the property name is non-empty.
     * The caption goes through loadResourceString only when non-empty and is otherwise passed as
     * read. For example, groupProperty="state" with no groupCaption calls
     * setGroupProperty("state", null).
     */
    protected void loadProperties(ThesisTwinColumn component, Element element) {
        String captionProperty = element.attributeValue("captionProperty");
        String propertyCaption = element.attributeValue("propertyCaption");
        if (!StringUtils.isEmpty(captionProperty)) {
            if (!StringUtils.isEmpty(propertyCaption))
                propertyCaption = loadResourceString(propertyCaption);
            component.setCaptionProperty(captionProperty, propertyCaption);
        }

        String groupProperty = element.attributeValue("groupProperty");
        String groupCaption = element.attributeValue("groupCaption");
        if (!StringUtils.isEmpty(groupProperty)) {
            if (!StringUtils.isEmpty(groupCaption))
                groupCaption = loadResourceString(groupCaption);
            component.setGroupProperty(groupProperty, groupCaption);
        }

        String optionsGroupProperty = element.attributeValue("optionsGroupProperty");
        String optionsGroupCaption = element.attributeValue("optionsGroupCaption");
        if (!StringUtils.isEmpty(optionsGroupProperty)) {
            if (!StringUtils.isEmpty(optionsGroupCaption))
                optionsGroupCaption = loadResourceString(optionsGroupCaption);
            component.setOptionsGroupProperty(optionsGroupProperty, optionsGroupCaption);
        }

        String optionsCaptionProperty = element.attributeValue("optionsCaptionProperty");
        String optionsPropertyCaption = element.attributeValue("optionsPropertyCaption");
        if (!StringUtils.isEmpty(optionsCaptionProperty)) {
            if (!StringUtils.isEmpty(optionsPropertyCaption))
                optionsPropertyCaption = loadResourceString(optionsPropertyCaption);
            component.setOptionsCaptionProperty(optionsCaptionProperty, optionsPropertyCaption);
        }
    }

    protected void loadDatasource(ThesisTwinColumn component, Element element) {
        String datasource = element.attributeValue("datasource");
        if (!StringUtils.isEmpty(datasource)) {
            // Looks the datasource up by id in the screen's DsContext. The cast requires it to be
            // a GroupDatasource, or ClassCastException is thrown.
            Datasource ds = getComponentContext().getDsContext().get(datasource);
            component.setDatasource((GroupDatasource) ds);
        }

        String optionsDatasource = element.attributeValue("optionsDatasource");
        if (!StringUtils.isEmpty(optionsDatasource)) {
            Datasource ds = getComponentContext().getDsContext().get(optionsDatasource);
            component.setOptionsDatasource((GroupDatasource) ds);
        }
    }

    public void createComponent() {
        // The factory creates the component from the element's tag name; the cast assumes that tag
        // maps to ThesisTwinColumn.
        resultComponent = (ThesisTwinColumn) factory.create(element.getName());
        loadId(resultComponent, element);
    }

    public void loadComponent() {
        loadCaptionColumnMaxTextLength(resultComponent, element);
        loadProperties(resultComponent, element);
        loadDatasource(resultComponent, element);
        loadVisible(resultComponent, element);
        loadEditable(resultComponent, element);
        loadEnable(resultComponent, element);
        loadStyleName(resultComponent, element);
        loadHeight(resultComponent, element);
        loadWidth(resultComponent, element);
        loadAlign(resultComponent, element);
        loadRequired(resultComponent, element);

        assignXmlDescriptor(resultComponent, element);
        // Assumes the component implements Component.BelongToFrame, or the cast fails.
        assignFrame((Component.BelongToFrame) resultComponent);

        // Runs as a post-init task rather than inline, so it happens after the screen is loaded.
        // Group properties are applied before the duplicate check.
        getComponentContext().addPostInitTask((context, window) -> {
            resultComponent.applyGroupProperties();
            resultComponent.checkForDuplicate();
        });
    }
}
