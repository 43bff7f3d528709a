/*
 * Creates and updates workflow cards from a map of property names to values sent by a mobile
 * client, doing all work in one transaction. Both createCard and updateCard pass the map to
 * setProperties. setProperties records changed persistent properties through a listener and
 * handles @Composition properties recursively, creating, merging or deleting child entities and
 * keeping one EntityUpdateResult per child. The collected result then drives validateCard through
 * beforeCreation or beforeUpdate, and any validation error aborts the transaction before commit.
 * Subclasses choose their entity through isApplicableTo and can change required properties,
 * default actors and the creation hooks.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.app.defaultprocactors.DefaultProcActorsTools;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.properties.EntityUpdateResult;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.validation.CardUpdateValidator;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.validation.ValidationResult;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.CardMobileClientMetadataCache;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CompositionEntityValue;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardCreationException;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardValidationException;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.FieldInfoContainer;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.DefaultProcActor;
import com.telsaria.workflow.core.entity.OrderFillingType;
import com.telsaria.workflow.core.entity.ProcRole;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract implementation of CardCreator
 *
 * @param <T> Card type
 */
public abstract class BaseCardCreator<T extends Card> implements CardCreator<T> {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Security security;

    @Inject
    protected Messages messages;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected DefaultProcActorsTools defaultProcActorsTools;

    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public abstract boolean isApplicableTo(CardMobileClientMetadata cardMobileClientMetadata);

    @Override
    public boolean isCreatePermittedForCurrentUser(CardMobileClientMetadata cardMobileClientMetadata) {
        // Only the entity-level CREATE permission for the metaclass named in the metadata is
        // checked here; editability of required properties is not considered.
        MetaClass cardMetaClass = metadata.getClassNN(cardMobileClientMetadata.getEntityName());
        return security.isEntityOpPermitted(cardMetaClass, EntityOp.CREATE);
    }

    @Override
    public boolean isCreatePermitted(CardMobileClientMetadata cardMobileClientMetadata) {
        // Passing a null container makes the next overload fall back to the no-argument
        // getRequiredProperties().
        return isCreatePermitted(cardMobileClientMetadata, null);
    }

    @Override
    public boolean isCreatePermitted(CardMobileClientMetadata cardMobileClientMetadata, FieldInfoContainer fieldInfoContainer) {
        MetaClass cardMetaClass = metadata.getClassNN(cardMobileClientMetadata.getEntityName());
        // When a task type or doc kind container is given, subclasses may derive required
        // properties from it. Creation is permitted only if every required property is editable
        // according to the cached mobile metadata.
        List<String> requiredProperties = (fieldInfoContainer != null) ? getRequiredProperties(cardMetaClass, fieldInfoContainer) : getRequiredProperties();
        return isPropertiesEditable(cardMobileClientMetadata, requiredProperties);
    }

    @Override
    public T createCard(CardMobileClientMetadata cardMobileClientMetadata,
                        @Nullable UUID cardId, UUID kindId,
                        Map<String, Object> properties) {
        MetaClass cardMetaClass = metadata.getClassNN(cardMobileClientMetadata.getEntityName());
        // Unchecked cast: the entity name in the metadata must resolve to a class compatible with
        // T.
        T card = (T) metadata.create(cardMetaClass);
        // A client-supplied id replaces the one assigned by metadata.create; without it the
        // generated id is kept.
        if (cardId != null)
            card.setId(cardId);
        // Property setting, child persistence, default actors and validation all share this
        // transaction; any exception skips commit, and tx.end in finally closes the transaction.
        final Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Initialization runs before client properties are applied, so a map entry for the
            // same property overrides the value set here.
            initializeNewCard(card, kindId);
            EntityUpdateResult entityUpdateResult = setCardProperties(card, properties);

            // Throws CardValidationException on errors, which skips persist and commit.
            beforeCreation(card, entityUpdateResult);

            em.persist(card);
            tx.commit();
        } catch (CardCreationException | CardValidationException e) {
            log.debug("Expected exception during the card creation");
            log.debug(e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("Unexpected exception during the card creation");
            log.error(ExceptionUtils.getStackTrace(e));
            // Any other failure is logged with its full stack trace and replaced by a generic
            // CardCreationException with status 500, so the caller never sees the original cause.
            throw new CardCreationException(messages.getMessage(BaseCardCreator.class, "CardCreationException.unexpectedError"), 500);
        } finally {
            tx.end();
        }
        // Reload the created card in a new transaction
        return persistence.createTransaction().execute(new Transaction.Callable<T>() {
            @Override
            public T call(EntityManager em) {
                // The card is read back in a fresh transaction. If it is not found, null is
                // returned and afterCreation is skipped.
                T reloadedCard = em.find(cardMetaClass.getJavaClass(), card.getId());
                if (reloadedCard != null)
                    afterCreation(reloadedCard);
                return reloadedCard;
            }
        });
    }


