/*
 * Declares reference data reads for mobile clients: reference values, employees, users with roles
 * and typical resolutions in pages, reference lists, option lists for a card property, a single
 * employee and the current user's payload.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.thesis.core.app.mobile.rest.dto.CurrentUserPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.ReferencePayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.ReferenceValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.TypicalResolutionValue;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface MobileClientReferencesService {

    String NAME = "ts_mobileClientReferencesService";

    /**
     * Paged reads take a from date and boxed Integer firstResult and maxResults, and return a Pair
     * of the page and a Long.
     */
    Pair<List<ReferenceValue>, Long> getReferenceEntityValues(UUID referenceUuid, Date from, Integer firstResult, Integer maxResults);

    List<ReferencePayload> getAllReferences(Date lastModified);

    /**
     * Options depend on the card id, the property's meta class and property name, a search string
     * and a form context map.
     */
    List<ReferenceValue> loadOptionsListForProperty(UUID cardUuid,
                                                    String metaClassName,
                                                    String propertyName,
                                                    String searchValue,
                                                    Map<String, Object> formContext);

    Employee getEmployee(UUID employeeUuid);

    Pair<List<Employee>, Long> getAllEmployees(Date from, Integer firstResult, Integer maxResults);

    Pair<List<TsUser>, Long> getAllUsersWithRoles(Date from, Integer firstResult, Integer maxResults);

    CurrentUserPayload getCurrentUserPayload();

    Pair<List<TypicalResolutionValue>, Long> getTypicalResolutionValues(Date from, Integer firstResult, Integer maxResults);

}
