/* Stand-in for the framework's GUI tier (reports add-on), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.run;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.OptionsField;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.reports.entity.ParameterType;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportInputParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The fields of a report's input parameters ("parametersBox"), one per parameter under its alias: an entity is chosen
 * from the entity's instances in a lookup, a list of entities by checking them in a list of those instances (both
 * captioned with the entity's caption), any other value typed;
 * collectParameters gives their values by alias (a list parameter's value as a list).
 */
public class InputParametersFrame extends AbstractFrame {

    @Inject
    protected BoxLayout parametersBox;

    protected Report report;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
        UiComponents uiComponents = AppBeans.get(UiComponents.NAME);
        for (ReportInputParameter parameter : report.getInputParameters()) {
            Field field;
            String caption = parameter.getAlias();
            if (parameter.getType() == ParameterType.ENTITY || parameter.getType() == ParameterType.ENTITY_LIST) {
                OptionsField<?, Entity> options;
                if (parameter.getType() == ParameterType.ENTITY_LIST) {
                    OptionsGroup<Collection<Entity>, Entity> group = uiComponents.create(OptionsGroup.class);
                    group.setMultiSelect(true);
                    options = group;
                } else {
                    options = uiComponents.create(LookupField.class);
                }
                MetaClass metaClass = AppBeans.<Metadata>get(Metadata.NAME).getClassNN(parameter.getEntityMetaClass());
                caption = AppBeans.<MessageTools>get(MessageTools.NAME).getEntityCaption(metaClass);
                LoadContext<Entity> context = new LoadContext<>(metaClass);
                context.setQueryString("select e from " + parameter.getEntityMetaClass() + " e").setMaxResults(1000);
                options.setOptionsList(AppBeans.<DataManager>get(DataManager.NAME).loadList(context));
                field = options;
            } else {
                field = uiComponents.create(TextField.class);
            }
            field.setId(parameter.getAlias());
            field.setCaption(caption);
            parametersBox.add(field);
        }
    }

    public Map<String, Object> collectParameters() {
        Map<String, Object> params = new HashMap<>();
        for (Component c : parametersBox.getOwnComponents()) {
            if (c instanceof HasValue && c.getId() != null) {
                params.put(c.getId(), ((HasValue) c).getValue());
            }
        }
        if (report != null) {
            for (ReportInputParameter parameter : report.getInputParameters()) {
                Object value = params.get(parameter.getAlias());
                if (parameter.getType() == ParameterType.ENTITY_LIST && value != null) {
                    params.put(parameter.getAlias(), new ArrayList<>((Collection<?>) value));
                }
            }
        }
        return params;
    }
}
