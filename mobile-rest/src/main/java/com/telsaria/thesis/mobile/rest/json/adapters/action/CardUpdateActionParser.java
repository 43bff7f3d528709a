/*
 * Handles the update card action. It requires a properties object in the action parameters and
 * converts it, via JsonPropertiesParser and the entity's MetaClass, into a property map stored on
 * a MobileClientCardUpdateAction. Only the action id and properties are set, so sync id and skip
 * flag come solely from the request's top-level fields.
 */
package com.telsaria.thesis.mobile.rest.json.adapters.action;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardAction;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardUpdateAction;
import com.telsaria.thesis.mobile.rest.json.parser.JsonPropertiesParser;

import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(CardUpdateActionParser.NAME)
public class CardUpdateActionParser implements MobileClientCardActionParser {

    public static final String NAME = "thesis_cardUpdateActionParser";

    @Inject
    protected JsonPropertiesParser jsonPropertiesParser;

    @Override
    public List<String> getSupportedActionIds() {
        return Lists.newArrayList("update");
    }

    @Override
    public MobileClientCardAction parseAction(JsonParser p, TreeNode parametersNode, MetaClass metaClass, String actionId) throws JsonProcessingException {
        MobileClientCardUpdateAction cardUpdateAction = new MobileClientCardUpdateAction();
        cardUpdateAction.setActionId(actionId);

        // The MetaClass resolved from entity_name drives how each property is interpreted. The
        // parser also receives the JsonParser to report errors against the input.
        Map<String, Object> properties = jsonPropertiesParser.parseProperties(
                p, metaClass, getPropertiesNode(p, parametersNode), true
        );

        cardUpdateAction.setProperties(properties);
        return cardUpdateAction;
    }

    protected JsonNode getPropertiesNode(JsonParser p, TreeNode rootNode) throws JsonParseException {
        // The cast relies on the tree being built from JsonNode instances. A non-object parameters
        // node has no properties field and ends in the exception below.
        JsonNode node = ((JsonNode) rootNode).get("properties");

        if (node == null) {
            throw new JsonParseException(p, "'properties' node isn't found");
        }
        return node;
    }
}
