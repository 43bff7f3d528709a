/*
 * Users datasource that remembers the security role from a refresh, but only while the editor has
 * marked the user field as a search picker. Later refreshes that carry "searchString" but no
 * "secRole" get the remembered role added, so search results stay limited to that role.
 */
package com.telsaria.thesis.web.ui.appointments.appointmentuser;

import com.google.common.collect.Maps;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.thesis.web.ui.appointments.UnsecuredUserDatasource;

import java.util.Map;

public class UserCollectionDatasource extends UnsecuredUserDatasource {

    protected Role secRole = null;
    protected boolean fieldIsSearchPickerField = false;

    @Override
    public void refresh(Map<String, Object> parameters) {
        // The role is cached only in search-picker mode; otherwise `secRole` stays null and
        // searches are not changed.
        if(fieldIsSearchPickerField){
            if(parameters.containsKey("secRole"))
                secRole = (Role) parameters.get("secRole");
        }
        if(parameters.containsKey("searchString")){
            Map<String, Object> params = parameters;
            if((!parameters.containsKey("secRole")) && (secRole != null)){
                // The map is copied before the role is added, so the caller's map is not modified.
                params = Maps.newHashMap(parameters);
                params.put("secRole",secRole);
            }
            super.refresh(params);
        }
        else super.refresh(parameters);
    }

    public void setFieldIsSearchPickerField(boolean fieldIsSearchPickerField) {
        this.fieldIsSearchPickerField = fieldIsSearchPickerField;
    }
}
