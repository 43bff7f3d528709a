/*
 * Implementations are discovered as beans by the request adapter. It picks one by action id and
 * calls parseAction with the parameters subtree and the resolved entity MetaClass.
 */
package com.telsaria.thesis.mobile.rest.json.adapters.action;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardAction;

import java.util.List;

public interface MobileClientCardActionParser {

    List<String> getSupportedActionIds();

    MobileClientCardAction parseAction(JsonParser p, TreeNode parametersNode, MetaClass metaClass, String actionId) throws JsonProcessingException;
}
