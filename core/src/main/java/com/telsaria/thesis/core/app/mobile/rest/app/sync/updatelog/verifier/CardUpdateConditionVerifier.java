/*
 * Decides which changes to cards and to card-owned entities (attachments, roles, comments,
 * assignments, document office data) matter to the mobile client, and maps each accepted change to
 * the card whose log row must be touched. A card change counts when the card can be unloaded and
 * one of its fixed or configured unloadable properties is dirty. Configured properties come from
 * the mobile metadata manager, and some are swapped for nested office-data paths. Office-data
 * changes are checked against those nested paths once the "docOfficeData." prefix is stripped.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardComment;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("thesis_CardUpdateConditionVerifier")
public class CardUpdateConditionVerifier implements MobileClientEntityUpdateConditionVerifier {

    @Inject
    protected Metadata metadata;

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    /**
     * Maps a meta class name to a multimap from a configured property name to the property paths
     * that replace it. It is filled once after construction.
     */
    protected Map<String, Multimap<String, String>> metaPropertyRelatedPropertiesToCheck = Maps.newHashMap();

    /**
     * For df$SimpleDoc, a configured "signedBy" property is watched through two office-data paths
     * instead of directly.
     */
    @PostConstruct
    public void initRelatedMetaProperties(){
        Multimap<String, String> relatedPropertiesByMetaClass = HashMultimap.create();
        relatedPropertiesByMetaClass.put("signedBy", "docOfficeData.officeSignedBy");
        relatedPropertiesByMetaClass.put("signedBy", "docOfficeData.employeeSignedBy");
        metaPropertyRelatedPropertiesToCheck.put("df$SimpleDoc", relatedPropertiesByMetaClass);
    }

    /**
     * Checks whether a change of a card or of a card-related entity matters for the mobile client.
     *
     * @param entity      changed entity
     * @param dirtyFields names of the changed properties
     * @return true if the change has to be registered in the update log
     */
    @Override
    public boolean isEntityUpdatedForMobileClient(final Entity entity, final Collection<String> dirtyFields) {
        if (entity instanceof Card) {
            Set<String> properties = Sets.newHashSet();
            // These three card properties are always watched, on top of the configured ones.
            properties.addAll(Arrays.asList("description", "state", "deleteTs"));

            //check if card is available to be unloaded
            if (!mobileClientMetadataManager.isCardAvailableToUnload((Card) entity)) {
                return false;
            }

            properties.addAll(getCardPropertyNamesToCheck(entity));

            if(!CollectionUtils.containsAny(properties, dirtyFields)){
                return false;
            }

        } else if (entity instanceof CardAttachment) {
            // For attachments, roles and comments the dirty fields are ignored, so any change
            // counts while the owning card is unloadable and not deleted.
            final Card card = ((CardAttachment) entity).getCard();

            return mobileClientMetadataManager.isCardAvailableToUnload(card) && !card.isDeleted();
        } else if (entity instanceof CardRole) {
            final Card card = ((CardRole) entity).getCard();

            return mobileClientMetadataManager.isCardAvailableToUnload(card) && !card.isDeleted();
        } else if (entity instanceof CardComment) {
            final Card card = ((CardComment) entity).getCard();

            return mobileClientMetadataManager.isCardAvailableToUnload(card) && !card.isDeleted();
        } else if(entity instanceof DocOfficeData){
            return isDocOfficeDataUpdatedForMobileClient((DocOfficeData) entity, dirtyFields);
        } else if(entity instanceof Assignment){
            // An assignment counts only when it is new; edits to an existing assignment are
            // ignored.
            final Card card = ((Assignment) entity).getCard();
            return PersistenceHelper.isNew(entity) && mobileClientMetadataManager.isCardAvailableToUnload(card) && !card.isDeleted();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Example: if the configured properties for a card type looked up as df$SimpleDoc are number
     * and signedBy, the result is number, docOfficeData.officeSignedBy and
     * docOfficeData.employeeSignedBy. The order of the last two follows the HashMultimap and is
     * not fixed. Types with no map entry keep their configured names unchanged.
     */
    @SuppressWarnings("unchecked")
    protected List<String> getCardPropertyNamesToCheck(Entity entity) {
        String entityName = entity.getMetaClass().getName();
        List<CardProperty> properties = mobileClientMetadataManager.getCardPropertiesAvailableToUnload(entityName);
        MetaClass entityMc = metadata.getClassNN(entityName);
        MetaClass originalMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(entityMc);
        List<String> propertiesToCheck = Lists.newArrayList();
        Multimap<String, String> metaPropertyRelatedProperties = metaPropertyRelatedPropertiesToCheck.get(originalMetaClass.getName());

        if (CollectionUtils.isNotEmpty(properties)) {
            for (CardProperty property : properties) {
                String propertyName = property.getProperty();
                Collection<String> relatedProperties = (metaPropertyRelatedProperties == null) ? null : metaPropertyRelatedProperties.get(propertyName);

                if (CollectionUtils.isNotEmpty(relatedProperties)) {
                    propertiesToCheck.addAll(relatedProperties);
                } else {
                    propertiesToCheck.add(propertyName);
                }
            }
        }
        return propertiesToCheck;
    }

    /**
     * Office data counts only for an existing record whose document is set and unloadable, and
     * only when a dirty field matches one of the stripped paths.
     */
    protected boolean isDocOfficeDataUpdatedForMobileClient(DocOfficeData docOfficeData, Collection<String> dirtyFields){
        Doc doc = docOfficeData.getDoc();
        if (doc == null || !mobileClientMetadataManager.isCardAvailableToUnload(doc) || PersistenceHelper.isNew(docOfficeData)){
            return false;
        }
        List<String> docOfficeDataProperties = getDocOfficeDataPropertiesToCheck(doc);
        return CollectionUtils.isNotEmpty(docOfficeDataProperties)
                && CollectionUtils.containsAny(docOfficeDataProperties, dirtyFields);
    }

    /**
     * Example: docOfficeData.officeSignedBy becomes officeSignedBy, and paths without the prefix,
     * such as number, are dropped.
     */
    protected List<String> getDocOfficeDataPropertiesToCheck(Doc doc) {
        List<String> properties = getCardPropertyNamesToCheck(doc);
        return properties.stream()
                .filter(input -> input.startsWith("docOfficeData."))
                .map(input -> StringUtils.substringAfter(input, "docOfficeData."))
                .collect(Collectors.toList());
    }

    /**
     * Owned entities resolve to their "card" attribute and office data to its document, so the
     * card's row is touched. Other types give null, which means nothing is logged.
     */
    @Override
    public Entity getEntityForUpdate(Entity entity) {
        if (entity instanceof Card) {
            return entity;
        } else if (entity instanceof CardComment || entity instanceof CardRole ||
                entity instanceof CardAttachment || entity instanceof Assignment) {
            return entity.getValue("card");
        } else if (entity instanceof DocOfficeData){
            return ((DocOfficeData) entity).getDoc();
        }

        return null;
    }
}