    @Override
    public T updateCard(T card, Map<String, Object> properties) {
        final Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // merge returns the managed instance. Reassigning card means the properties are
            // applied to that instance and it is what the method returns.
            card = em.merge(card);
            EntityUpdateResult entityUpdateResult = setCardProperties(card, properties);
            beforeUpdate(card, entityUpdateResult);
            tx.commit();
        } catch (CardCreationException | CardValidationException e) {
            log.debug("Expected exception during the card update");
            log.debug(e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("Unexpected exception during the card update");
            log.error(ExceptionUtils.getStackTrace(e));
            // Unexpected update failures become a 500 error with the update-specific message key.
            throw new CardCreationException(messages.getMessage(BaseCardCreator.class, "CardCreationException.updateUnexpectedError"), 500);
        } finally {
            tx.end();
        }

        // The returned card is the merged instance, not one reloaded after commit.
        return card;
    }

    @Override
    public void initializeNewCard(T card, UUID kindId) {
        // The substituted creator is the session's current or substituted user, while the creator
        // is the logged-in user; the two differ when one user acts for another.
        card.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        card.setCreator(userSessionSource.getUserSession().getUser());
    }

    protected void beforeCreation(T card, EntityUpdateResult entityUpdateResult) {
        // Default actors are added before validation, so the validator sees the card with its new
        // roles.
        initDefaultActors(card);

        ValidationResult validationResult = validateCard(card, entityUpdateResult);
        if (validationResult.hasErrors()) {
            throw new CardValidationException(validationResult.getErrors());
        }
    }

    protected void beforeUpdate(T card, EntityUpdateResult entityUpdateResult) {
        ValidationResult validationResult = validateCard(card, entityUpdateResult);
        if (validationResult.hasErrors()) {
            throw new CardValidationException(validationResult.getErrors());
        }
    }

    protected void afterCreation(T card) {
        // Do nothing by default
    }

    /**
     * Validation has two parts. Changed properties, as recorded by the listener during
     * setProperties, are checked first. Required properties derived from the card's task type or
     * doc kind are checked next. Both add to a single result.
     */
    protected ValidationResult validateCard(T card, EntityUpdateResult entityUpdateResult) {
        ValidationResult result = createValidationResult();

        CardUpdateValidator cardUpdateValidator = getValidator();
        cardUpdateValidator.validateChangedProperties(card, entityUpdateResult, result);
        cardUpdateValidator.validateRequiredProperties(card, getRequiredProperties(card), result);

        return result;
    }

    protected ValidationResult createValidationResult() {
        return new ValidationResult();
    }

    protected CardUpdateValidator getValidator() {
        // The validator is looked up by bean name on every call.
        return AppBeans.get("thesis_CardUpdateValidator");
    }

    protected List<String> getRequiredProperties(T card) {
        // The container is null for cards that are neither a Task nor a Doc.
        return getRequiredProperties(card.getMetaClass(), getFieldInfoContainer(card));
    }

