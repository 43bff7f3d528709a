/*
 * Exposes mobile client metadata as a Spring service named thesis_mobileClientMetadataService by
 * forwarding each query unchanged to MobileClientMetadataManager. It adds one reset call that goes
 * through MobileRestSettingsInitializer. The class has no state of its own beyond the two injected
 * collaborators, so each query returns exactly what the manager returns.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.metadata;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientMetadataService;
import com.telsaria.thesis.core.app.mobile.rest.MobileRestSettingsInitializer;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardKindPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardMetadataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientMetadataService")
public class MobileClientMetadataServiceImpl implements MobileClientMetadataService {

    /**
     * Every metadata query is passed through to this manager as is; the service adds no checks,
     * caching or transactions around it.
     */
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Inject
    protected MobileRestSettingsInitializer mobileRestSettingsInitializer;

    @Override
    public boolean isCardMetadataAvailableToUnload(MetaClass cardMetaClass) {
        return mobileClientMetadataManager.isCardMetadataAvailableToUnload(cardMetaClass);
    }

    public List<CardMetadataPayload> getAvailableCardTypes(Date lastChangeDate) {
        return mobileClientMetadataManager.getAvailableCardTypes(lastChangeDate);
    }

    public List<CardKindPayload> getCardKinds(Date lastChangeDate) {
        return mobileClientMetadataManager.getCardKinds(lastChangeDate);
    }

    public List<ReferenceMobileClientMetadata> getReferences() {
        return mobileClientMetadataManager.getReferences();
    }

    public List<CardProperty> getCardPropertiesAvailableToUnload(String entityName) {
        return mobileClientMetadataManager.getCardPropertiesAvailableToUnload(entityName);
    }

    public String convertCardPropertiesToJson(List<CardProperty> cardProperties) {
        return mobileClientMetadataManager.convertCardPropertiesToJson(cardProperties);
    }

    /**
     * The initializer is always called with true; what that flag changes is decided inside
     * MobileRestSettingsInitializer.
     */
    public void resetMobileClientSettings() {
        mobileRestSettingsInitializer.initializeMobileClientSettings(true);
    }
}
