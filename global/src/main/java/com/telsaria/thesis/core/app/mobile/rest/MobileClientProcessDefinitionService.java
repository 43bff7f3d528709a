/*
 * Declares listing the mobile process definitions available to clients, given a lastModified date.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.thesis.core.app.mobile.rest.dto.process.MobileClientProcessDefinition;

import java.util.Date;
import java.util.List;

public interface MobileClientProcessDefinitionService {

    String NAME = "thesis_mobileClientProcessDefinitionService";

    List<MobileClientProcessDefinition> getAllAvailableMobileProcessDefinitions(Date lastModified);
}
