/*
 * Exposes the process definition listing as a service and passes the last change date unchanged to
 * MobileClientProcessDefinitionManager. A null date returns every process available to the mobile
 * client; a date returns only processes changed or soft-deleted since then, with unavailable ones
 * as stubs.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientProcessDefinitionService;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.MobileClientProcessDefinition;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientProcessDefinitionService")
public class MobileClientProcessDefinitionServiceImpl implements MobileClientProcessDefinitionService {

    @Inject
    protected MobileClientProcessDefinitionManager mobileClientProcessDefinitionManager;

    @Override
    public List<MobileClientProcessDefinition> getAllAvailableMobileProcessDefinitions(final Date lastChangeDate) {
        return mobileClientProcessDefinitionManager.getAllAvailableMobileProcessDefinitions(lastChangeDate);
    }

}