    protected List<String> getRequiredProperties(MetaClass metaClass, FieldInfoContainer fieldInfoContainer) {
        // The default ignores both arguments; subclasses override this to make requirements depend
        // on the type or kind.
        return getRequiredProperties();
    }

    protected List<String> getRequiredProperties() {
        // A new empty list is returned on each call. An empty list means there are no required
        // properties, so isPropertiesEditable returns true.
        return Lists.newArrayList();
    }

    protected FieldInfoContainer getFieldInfoContainer(T card) {
        // Tasks take requirements from their task type and documents from their doc kind; any
        // other card gets null.
        if (card instanceof Task) {
            return ((Task)card).getTaskType();
        }
        if (card instanceof Doc) {
            return ((Doc)card).getDocKind();
        }
        return null;
    }

    protected boolean isPropertiesEditable(CardMobileClientMetadata cardMobileClientMetadata, List<String> properties) {
        // Returns early without touching the metadata cache.
        if (properties.isEmpty())
            return true;

        // The cache is queried with the name of the metaclass that
        // ExtendedEntitiesUtils.getCurrentOrOriginal resolves.
        MetaClass originalMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(cardMobileClientMetadata.getEntityName());
        List<CardProperty> cachedProperties = cardMobileClientMetadataCache.getCardMetadataProperties(originalMetaClass.getName());
        // A property counts as editable when its readonly flag is null or false, since
        // BooleanUtils.isNotTrue accepts both.
        List<String> editablePropertyNames = cachedProperties.stream()
                .filter(input -> BooleanUtils.isNotTrue(input.getReadonly()))
                .map(CardProperty::getProperty)
                .collect(Collectors.toList());

        // Example: required [subject, dueDate] with editable [subject] returns false at dueDate.
        for (String requiredProperty : properties) {
            if (!editablePropertyNames.contains(requiredProperty)) {
                return false;
            }
        }
        return true;
    }

    protected EntityUpdateResult setCardProperties(T card, Map<String, Object> properties) {
        EntityUpdateResult entityUpdateResult = new EntityUpdateResult();
        setProperties(card, properties, entityUpdateResult);
        return entityUpdateResult;
    }

