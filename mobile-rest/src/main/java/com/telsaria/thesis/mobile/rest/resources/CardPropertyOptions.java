/*
 * Handles a JSON POST to /card-property-options/search that asks for the selectable options of one
 * property on a card type. It checks the card type id and the property name first, answering 400
 * with a plain text message when either is blank. It then flattens the optional list of other
 * property values into a name-to-value map and passes everything to the references service, whose
 * result is returned with status 200.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.google.common.collect.Maps;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientReferencesService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(CardPropertyOptions.NAME)
@RequestMapping(value = "/card-property-options", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
public class CardPropertyOptions {

    public static final String NAME = "thesis_propertyOptionsController";

    @Inject
    protected MobileClientReferencesService mobileClientReferencesService;

    @SuppressWarnings("unused")
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public ResponseEntity findOptionsForCardProperty(@RequestBody Map<String, Object> requestBody) {
        String cardTypeIdString = (String) requestBody.get("type_id");
        // A missing or blank type_id becomes null and is rejected below, but a non-blank value
        // that is not a UUID makes UUID.fromString throw IllegalArgumentException instead.
        UUID typeId = StringUtils.isNotBlank(cardTypeIdString) ? UUID.fromString(cardTypeIdString) : null;
        if (typeId == null) {
            return new ResponseEntity("'type_id' request property is not set", HttpStatus.BAD_REQUEST);
        }
        String propertyName = (String) requestBody.get("property_name");
        if (StringUtils.isBlank(propertyName)) {
            return new ResponseEntity("'property_name' request property is not set", HttpStatus.BAD_REQUEST);
        }

        // These three fields are optional; when absent they reach the service as null, and a null
        // properties list becomes an empty map.
        String propertyEntityName = (String) requestBody.get("property_entity_name");
        String searchString = (String) requestBody.get("search_string");
        List<Map<String, Object>> propertyValuesObjects = (List<Map<String, Object>>) requestBody.get("properties");

        Map<String, Object> propertyValuesMap = collectPropertyValues(propertyValuesObjects);

        return new ResponseEntity(mobileClientReferencesService.loadOptionsListForProperty(typeId, propertyName, propertyEntityName, searchString, propertyValuesMap), HttpStatus.OK);
    }

    /**
     * Turns entries such as {"property": "status", "value": 3} into the map entry status → 3; when
     * two entries share a property name, the later one overwrites the earlier.
     */
    protected Map<String, Object> collectPropertyValues(List<Map<String, Object>> dependentPropertiesValues) {
        Map<String, Object> propertyValuesMap = Maps.newHashMap();
        if (dependentPropertiesValues != null) {
            for (Map<String, Object> propertyMap : dependentPropertiesValues) {
                propertyValuesMap.put((String) propertyMap.get("property"), propertyMap.get("value"));
            }
        }
        return propertyValuesMap;
    }

}
