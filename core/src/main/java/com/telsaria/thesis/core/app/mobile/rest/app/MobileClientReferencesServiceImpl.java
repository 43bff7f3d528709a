/*
 * Serves reference data, typical resolutions, employees, users and property option lists to a
 * mobile client by building JPQL strings and running them under the current user's security
 * constraints. The paged list methods all go through loadEntities, which takes its select query,
 * and a count query when paging, from getAllEntitiesQueryString. Given a last-change date, that
 * query returns rows recorded in the update log, or soft-deleted, after that date; otherwise it
 * returns only rows that are not deleted. loadOptionsListForProperty resolves a card property path
 * to its entity class, adds the name search and the property's query filter, binds the dependent
 * values as parameters and returns at most 100 id/name pairs. Single records load through
 * loadEntity with the "mobile-client" view.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientReferencesService;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadPropertiesBuilder;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.CurrentUserInfo;
import com.telsaria.thesis.core.app.mobile.rest.dto.CurrentUserPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.ReferencePayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.ReferenceValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.TypicalResolutionValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EntityPropertyType;
import com.telsaria.thesis.core.app.mobile.rest.exception.AbstractRestApiException;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardPropertyOptionsLoadingException;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.TypicalResolution;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.utils.NewTx;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service("ts_mobileClientReferencesService")
public class MobileClientReferencesServiceImpl implements MobileClientReferencesService {

    /**
     * Name of the soft-deletion timestamp property. An entity counts as soft-deletable when its
     * metaclass has a property with this name, and that decides both the query filter and whether
     * delete_ts is copied into the output.
     */
    protected static final String DELETE_TS_FIELD = "deleteTs";
    /**
     * Named parameter used by the name-pattern search clause; loadOptionsListForProperty binds it
     * to the lower-cased search text wrapped in % wildcards.
     */
    private static final String NAME_PATTERN_SEARCH_PARAM = "namePatternSearchValue";
    @Inject
    protected Persistence persistence;
    @Inject
    protected PersistenceSecurity persistenceSecurity;
    @Inject
    protected Metadata metadata;
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Messages messages;
    @Inject
    protected CardPayloadPropertiesBuilder cardPayloadPropertiesBuilder;
    @Inject
    protected MetadataTools metadataTools;

    protected Log log = LogFactory.getLog(MobileClientReferencesServiceImpl.class);

    /**
     * A null id returns an empty list with total 0. Failures are only logged, so the caller gets
     * the values built before the failure (usually none) and never an exception.
     */
    @Override
    public Pair<List<ReferenceValue>, Long> getReferenceEntityValues(UUID referenceMetadataId, Date lastChangeDate,
                                                                     Integer offset, Integer maxResults) {
        List<ReferenceValue> referenceValues = Lists.newArrayList();
        Long totalResults = 0L;
        if (referenceMetadataId == null) {
            return new Pair<>(referenceValues, totalResults);
        }
        log.debug("Loading references data for id " + referenceMetadataId);
        // The transaction is ended in the finally block on every path, so em.find below always
        // runs inside it.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            ReferenceMobileClientMetadata referenceMetadata = em.find(ReferenceMobileClientMetadata.class,
                    referenceMetadataId);
            if (referenceMetadata != null) {
                // The non-null lookup fails rather than returning null for an unknown entity name;
                // such a failure lands in the broad catch below and is only logged.
                MetaClass referenceEntityMetaClass = metadata.getClassNN(referenceMetadata.getEntityName());
                // A null view and a null orderBy make loadEntities use the default view and order
                // by the name-pattern properties.
                Pair<List<Entity>, Long> referenceEntities = loadEntities(referenceEntityMetaClass.getJavaClass(),
                        lastChangeDate, offset, maxResults, null, null);
                List<Entity> referenceEntityValues = referenceEntities.getFirst();
                totalResults = referenceEntities.getSecond();
                if (CollectionUtils.isNotEmpty(referenceEntityValues)) {
                    // Checked once per metaclass rather than per row; for entities without
                    // deleteTs, delete_ts is left null in every value.
                    boolean isSoftDeleteEntity = referenceEntityMetaClass.getProperty(DELETE_TS_FIELD) != null;
                    for (Entity referenceEntityValue : referenceEntityValues) {
                        referenceValues.add(
                                new ReferenceValue()
                                        .setId((UUID) referenceEntityValue.getId())
                                        .setValue(metadataTools.getInstanceName(referenceEntityValue))
                                        .setDelete_ts(isSoftDeleteEntity ? (Date) referenceEntityValue.getValue(DELETE_TS_FIELD) : null)
                        );
                    }
                }
            } else {
                log.debug("There is no reference metadata for id " + referenceMetadataId);
            }
        } catch (Exception e) {
            log.error("Exception during reference data loading");
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
        return new Pair<>(referenceValues, totalResults);
    }

    /**
     * Each reference's values are loaded without paging, so loadEntities skips its count query,
     * and the total is dropped here.
     */
    @Override
    public List<ReferencePayload> getAllReferences(Date lastChangeDate) {
        List<ReferenceMobileClientMetadata> references = mobileClientMetadataManager.getReferences();
        List<ReferencePayload> payloads = Lists.newArrayList();
        for (ReferenceMobileClientMetadata referenceMetadata : references) {
            List<ReferenceValue> referenceEntityValues = getReferenceEntityValues(referenceMetadata.getId(),
                    lastChangeDate, null, null).getFirst();
            payloads.add(
                    new ReferencePayload()
                    .setId(referenceMetadata.getId())
                    .setEntityName(referenceMetadata.getEntityName())
                    .setValues(referenceEntityValues)
            );
        }
        return payloads;
    }

    /**
     * Uses the same date and paging rules as getReferenceEntityValues; deleteTs is copied for
     * every row, so rows deleted after lastChangeDate reach the client with a non-null delete_ts.
     */
    @Override
    public Pair<List<TypicalResolutionValue>, Long> getTypicalResolutionValues(Date lastChangeDate, Integer offset,
                                                                               Integer maxResults) {
        Pair<List<TypicalResolution>, Long> typicalResolutions = loadEntities(metadata.getClassNN(TypicalResolution.class).getJavaClass(),
                lastChangeDate, offset, maxResults, null, null);
        List<TypicalResolution> typicalResolutionEntities = typicalResolutions.getFirst();
        Long totalResults = typicalResolutions.getSecond();
        List<TypicalResolutionValue> typicalResolutionValues = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(typicalResolutionEntities)) {
            for (TypicalResolution typicalResolution : typicalResolutionEntities) {
                typicalResolutionValues.add(
                        new TypicalResolutionValue()
                                .setId(typicalResolution.getId())
                                .setName(typicalResolution.getName())
                                .setText(typicalResolution.getText())
                                .setDelete_ts(typicalResolution.getDeleteTs())
                );
            }
        }
        return new Pair<>(typicalResolutionValues, totalResults);
    }

    /**
     * An unknown card type, an unknown or non-entity property, an invalid subclass or an unbound
     * query parameter raise a 400 error; any other failure is logged and turned into a 500 error.
     */
    @Override
    public List<ReferenceValue> loadOptionsListForProperty(UUID cardTypeId, String property, String propertyEntityName,
                                                           String searchString, Map<String, Object> dependentPropertiesValues) {
        // The card metadata is looked up before the transaction below is opened.
        CardMobileClientMetadata cardMobileClientMetadata = NewTx.find(CardMobileClientMetadata.class, cardTypeId);
        if (cardMobileClientMetadata == null) {
            throw new CardPropertyOptionsLoadingException(messages.getMessage(MobileClientReferencesServiceImpl.class,
                    "Exception.cardTypeNotFoundMsg"), HttpStatus.BAD_REQUEST.value());
        }
        CardProperty cardProperty = findReferenceCardProperty(cardMobileClientMetadata, property);
        // This cast cannot fail, because findReferenceCardProperty rejects properties whose type
        // is not an EntityPropertyType.
        String entityName = ((EntityPropertyType) cardProperty.getType()).getEntityName();
        MetaClass entityMetaClass = metadata.getClass(entityName);
        if (entityMetaClass == null) {
            throw new CardPropertyOptionsLoadingException(String.format("Can't find entity class: %s ", entityName),
                    HttpStatus.BAD_REQUEST.value());
        }
        // The caller may narrow the query to a subclass of the property's declared entity. An
        // unknown class, or one not assignable to the declared class, is rejected with a 400
        // error.
        if (StringUtils.isNotBlank(propertyEntityName)) {
            MetaClass specifiedMetaClass = metadata.getClass(propertyEntityName);
            if (specifiedMetaClass == null || !entityMetaClass.getJavaClass().isAssignableFrom(specifiedMetaClass.getJavaClass()))
                throw new CardPropertyOptionsLoadingException(String.format("Invalid specified entity class: %s ",
                        propertyEntityName), HttpStatus.BAD_REQUEST.value());
            entityMetaClass = specifiedMetaClass;
        }

        MetaClass propertyMetaClass = entityMetaClass;
        Transaction tx = persistence.getTransaction();
        try {
            // The inner catch passes REST exceptions through unchanged and wraps everything else
            // as a 500 error. The outer finally ends the transaction on every path, including the
            // normal return.
            try {
                List<ReferenceValue> values = Lists.newArrayList();
                // The base query is "select e from <name> e " (with distinct for Card subclasses).
                // The transformer appends where clauses and records the parameter names they
                // introduce.
                QueryTransformer transformer = QueryTransformerFactory.createTransformer(getOptionsListQueryString(propertyMetaClass));
                if (StringUtils.isNotBlank(searchString)) {
                    transformer.addWhere(getNamePatternSearchClause(propertyMetaClass, searchString));
                }
                String queryFilter = cardProperty.getQueryFilter();
                if (StringUtils.isNotBlank(queryFilter)) {
                    // The card property's query filter may refer to named parameters; these are
                    // bound below from dependentPropertiesValues.
                    transformer.addWhere(queryFilter);
                }

                Map<String, Object> queryParams = Maps.newHashMap();
                Set<String> addedParams = transformer.getAddedParams();
                if (CollectionUtils.isNotEmpty(addedParams) && MapUtils.isNotEmpty(dependentPropertiesValues)) {
                    for (String paramName : addedParams) {
                        // Only parameters that appear in the dependent map are bound, each parsed
                        // against the card entity's metaclass. Parameters left unbound are caught
                        // by isValidQueryParams below.
                        if (dependentPropertiesValues.containsKey(paramName)) {
                            queryParams.put(paramName, parseParamValue(cardMobileClientMetadata, paramName,
                                    dependentPropertiesValues.get(paramName)));
                        }
                    }
                }
                // For example, the search text "Abc" binds the parameter to "%abc%", which matches
                // the lower-cased fields case-insensitively.
                if (StringUtils.isNotBlank(searchString) && addedParams != null
                        && addedParams.contains(NAME_PATTERN_SEARCH_PARAM)) {
                    queryParams.put(NAME_PATTERN_SEARCH_PARAM, "%" + searchString.toLowerCase() + "%");
                }
                // Every parameter the added clauses refer to must have a value. A missing one
                // becomes a 400 error here instead of a failure when the query runs.
                if (!isValidQueryParams(addedParams, queryParams.keySet())) {
                    throw new CardPropertyOptionsLoadingException(messages.formatMessage(getClass(), "ReferenceValuesLoading.unableToLoadValuesForProperty", property),
                            HttpStatus.BAD_REQUEST.value());
                }
                String queryString = transformer.getResult();
                // The ordering is appended to the transformed string, so it follows every added
                // where clause.
                queryString += getOrderByClause(propertyMetaClass);
                Query query = persistence.getEntityManager().createQuery(queryString);
                // The current user's security constraints are applied before the parameters are
                // bound and the query is run.
                persistenceSecurity.applyConstraints(query);
                for (Map.Entry<String, Object> paramEntry : queryParams.entrySet()) {
                    query.setParameter(paramEntry.getKey(), paramEntry.getValue());
                }
                // Results are capped at 100 with no offset, so rows beyond the cap can only be
                // reached by narrowing the search string.
                query.setMaxResults(100);
                List<Entity> resultList = query.getResultList();
                for (Entity entity : resultList) {
                    values.add(
                            new ReferenceValue()
                                    .setId((UUID) entity.getId())
                                    .setValue(metadataTools.getInstanceName(entity))
                    );
                }
                return values;
            } catch (AbstractRestApiException e) {
                throw e;
            } catch (Exception e) {
                log.error("Exception during property options list loading", e);
                throw new CardPropertyOptionsLoadingException(messages.formatMessage(MobileClientReferencesServiceImpl.class,
                        "ReferenceValuesLoading.loadingException", property),
                        HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        } finally {
            tx.end();
        }
    }

    /**
     * Returns true when every added parameter is bound, and also when addedParams is empty; extra
     * bound keys are ignored.
     */
    protected boolean isValidQueryParams(Set<String> addedParams, Set<String> queryParams) {
        for (String addedParam : addedParams) {
            if (!queryParams.contains(addedParam))
                return false;
        }
        return true;
    }

    /**
     * For a metaclass named X this gives "select e from X e ", or "select distinct e from X e "
     * when X maps to a Card subclass.
     */
    protected String getOptionsListQueryString(MetaClass propertyMetaClass) {
        StringBuilder queryBuilder = new StringBuilder("select ");
        if (Card.class.isAssignableFrom(propertyMetaClass.getJavaClass()))
            queryBuilder.append("distinct ");
        queryBuilder.append("e from ").append(propertyMetaClass.getName()).append(" e ");
        return queryBuilder.toString();
    }

    /**
     * A null value stays null. If the name matches a property of the card entity, the card payload
     * builder converts the value by that property's type; any other name is treated as a plain
     * parameter.
     */
    protected Object parseParamValue(CardMobileClientMetadata cardMobileClientMetadata, String name, Object value) {
        if (value == null) return null;
        MetaClass cardClass = metadata.getClassNN(cardMobileClientMetadata.getEntityName());
        MetaProperty property = cardClass.getProperty(name);
        if (property == null) {
            return parseNonPropertyParameterValue(value);
        }
        return cardPayloadPropertiesBuilder.parseCardPropertyValue(property, value, false);
    }

    /**
     * A string that parses as a UUID becomes a UUID; "abc" and all non-string values are returned
     * unchanged.
     */
    protected Object parseNonPropertyParameterValue(Object value) {
        if (value instanceof String) {
            try {
                return UUID.fromString((String) value);
            } catch (Exception e) {
                return value;
            }
        }
        return value;
    }

    /**
     * Searches the properties available to unload for the card's entity. A path that is missing,
     * or whose type is not an entity, becomes a 400 error.
     */
    protected CardProperty findReferenceCardProperty(CardMobileClientMetadata cardMobileClientMetadata, String property) {
        List<CardProperty> properties = mobileClientMetadataManager
                .getCardPropertiesAvailableToUnload(cardMobileClientMetadata.getEntityName());
        CardProperty cardProperty = findProperty(properties, property);
        if (cardProperty == null || !(cardProperty.getType() instanceof EntityPropertyType)) {
            throw new CardPropertyOptionsLoadingException(messages.formatMessage(
                    MobileClientReferencesServiceImpl.class, "ReferenceValuesLoading.unableToLoadValuesForProperty", property),
                    HttpStatus.BAD_REQUEST.value());
        }
        return cardProperty;
    }

    /**
     * Resolves a dotted path such as "a.b.c" by matching a whole leading name, then recurses into the
     * related properties with the remainder "b.c". The first match wins.
     */
    protected CardProperty findProperty(List<CardProperty> properties, String property) {
        // An empty list or a blank remainder ends the recursion with null. For example, "a."
        // matches "a" and then recurses with "".
        if (CollectionUtils.isEmpty(properties) || StringUtils.isBlank(property)) return null;
        CardProperty cardProperty = null;
        for (CardProperty prop : properties) {
            // The "." suffix keeps "abc.x" from matching property "ab" while still letting "ab.x"
            // descend into "ab".
            if (property.equals(prop.getProperty()) || property.startsWith(prop.getProperty() + ".")) {
                cardProperty = prop;
                break;
            }
        }
        if (cardProperty != null) {
            if (cardProperty.getProperty().equals(property)) {
                return cardProperty;
            } else {
                // For example, the path "a.b.c" matched on "a" continues with "b.c" in a's related
                // properties.
                String innerProperty = StringUtils.substringAfter(property, cardProperty.getProperty() + ".");
                return findProperty(cardProperty.getRelatedProperties(), innerProperty);
            }
        }
        return null;
    }

    /**
     * Only persistent String properties take part. With name-pattern fields name (String) and
     * number (Integer), the result is "(lower(e.name) like :namePatternSearchValue)".
     */
    protected String getNamePatternSearchClause(MetaClass propertyMetaClass, String searchString) {
        List<String> searchClauses = Lists.newArrayList();
        Collection<MetaProperty> properties = metadata.getTools().getNamePatternProperties(propertyMetaClass, true);
        // the search text is passed as the query parameter NAME_PATTERN_SEARCH_PARAM
        for (MetaProperty namePatternProperty : properties) {
            Class propertyType = namePatternProperty.getJavaType();
            if (String.class.equals(propertyType) && metadata.getTools().isPersistent(namePatternProperty)) {
                searchClauses.add(String.format("(lower(e.%s) like :%s)", namePatternProperty.getName(),
                        NAME_PATTERN_SEARCH_PARAM));
            }
        }
        // The clauses are joined with " or ", so a match on any name field qualifies. An entity
        // with no qualifying fields yields an empty string.
        return Joiner.on(" or ").join(searchClauses);
    }

    /**
     * Returns null when no employee has this id or the security constraints hide it.
     */
    @Override
    public Employee getEmployee(UUID employeeId) {
        return loadEntity(Employee.class, employeeId, "mobile-client");
    }

    /**
     * Employees are ordered by name and loaded with the mobile-client view.
     */
    @Override
    public Pair<List<Employee>, Long> getAllEmployees(Date lastChangeDate, Integer offset, Integer maxResults) {
        return loadEntities(Employee.class, lastChangeDate, offset, maxResults,
                "mobile-client", "name");
    }

    /**
     * Users are ordered by login. Because loadEntities turns soft deletion off while loading, each
     * user's role list is trimmed in memory of null links, links without a role and deleted links.
     */
    @Override
    public Pair<List<TsUser>, Long> getAllUsersWithRoles(Date lastChangeDate, Integer offset, Integer maxResults) {
        Pair<List<TsUser>, Long> result = loadEntities(TsUser.class, lastChangeDate, offset, maxResults,
                "mobile-client", "login");
        List<TsUser> users = result.getFirst();
        for (TsUser user : users)
            if (CollectionUtils.isNotEmpty(user.getUserRoles()))
                Iterables.removeIf(user.getUserRoles(), userRole -> userRole == null || userRole.getRole() == null || userRole.isDeleted());
        return result;
    }

    /**
     * Loads the current or substituted user with the mobile-client view and adds the types that
     * user may create.
     */
    @Override
    public CurrentUserPayload getCurrentUserPayload() {
        TsUser user = loadEntity(TsUser.class, userSessionSource.currentOrSubstitutedUserId(),
                "mobile-client");
        return new CurrentUserPayload()
                .setUser(user)
                .setCurrentUserInfo(createCurrentUserInfo());
    }

    protected CurrentUserInfo createCurrentUserInfo() {
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setAvailableToCreateTypes(mobileClientMetadataManager.getAvailableToCreateTypesForCurrentUser());
        return currentUserInfo;
    }

    /**
     * Returns null when the class has no metaclass or when no row matches; getFirstResult gives
     * null for an empty result.
     */
    protected <T extends StandardEntity> T loadEntity(Class<T> clazz, UUID id, String viewName) {
        return persistence.getTransaction().<T>execute(em -> {
            MetaClass metaClass = metadata.getClass(clazz);
            if (metaClass == null) {
                return null;
            }

            TypedQuery<T> query = em.createQuery("select e from " +
                    metaClass.getName() + " e where e.id = :entityId", clazz);
            persistenceSecurity.applyConstraints(query);
            query.setParameter("entityId", id);
            query.setViewName(viewName);
            return query.getFirstResult();
        });
    }

    /**
     * Returns the loaded rows plus a total. Without paging, the total is just the list size; with
     * paging, a separate count query is run. For example, offset 20 and maxResults 10 with 35
     * matching rows return 10 rows and a total of 35.
     */
    protected <T extends Entity> Pair<List<T>, Long> loadEntities(Class<T> clazz, Date lastChangeDate, Integer offset,
                                                                  Integer maxResults, String viewName, String orderBy) {
        return persistence.getTransaction().execute(em -> {
            String entityName = metadata.getClassNN(clazz).getName();
            // Soft deletion is off so that rows with deleteTs set are not filtered out by the
            // entity manager; the query string alone decides which rows appear. It is turned back
            // on before returning.
            em.setSoftDeletion(false);
            String queryString = getAllEntitiesQueryString(entityName, lastChangeDate != null, orderBy, false);
            TypedQuery<T> query = em.createQuery(queryString, clazz);
            persistenceSecurity.applyConstraints(query);
            // A zero or negative offset or maxResults means no paging for that bound.
            if (offset != null && offset > 0) {
                query.setFirstResult(offset);
            }
            if (maxResults != null && maxResults > 0) {
                query.setMaxResults(maxResults);
            }
            if (lastChangeDate != null) {
                query.setParameter("lastChangeDate", lastChangeDate);
            }
            if (StringUtils.isNotEmpty(viewName)) {
                query.setViewName(viewName);
            }
            List<T> entities = query.getResultList();
            Long count = (long) entities.size();
            // The count query uses the same filters and parameter but no ordering, so it counts
            // every matching row regardless of the page.
            if ((offset != null && offset > 0) || (maxResults != null && maxResults > 0)) {
                String countQueryString = getAllEntitiesQueryString(entityName, lastChangeDate != null, orderBy, true);
                Query countQuery = em.createQuery(countQueryString);
                persistenceSecurity.applyConstraints(countQuery);
                if (lastChangeDate != null) {
                    countQuery.setParameter("lastChangeDate", lastChangeDate);
                }
                count = (Long) countQuery.getSingleResult();
            }
            em.setSoftDeletion(true);
            return new Pair<>(entities, count);
        });
    }

    /**
     * With a date, a soft-deletable entity X gives "select e from X e where (exists
     * (...log.updateTs > :lastChangeDate) or e.deleteTs > :lastChangeDate) ". Without a date it
     * adds "where e.deleteTs is null ", and an entity with no deleteTs gets no where clause. Count
     * queries never get an order by.
     */
    protected String getAllEntitiesQueryString(String entityName, boolean addLastChangeDateCondition, String orderBy,
                                               boolean isCountQuery) {
        MetaClass metaClass = metadata.getClassNN(entityName);
        boolean isSoftDeleteEntity = metaClass.getProperty(DELETE_TS_FIELD) != null;
        String originalClassName = ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass).getName();
        String queryString = "select " + (isCountQuery ? "count(e)" : "e") + " from " + metaClass.getName() + " e ";
        if (addLastChangeDateCondition) {
            String deleteTsCondition = isSoftDeleteEntity ? "or e.deleteTs > :lastChangeDate": "";
            // The log row is matched by the name from ExtendedEntitiesUtils.getCurrentOrOriginal,
            // while the select uses the metaclass's own name.
            queryString += "where (exists (select log from ts$MobileClientEntityUpdateLog log " +
                    "where e.id=log.entityId and '" + originalClassName + "'=log.entityName and log.updateTs > :lastChangeDate) " + deleteTsCondition + ") ";
        } else if (isSoftDeleteEntity) {
            queryString += "where e." + DELETE_TS_FIELD + " is null ";
        }
        if (!isCountQuery) {
            if (StringUtils.isBlank(orderBy)) {
                queryString += getOrderByClause(metaClass);
            } else {
                // Callers pass a plain property name such as "name" or "login", which is qualified
                // with the "e." alias.
                queryString += (" order by e." + orderBy);
            }
        }
        return queryString;
    }

    /**
     * Orders by the name-pattern properties that carry no chile MetaProperty annotation. For
     * example, name and code give " order by e.name, e.code"; if none qualify, the result is an
     * empty string.
     */
    protected String getOrderByClause(MetaClass metaClass) {
        Collection<MetaProperty> properties = metadata.getTools().getNamePatternProperties(metaClass);
        if (!properties.isEmpty()) {
            StringBuilder orderBy = new StringBuilder();
            for (MetaProperty metaProperty : properties) {
                if (metaProperty != null &&
                        metaProperty.getAnnotatedElement().getAnnotation(com.telsaria.chile.core.annotations.MetaProperty.class) == null) {
                    orderBy.append("e.").append(metaProperty.getName()).append(", ");
                }
            }
            if (orderBy.length() > 0) {
                // Drops the trailing ", " left by the loop and then prepends the order by keyword.
                orderBy.delete(orderBy.length() - 2, orderBy.length());
                orderBy.insert(0, " order by ");
            }
            return orderBy.toString();
        }
        return "";
    }
}