    protected void setProperties(Entity entity, Map<String, Object> properties, EntityUpdateResult entityUpdateResult) {
        // The listener stays attached for the whole loop, so every setValueEx on this entity
        // records changed persistent properties into this result. It is removed once all
        // properties are applied.
        Instance.PropertyChangeListener valueListener = createListener(entityUpdateResult);
        entity.addPropertyChangeListener(valueListener);

        for (String propertyName : properties.keySet()) {
            Object value = properties.get(propertyName);
            MetaClass entityMetaClass = entity.getMetaClass();
            // Names may be dotted paths. An unresolvable name fails with a CardCreationException
            // and status 400, naming the property and the entity caption.
            MetaPropertyPath propertyPath = entityMetaClass.getPropertyPath(propertyName);
            MetaProperty metaProperty = (propertyPath != null) ? propertyPath.getMetaProperty() : null;
            if (metaProperty == null) {
                throw new CardCreationException(messages.formatMessage(getClass(), "Exception.cardPropertyNotExistMsg", propertyName, messages.getTools().getEntityCaption(entityMetaClass)), 400);
            }
            if (isCompositionProperty(metaProperty)) {
                // Child results are grouped per composition property name, and the list is created
                // the first time that property is seen.
                List<EntityUpdateResult> compositionEntityUpdateResults = entityUpdateResult.getCompositionUpdateResultsMap().get(propertyName);
                if (compositionEntityUpdateResults == null) {
                    compositionEntityUpdateResults = Lists.newArrayList();
                    entityUpdateResult.getCompositionUpdateResultsMap().put(propertyName, compositionEntityUpdateResults);
                }
                String inversePropertyName = null;
                // The inverse property lets newly created children point back to their owner.
                if (metaProperty.getInverse() != null) {
                    inversePropertyName = metaProperty.getInverse().getName();
                }

                // The owner is the entity itself for a plain name, or the value at the path prefix
                // for a dotted name.
                Object inversePropertyValue = getCompositionInversePropertyValue(entity, propertyPath);

                if (isCollectionProperty(metaProperty)) {
                    Collection<Entity> compositionPropertyValue = entity.getValueEx(propertyName);
                    // A missing collection is replaced with a new instance of the property's
                    // declared type and set on the entity. Creation failures become a 500 error.
                    if (compositionPropertyValue == null) {
                        try {
                            compositionPropertyValue = newCollectionInstance(metaProperty.getJavaType());
                            entity.setValueEx(propertyName, compositionPropertyValue);
                        } catch (Exception e) {
                            throw new CardCreationException("Error creating collection for property " + propertyName, 500);
                        }
                    }
                    // The value must be a List of CompositionEntityValue. Any other type fails
                    // with a ClassCastException, which the outer catch in createCard or updateCard
                    // turns into a 500 error.
                    List<CompositionEntityValue> compositionEntityValues = (List) value;
                    // Every existing child starts as a removal candidate, and children matched by
                    // id in the incoming list are kept. Example: existing A and B with incoming A
                    // and C updates A, creates C and deletes B.
                    List<Entity> toRemove = Lists.newArrayList();
                    if (compositionPropertyValue != null)
                        toRemove.addAll(compositionPropertyValue);

                    for (CompositionEntityValue compositionEntityValue : compositionEntityValues) {
                        Entity compositionEntity = find(compositionPropertyValue, compositionEntityValue.getId());
                        if (compositionEntity != null)
                            toRemove.remove(compositionEntity);

                        Entity updatedEntity = processCompositionEntityValue(inversePropertyName, inversePropertyValue, compositionEntity, compositionEntityValue, compositionEntityUpdateResults);
                        // Only newly created children are added, because matched children are
                        // already in the collection.
                        if (PersistenceHelper.isNew(updatedEntity))
                            compositionPropertyValue.add(updatedEntity);
                    }

                    // Children the client omitted are deleted from the collection and the database
                    // and marked removed in the results.
                    removeCompositionEntities(compositionPropertyValue, toRemove, compositionEntityUpdateResults);
                } else {
                    // For a single composition, a null value clears the reference and no child is
                    // processed.
                    Entity compositionEntity = entity.getValueEx(propertyName);
                    CompositionEntityValue compositionEntityValue = (CompositionEntityValue) value;
                    Entity updatedEntity = null;
                    if (compositionEntityValue != null) {
                        updatedEntity = processCompositionEntityValue(inversePropertyName, inversePropertyValue, compositionEntity, compositionEntityValue, compositionEntityUpdateResults);
                    }
                    entity.setValueEx(propertyName, updatedEntity);
                    // When the child changes identity (a different id, or cleared), the old child
                    // is deleted and recorded as removed.
                    if (compositionEntity != null && !compositionEntity.equals(updatedEntity)) {
                        persistence.getEntityManager().remove(compositionEntity);
                        compositionEntityRemoved(compositionEntityUpdateResults, compositionEntity);

                    }
                }
            } else {
                setEntityProperty(entity, propertyName, value);
            }
        }

        entity.removePropertyChangeListener(valueListener);
    }

    protected void setEntityProperty(Entity entity, String propertyName, Object value) {
        // BigDecimal values with different scale are not equal
        if (value instanceof BigDecimal) {
            BigDecimal prevValue = entity.getValueEx(propertyName);
            // Example: a stored 10.0 and an incoming 10.00 compare as equal, so nothing is set and
            // the listener records no change.
            if (prevValue != null && ((BigDecimal)value).compareTo(prevValue) == 0) {
                return;
            }
        }
        entity.setValueEx(propertyName, value);
    }

