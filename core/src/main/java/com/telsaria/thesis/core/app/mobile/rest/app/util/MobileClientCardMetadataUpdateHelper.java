/*
 * Applies changed field values to the stored mobile client metadata of one card entity type, all
 * inside one transaction. It loads the CardMobileClientMetadata row by entity name and asks the
 * metadata manager for the card properties currently available to unload. It sets each changed
 * field on the matching property, then writes the whole property set back as JSON. Names that are
 * not available are ignored, and nothing is written when no row exists or no properties are
 * available.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.util;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.CardMobileClientMetadataCache;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;

import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(MobileClientCardMetadataUpdateHelper.NAME)
public class MobileClientCardMetadataUpdateHelper {

    public static final String NAME = "thesis_mobileClientCardMetadataUpdateHelper";

    @Inject
    protected Persistence persistence;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;

    public static final Log log = LogFactory.getLog(MobileClientCardMetadataUpdateHelper.class);

    public void updateProperties(String entityName, Map<String, Map<String, Object>> changedPropertiesByName) {
        // Null or empty input returns before any transaction is opened.
        if (MapUtils.isEmpty(changedPropertiesByName)) {
            return;
        }

        // tx.end() in finally runs on every path, including exceptions thrown before commit is
        // reached.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // If several rows match, only the first is updated. A null result skips all work, and
            // the transaction still commits.
            CardMobileClientMetadata cardMetadata = em.createQuery("select cm from ts$CardMobileClientMetadata cm where cm.entityName = :entityName", CardMobileClientMetadata.class)
                    .setParameter("entityName", entityName)
                    .getFirstResult();

            if (cardMetadata != null) {
                log.info("Updating metadata for entity '" + entityName + "'");

                // Makes sure the card metadata cache is loaded before the manager is asked for
                // available properties.
                if (!cardMobileClientMetadataCache.isCacheLoaded()) {
                    cardMobileClientMetadataCache.reloadCache();
                }

                Map<String, CardProperty> propertiesMapAvailableToUnload = mobileClientMetadataManager.
                        getCardPropertiesMapAvailableToUnload(cardMetadata.getEntityName());

                if (MapUtils.isNotEmpty(propertiesMapAvailableToUnload)) {
                    // The outer key is a property name and the inner map holds field name to new
                    // value. For example, {"p": {"f": v}} calls setValue("f", v) on the available
                    // property named p.
                    for (String propertyName : changedPropertiesByName.keySet()) {
                        CardProperty cardProperty = propertiesMapAvailableToUnload.get(propertyName);
                        if (cardProperty != null) {
                            for (Map.Entry<String, Object> propertyFieldEntry : changedPropertiesByName.get(propertyName).entrySet()) {
                                cardProperty.setValue(propertyFieldEntry.getKey(), propertyFieldEntry.getValue());
                            }
                        }
                    }

                    // Every available property is serialized, changed or not, so the stored JSON
                    // is replaced in full rather than patched.
                    String propertiesJson = mobileClientMetadataManager.convertCardPropertiesToJson(
                            Lists.newArrayList(propertiesMapAvailableToUnload.values())
                    );
                    // The row was loaded by this EntityManager within the open transaction, so the
                    // commit that follows persists the new JSON without an explicit merge.
                    cardMetadata.setProperties(propertiesJson);
                }
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }
}
