/*
 * Collects the request timeouts and upload size limit a mobile client needs, together with the id
 * of the default priority, into one ServerSettingsDto.
 */
package com.telsaria.thesis.mobile.rest.app;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.config.MobileClientConfig;
import com.telsaria.thesis.core.entity.Priority;
import com.telsaria.thesis.mobile.rest.dto.ServerSettingsDto;

import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(MobileRestAPIServerSettingsManager.NAME)
public class MobileRestAPIServerSettingsManager {
    public static final String NAME = "thesis_mobileRestAPIServerSettingsManager";

    @Inject
    protected MobileClientConfig mobileClientConfig;

    @Inject
    protected DefaultEntityConfig defaultEntityConfig;

    @Inject
    protected ClientConfig clientConfig;

    public ServerSettingsDto getServerSettings() {
        Priority priorityDefault = defaultEntityConfig.getPriorityDefault();
        // The default priority is optional; without one, the DTO carries a null id instead of
        // failing.
        UUID defaultPriorityId = priorityDefault != null ? priorityDefault.getId() : null;

        // The DTO setters return the DTO, so it is built and returned in one chained expression.
        return new ServerSettingsDto()
                .setRequestTimeout(mobileClientConfig.getRequestTimeout())
                .setFileRequestTimeout(mobileClientConfig.getFileRequestTimeout())
                .setMaxUploadSizeMb(clientConfig.getMaxUploadSizeMb())
                .setDefaultPriorityId(defaultPriorityId);
    }
}