    protected Collection newCollectionInstance(Class<? extends Collection> clazz) throws IllegalAccessException, InstantiationException {
        // Concrete classes are instantiated through their no-argument constructor. Interfaces map
        // to ArrayList for List and HashSet for Set, and any other interface raises
        // IllegalArgumentException.
        if (!clazz.isInterface()) {
            return clazz.newInstance();
        } else {
            if (List.class.isAssignableFrom(clazz)) {
                return new ArrayList();
            } else if (Set.class.isAssignableFrom(clazz)) {
                return new HashSet();
            } else {
                throw new IllegalArgumentException("Collections of type" + clazz.getName() + " not supported");
            }
        }

    }

    protected Instance.PropertyChangeListener createListener(final EntityUpdateResult entityUpdateResult) {
        // Only the property name is recorded. Unknown or non-persistent properties are ignored,
        // and the null-safe ObjectUtils.equals check skips writes of an identical value.
        return e -> {
            String property = e.getProperty();
            MetaProperty metaProperty = e.getItem().getMetaClass().getProperty(property);
            if (metaProperty == null || !metadata.getTools().isPersistent(metaProperty)) {
                return;
            }

            if (!ObjectUtils.equals(e.getPrevValue(), e.getValue())) {
                entityUpdateResult.getChangedProperties().add(property);
            }
        };
    }

    protected Entity processCompositionEntityValue(String inversePropertyName, Object inversePropertyValue, Entity compositionEntity, CompositionEntityValue compositionEntityValue, List<EntityUpdateResult> compositionEntityUpdateResults) {
        UUID id = compositionEntityValue.getId();
        Map<String, Object> compositionProperties = compositionEntityValue.getProperties();

        boolean isNew = false;
        // A child counts as new when there is no existing child or its id differs. It is created
        // with the client's id and, if present, the back-reference to the owner.
        if (compositionEntity == null || !id.equals(compositionEntity.getId())) {
            isNew = true;
            compositionEntity = metadata.create(compositionEntityValue.getMetaClass());

            compositionEntity.setValue("id", id);
            if (inversePropertyName != null) {
                compositionEntity.setValue(inversePropertyName, inversePropertyValue);
            }
        }

        // Results are keyed by child id, so a repeated id within one request updates a single
        // record.
        EntityUpdateResult entityUpdateResult = getOrInsertEntityUpdateResult(compositionEntityUpdateResults, id);
        entityUpdateResult.setNew(isNew);
        // Recursion lets children carry their own compositions, each with its own listener and
        // result.
        setProperties(compositionEntity, compositionProperties, entityUpdateResult);

        // New children are persisted and existing ones merged in the current transaction's
        // EntityManager.
        if (isNew) {
            persistence.getEntityManager().persist(compositionEntity);
        } else {
            persistence.getEntityManager().merge(compositionEntity);
        }

        return compositionEntity;
    }

    /**
     * Linear search by id; when no record exists, a new one with that id is appended and returned.
     */
    protected EntityUpdateResult getOrInsertEntityUpdateResult(List<EntityUpdateResult> entityUpdateResults, UUID id) {
        EntityUpdateResult result = null;
        for (EntityUpdateResult entityUpdateResult : entityUpdateResults) {
            if (id.equals(entityUpdateResult.getId())) {
                result = entityUpdateResult;
                break;
            }
        }
        if (result == null) {
            result = new EntityUpdateResult();
            result.setId(id);
            entityUpdateResults.add(result);
        }
        return result;
    }

    protected void removeCompositionEntities(Collection<Entity> compositionPropertyValue, List<Entity> toRemove, List<EntityUpdateResult> compositionEntityUpdateResults) {
        // Each child is removed from the owner's collection and deleted, then marked removed in
        // the results.
        for (Entity entity : toRemove) {
            compositionPropertyValue.remove(entity);
            persistence.getEntityManager().remove(entity);
            compositionEntityRemoved(compositionEntityUpdateResults, entity);
        }
    }

