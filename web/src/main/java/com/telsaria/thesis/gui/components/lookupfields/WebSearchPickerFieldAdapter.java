/*
 * Extends the web search picker field so that its options datasource gets a search condition, its
 * query before that is remembered, and the open action is kept only when the user may open the
 * entity's edit screen. setOptionsDatasource should run before addDefaultActions, because it sets
 * isOpenActionVisible, which addDefaultActions and addAction both read. Lookup actions pass extra
 * parameters to their screen: the generic lookup screen receives the options datasource, its meta
 * class, its frame params and the initial query, while the standard lookup receives extParams.
 * Debug ids are also turned into test ids for the inner combo box and the picker buttons.
 */
package com.telsaria.thesis.gui.components.lookupfields;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.sys.TestIdManager;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebSearchPickerField;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaComboBox;
import com.telsaria.cuba.web.widgets.CubaPickerField;
import com.telsaria.cuba.web.widgets.CubaSearchSelectPickerField;
import com.telsaria.thesis.gui.components.LookupFieldOverridingTools;
import com.telsaria.thesis.gui.components.lookup.SearchPickerFieldAdapter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebSearchPickerFieldAdapter<V extends Entity> extends WebSearchPickerField<V> implements SearchPickerFieldAdapter<V> {

    /**
     * Query of the options datasource as handed in, read before the search condition is added;
     * sent as the "query" parameter to the generic lookup screen.
     */
    protected String initialDataSourceQuery;
    /**
     * Starts as true, so until setOptionsDatasource runs, an open action passes the addAction
     * filter.
     */
    protected boolean isOpenActionVisible = true;
    /**
     * Extra parameters merged into the standard lookup screen's parameters on every request; null
     * means none are added.
     */
    protected Map<String, Object> extParams;
    private boolean refreshOptionsOnLookupClose;

    @Override
    public void setOptionsDatasource(CollectionDatasource dataSource) {
        // Read first, before addSearchConditionToOptionsDataSource touches the datasource.
        initialDataSourceQuery = dataSource.getQuery();
        addSearchConditionToOptionsDataSource(dataSource);
        super.setOptionsDatasource(dataSource);
        Security security = AppBeans.get(Security.class);
        Metadata metadata = AppBeans.get(Metadata.NAME);
        // For an extended entity the permission is checked against its original meta class; when
        // there is none, the datasource's own meta class is used, so an entity named X is checked
        // as screen "X.edit".
        MetaClass original = metadata.getExtendedEntities().getOriginalMetaClass(getOptionsDatasource().getMetaClass());
        original = original == null ? getOptionsDatasource().getMetaClass() : original;
        // Affects only actions added after this call; an open action already added stays.
        isOpenActionVisible = security.isScreenPermitted(original.getName() + ".edit");
    }

    /**
     * Delegates to the "ts_lookupFieldOverridingTools" bean; subclasses can override to change how
     * the condition is added.
     */
    protected void addSearchConditionToOptionsDataSource(CollectionDatasource dataSource) {
        LookupFieldOverridingTools lookupFieldOverridingTools = AppBeans.get("ts_lookupFieldOverridingTools");
        lookupFieldOverridingTools.addSearchConditionToOptionsDataSource(dataSource);
    }

    public CubaPickerField<V> getSearchComponent() {
        return component;
    }

    @Override
    public CubaSearchSelectPickerField getComponent() {
        return (CubaSearchSelectPickerField) component;
    }

    @Override
    public String getInitialDataSourceQuery() {
        return initialDataSourceQuery;
    }

    @Override
    public void setInitialDataSourceQuery(String initialDataSourceQuery) {
        this.initialDataSourceQuery = initialDataSourceQuery;
    }

    @Override
    public void addDefaultActions(boolean useGenericLookupScreen) {
        addClearAction();
        if (useGenericLookupScreen) {
            // Lookup action bound to the "genericSearchPickerFieldLookup" screen, whose parameters
            // describe this field's options datasource.
            addAction(new LookupAction(this) {
                @Override
                public String getLookupScreen() {
                    return "genericSearchPickerFieldLookup";
                }

                @Override
                public Map<String, Object> getLookupScreenParams() {
                    Map<String, Object> screenParams = super.getLookupScreenParams();
                    // A new map replaces lookupScreenParams on each call, so entries from earlier
                    // calls do not pile up; the base params go in first, then the frame params,
                    // then the three fixed keys, so a later put wins on a shared key.
                    Map<String, Object> params = lookupScreenParams = Maps.newHashMap();
                    if (screenParams != null) {
                        params.putAll(screenParams);
                    }
                    CollectionDatasource optionsDataSource = ((SearchPickerFieldAdapter) pickerField).getOptionsDatasource();
                    params.putAll(optionsDataSource.getDsContext().getFrameContext().getParams());
                    params.put("fieldOptionsDataSource", optionsDataSource);
                    params.put("class", optionsDataSource.getMetaClass());
                    params.put("query", ((SearchPickerFieldAdapter) pickerField).getInitialDataSourceQuery());
                    return params;
                }
            });
        } else {
            addLookupAction();
        }
        // Open action is added last and only when the edit screen is permitted.
        if (isOpenActionVisible) {
            addOpenAction();
        }
    }

    @Override
    public void addAction(Action action) {
        // Only actions with the OpenAction id are filtered; all others are always passed to the
        // parent.
        if (!PickerField.OpenAction.NAME.equals(action.getId())
                || isOpenActionVisible) {
            super.addAction(action);
        }
    }

    @Override
    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }

    @Override
    public LookupAction addLookupAction() {
        LookupAction action = new LookupAction(this) {
            @Override
            public Map<String, Object> getLookupScreenParams() {
                // extParams are merged into the action's own lookupScreenParams map, creating it
                // when null; the same map is reused, so earlier entries stay and extParams
                // overwrite matching keys.
                if (extParams != null) {
                    if (lookupScreenParams == null)
                        lookupScreenParams = new HashMap<>();
                    lookupScreenParams.putAll(extParams);
                }
                return lookupScreenParams;
            }
        };
        addAction(action);
        return action;
    }

    public void setRefreshOptionsOnLookupClose(boolean refresh) {
        this.refreshOptionsOnLookupClose = refresh;
    }

    public boolean isRefreshOptionsOnLookupClose() {
        return refreshOptionsOnLookupClose;
    }

    @Override
    public void setDebugId(String id) {
        super.setDebugId(id);
        if (StringUtils.isNotEmpty(id)) {
            // Uses getDebugId() after the parent has stored the id; for debug id "f" the combo box
            // gets the test id made from "f_combobox".
            String debugId = getDebugId();
            TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();
            final CubaComboBox<V> comboBox = (CubaComboBox<V>) getComponent().getField();
            comboBox.setId(testIdManager.getTestId(debugId + "_combobox"));
        }
    }

    @Override
    protected void setPickerButtonAction(CubaButton button, Action action) {
        // For debug id "f" and action id "lookup" the button's test id is made from "f_lookup";
        // the id is set before the parent binds the action to the button.
        if (StringUtils.isNotEmpty(getDebugId())) {
            TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();
            button.setId(testIdManager.getTestId(getDebugId() + "_" + action.getId()));
        }
        super.setPickerButtonAction(button, action);
    }
}