    protected void compositionEntityRemoved(List<EntityUpdateResult> entityUpdateResults, Entity entity) {
        // The cast requires the child's id to be a UUID.
        EntityUpdateResult entityUpdateResult = getOrInsertEntityUpdateResult(entityUpdateResults, (UUID)entity.getId());
        entityUpdateResult.setRemoved(true);
    }

    protected Object getCompositionInversePropertyValue(Entity entity, MetaPropertyPath propertyPath) {
        String[] path = propertyPath.getPath();
        if (path.length <= 1) {
            return entity;
        } else {
            // Example: path [a, b, c] joins to "a.b.c" and yields the value at "a.b".
            String inverseProperty = StringUtils.substringBeforeLast(StringUtils.join(path, "."), ".");
            return entity.getValueEx(inverseProperty);
        }
    }

    protected boolean isCompositionProperty(MetaProperty metaProperty) {
        // Composition is decided solely by the @Composition annotation on the property.
        return metaProperty.getAnnotatedElement().isAnnotationPresent(Composition.class);
    }

    protected boolean isCollectionProperty(MetaProperty metaProperty) {
        return metaProperty.getRange().getCardinality().isMany();
    }

    protected Entity find(Collection<Entity> entities, UUID id) {
        // Returns null for a null or empty collection, which makes the caller treat the incoming
        // value as a new child.
        if (CollectionUtils.isEmpty(entities)) {
            return null;
        }

        for (Entity entity : entities) {
            if (entity.getId().equals(id)) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Disabled by default; subclasses return true to have default actors added on creation.
     */
    protected boolean isDefaultActorsCreationNeeded() {
        return false;
    }

    /**
     * Initialize default actors for the card
     */
    protected void initDefaultActors(T card) {
        // Skipped when disabled or when the card has no process, since default actors are looked
        // up per process.
        if (!isDefaultActorsCreationNeeded() || card.getProc() == null)
            return;

        //noinspection unchecked
        List<TsDefaultProcActor> defaultProcActors = defaultProcActorsTools.getDefaultActorsForCard(card, card.getProc());
        if (card.getRoles() == null)
            card.setRoles(new ArrayList<CardRole>());

        Map<String, Integer> sortOrderByRoleCode = Maps.newHashMap();

        for (DefaultProcActor dpa : defaultProcActors) {
            CardRole cr = createCardRoleFromDefaultProcActor(dpa);
            cr.setCard(card);

            // Sequential roles get increasing sort orders, others share the first one
            Integer sortOrder = sortOrderByRoleCode.get(cr.getCode());
            // Example: three actors with role code X give sort orders 1, 2, 3 when the role fills
            // sequentially, and 1, 1, 1 otherwise.
            if (sortOrder == null) {
                sortOrder = 1;
            } else {
                ProcRole procRole = cr.getProcRole();
                if (procRole != null &&
                        (OrderFillingType.SEQUENTIAL.equals(procRole.getOrderFillingType()))) {
                    sortOrder = sortOrder + 1;
                }
            }
            sortOrderByRoleCode.put(cr.getCode(), sortOrder);
            cr.setSortOrder(sortOrder);

            card.getRoles().add(cr);
            // Each role is persisted explicitly as well as being added to the card's roles.
            persistence.getEntityManager().persist(cr);
        }
    }

    protected CardRole createCardRoleFromDefaultProcActor(DefaultProcActor defaultProcActor) {
        // The role copies its process role, code, user and email flag from the default actor. The
        // caller must link it to the card.
        CardRole cardRole = metadata.create(CardRole.class);
        cardRole.setProcRole(defaultProcActor.getProcRole());
        cardRole.setCode(defaultProcActor.getProcRole().getCode());
        cardRole.setUser(defaultProcActor.getUser());
        cardRole.setNotifyByEmail(defaultProcActor.getNotifyByEmail());
        return cardRole;
    }
}
