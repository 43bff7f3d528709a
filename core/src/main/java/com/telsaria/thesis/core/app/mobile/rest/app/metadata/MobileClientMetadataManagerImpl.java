/*
 * Builds the metadata a mobile client needs to show and create cards: which card entities are
 * published, how their properties are described, and the task types and document kinds under them.
 * Stored CardMobileClientMetadata rows are read inside transactions, and rows whose entity is no
 * longer known to Metadata are dropped. Property lists come from CardMobileClientMetadataCache and
 * are copied before any per-kind edits. Stored property JSON is parsed with its types discarded,
 * then types, lengths, cardinality and read-only flags are recomputed from the entity's meta
 * properties, recursing into related properties, before the list goes to the card event manager.
 * Passing a last change date narrows most loads to rows changed or soft-deleted after that moment,
 * so a client can fetch only what changed.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.metadata;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.impl.NumberDatatype;
import com.telsaria.chile.core.datatypes.impl.StringDatatype;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.chile.core.model.Range;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardCreatorManager;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.CardCreator;
import com.telsaria.thesis.core.app.mobile.rest.app.card.event.MobileClientCardEventManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardKindPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardMetadataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.DataTypePropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EntityPropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EnumPropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.PropertyType;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.FieldInfoContainer;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;
import com.telsaria.thesis.core.enums.MobileClientPropertyCardinality;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.TimeUnit;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered as the bean ts_mobileClientMetadataManager; every collaborator is injected, and each
 * public method reads fresh data or cache entries per call.
 */
@ManagedBean("ts_mobileClientMetadataManager")
public class MobileClientMetadataManagerImpl implements MobileClientMetadataManager {
    /**
     * Original entity name whose timeUnit enumeration options are narrowed in
     * getAvailableEnumOptions.
     */
    protected static final String MEETING_QUESTION_ENTITY = "df$MeetingQuestion";
    /**
     * Property name matched together with MEETING_QUESTION_ENTITY to drop TimeUnit.DAY from the
     * offered options.
     */
    protected static final String TIME_UNIT_PROPERTY = "timeUnit";

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;
    @Inject
    protected Messages messages;
    @Inject
    protected MobileClientCardEventManager mobileClientCardEventManager;
    /**
     * Resolves the CardCreator for a metadata row; when no creator is found, nothing of that type
     * is reported as creatable.
     */
    @Inject
    protected CardCreatorManager cardCreatorManager;

    protected Log log = LogFactory.getLog(MobileClientMetadataManager.class);

    /**
     * Builds one payload per loaded row, in load order. A soft-deleted row has deleteTs set and is
     * only returned when lastChangeDate is given. It carries just id, caption, entity name, kinds
     * flag and deleteTs, which tells the client to drop that type. A live row also gets create
     * availability and the cached property list.
     */
    @Override
    public List<CardMetadataPayload> getAvailableCardTypes(final Date lastChangeDate) {
        List<CardMobileClientMetadata> availableCardsMetadata = loadAllCardMobileClientMetadata(lastChangeDate);
        List<CardMetadataPayload> cardMetadataPayloads = Lists.newArrayList();
        for (CardMobileClientMetadata cardMobileClientMetadata : availableCardsMetadata) {
            CardMetadataPayload cardMetadataPayload = new CardMetadataPayload();
            cardMetadataPayloads.add(cardMetadataPayload);

            String entityName = cardMobileClientMetadata.getEntityName();

            cardMetadataPayload.setId(cardMobileClientMetadata.getId());
            // The meta class lookup by name finds a class because the load already removed rows
            // whose entity is missing from the metadata.
            cardMetadataPayload.setName(messages.getTools().getEntityCaption(metadata.getClass(entityName)));
            cardMetadataPayload.setEntityName(entityName);
            cardMetadataPayload.setCardKindsSupported(isEntitySupportCardKinds(entityName));

            if (cardMobileClientMetadata.getDeleteTs() != null) {
                cardMetadataPayload.setDeleteTs(cardMobileClientMetadata.getDeleteTs());
            } else {
                // Create availability is computed only for live rows, since deleted ones are sent
                // only so the client can remove them.
                cardMetadataPayload.setAvailableToCreate(isAvailableToCreate(cardMobileClientMetadata));

                List<CardProperty> metadataProperties = cardMobileClientMetadataCache.getCardMetadataProperties(entityName);
                // Each property and, through setViewToRelatedProperties, every nested related
                // property is tagged with the metadata view before the list is attached.
                for (CardProperty property : metadataProperties) {
                    property.setView(CardProperty.CARD_MOBILE_CLIENT_METADATA_VIEW);
                    setViewToRelatedProperties(property);
                }
                cardMetadataPayload.setProperties(metadataProperties);
            }
        }
        return cardMetadataPayloads;
    }

    /**
     * Depth-first walk that stamps the metadata view on every level of related properties; a null
     * or empty related list ends the recursion.
     */
    protected void setViewToRelatedProperties(CardProperty property) {
        List<CardProperty> relatedProperties = property.getRelatedProperties();
        if (CollectionUtils.isNotEmpty(relatedProperties)) {
            for (CardProperty relatedProperty : relatedProperties) {
                relatedProperty.setView(CardProperty.CARD_MOBILE_CLIENT_METADATA_VIEW);
                setViewToRelatedProperties(relatedProperty);
            }
        }
    }

    /**
     * Card kinds exist only for tasks and documents: the entity, resolved through
     * ExtendedEntitiesUtils.getCurrentOrOriginal, must have a Java class assignable to Task or
     * Doc.
     */
    protected boolean isEntitySupportCardKinds(String entityName) {
        MetaClass metaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(entityName);
        Class javaClass = metaClass.getJavaClass();
        return Task.class.isAssignableFrom(javaClass) || Doc.class.isAssignableFrom(javaClass);
    }

    /**
     * Parses the stored JSON, then fills in types and other attributes from the entity meta model
     * in place, so the returned list is ready to cache or send.
     */
    @Override
    public List<CardProperty> parsePropertiesAndCalculatePropertyAttributes(CardMobileClientMetadata cardMobileClientMetadata) {
        String propertiesJson = cardMobileClientMetadata.getProperties();
        List<CardProperty> metadataProperties = parseProperties(propertiesJson);
        setPropertiesAttributesForEntity(cardMobileClientMetadata.getEntityName(), metadataProperties);
        return metadataProperties;
    }

    /**
     * Serializes through CardPropertyConverter for each CardProperty with pretty printing on; a
     * new Gson is built on every call.
     */
    @Override
    public String convertCardPropertiesToJson(List<CardProperty> cardProperties) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(CardProperty.class, new CardPropertyConverter());
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        return gson.toJson(cardProperties);
    }

    /**
     * Loads every metadata row regardless of lastChangeDate and applies the date only to the task
     * type and document kind queries. Only the exact entity name tm$Task goes to task types. Any
     * other entity whose Java class extends Doc contributes its document kinds, and all remaining
     * entities contribute nothing.
     */
    @Override
    public List<CardKindPayload> getCardKinds(Date lastChangeDate) {
        List<CardMobileClientMetadata> availableCardsMetadata = loadAllCardMobileClientMetadata();
        List<CardKindPayload> result = Lists.newArrayList();
        for (CardMobileClientMetadata cardMobileClientMetadata : availableCardsMetadata) {
            String entityName = cardMobileClientMetadata.getEntityName();
            if (entityName.equals("tm$Task")) {
                result.addAll(getTaskTypesMetadataPayloads(cardMobileClientMetadata, lastChangeDate));
            } else {
                // getClassNN is used because the load already dropped rows whose meta class is
                // missing.
                Class javaClass = metadata.getClassNN(entityName).getJavaClass();
                if (Doc.class.isAssignableFrom(javaClass)) {
                    result.addAll(getDocKindMetadataPayloads(entityName, cardMobileClientMetadata, lastChangeDate));
                }
            }
        }
        return result;
    }

    @Override
    public List<CardMobileClientMetadata> loadAllCardMobileClientMetadata() {
        return loadAllCardMobileClientMetadata(null);
    }

    /**
     * Without a date, all non-deleted rows are read. With a date, soft deletion is switched off so
     * rows deleted at or after that moment come back too. A row matches when its createTs,
     * updateTs or deleteTs is at or after the date, which lets the client learn of additions,
     * edits and removals alike.
     */
    protected List<CardMobileClientMetadata> loadAllCardMobileClientMetadata(final Date lastChangeDate) {
        return persistence.createTransaction().execute(new Transaction.Callable<List<CardMobileClientMetadata>>() {
            @Override
            public List<CardMobileClientMetadata> call(EntityManager em) {
                String queryString = "select m from ts$CardMobileClientMetadata m ";
                if (lastChangeDate != null) {
                    queryString += "where m.createTs >= :lastChangeDate or m.updateTs >= :lastChangeDate or m.deleteTs >= :lastChangeDate";
                    em.setSoftDeletion(false);
                }
                TypedQuery<CardMobileClientMetadata> query = em.createQuery(
                        queryString, CardMobileClientMetadata.class);
                if (lastChangeDate != null) {
                    query.setParameter("lastChangeDate", lastChangeDate);
                }
                List<CardMobileClientMetadata> resultList = Lists.newArrayList(query.setViewName("_local")
                        .getResultList());
                // Rows naming an entity absent from the current metadata are removed here, so
                // callers never resolve a missing meta class.
                Iterables.removeIf(resultList, new Predicate<CardMobileClientMetadata>() {
                    @Override
                    public boolean apply(CardMobileClientMetadata input) {
                        return !metaClassExist(input);
                    }
                });
                // Soft deletion is set back to true before leaving the transaction callback.
                em.setSoftDeletion(true);
                return resultList;
            }
        });
    }

    protected boolean metaClassExist(CardMobileClientMetadata cardMobileClientMetadata) {
        return metadata.getClass(cardMobileClientMetadata.getEntityName()) != null;
    }

    @Override
    public CardMobileClientMetadata loadCardMobileClientMetadataByEntityName(final String entityName) {
        return persistence.createTransaction().execute(new Transaction.Callable<CardMobileClientMetadata>() {
            @Override
            public CardMobileClientMetadata call(EntityManager em) {
                return em.createQuery(
                        "select m from ts$CardMobileClientMetadata m where m.entityName = :entityName ", CardMobileClientMetadata.class)
                        .setParameter("entityName", entityName)
                        .setViewName("_local")
                        .getFirstResult();
            }
        });
    }

    @Override
    public boolean isCardAvailableToUnload(Card card) {
        return card != null && isCardMetadataAvailableToUnload(card.getMetaClass());
    }

    @Override
    public boolean isCardMetadataAvailableToUnload(MetaClass cardMetaClass) {
        MetaClass originalMetaClass = getOriginalMetaClass(cardMetaClass);
        return cardMobileClientMetadataCache.containsCardEntityName(originalMetaClass.getName());
    }

    @Override
    public UUID getCardMobileClientMetadataId(MetaClass cardMetaClass) {
        if (cardMetaClass == null)
            return null;
        String originalEntityName = ExtendedEntitiesUtils.getCurrentOrOriginal(cardMetaClass).getName();
        return cardMobileClientMetadataCache.getCardMobileClientMetadataId(originalEntityName);
    }

    @Override
    public List<CardProperty> getCardPropertiesAvailableToUnload(String cardEntityName) {
        MetaClass cardMetaClass = metadata.getClass(cardEntityName);
        if (cardMetaClass == null) {
            return com.google.common.collect.Lists.newArrayList();
        }
        MetaClass originalMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(cardMetaClass);
        List<CardProperty> cachedProperties = cardMobileClientMetadataCache.getCardMetadataProperties(originalMetaClass.getName());
        List<CardProperty> cloned = com.google.common.collect.Lists.newArrayList();
        if (cachedProperties != null) {
            for (CardProperty cardProperty : cachedProperties) {
                cloned.add(new CardProperty(cardProperty));
            }
        }
        return cloned;
    }

    @Override
    public Map<String, CardProperty> getCardPropertiesMapAvailableToUnload(String cardEntityName) {
        List<CardProperty> propertiesAvailableToUnload = getCardPropertiesAvailableToUnload(cardEntityName);
        return Maps.uniqueIndex(propertiesAvailableToUnload, new Function<CardProperty, String>() {
            @Override
            public String apply(CardProperty input) {
                return input.getProperty();
            }
        });
    }

    /**
     * Without a date, every live task type is returned. With a date, a type counts as changed when
     * the update log holds an entry for its id under tm$TaskType with updateTs strictly after the
     * date. A second query, run with soft deletion off, adds types deleted after the date, and the
     * entity manager's previous soft deletion flag is restored afterwards. Every type found
     * becomes a payload bound to the task metadata row.
     */
    protected Collection<CardKindPayload> getTaskTypesMetadataPayloads(final CardMobileClientMetadata mobileClientMetadata,
                                                                       final Date lastChangeDate) {
        Collection<TaskType> taskTypes = persistence.getTransaction().execute(new Transaction.Callable<Collection<TaskType>>() {
            @Override
            public Collection<TaskType> call(EntityManager em) {
                List<TaskType> taskTypes = com.google.common.collect.Lists.newArrayList();
                String queryString = "select t from tm$TaskType t ";
                if (lastChangeDate != null) {
                    queryString += ", ts$MobileClientEntityUpdateLog log where t.id=log.entityId and " +
                            "log.entityName='tm$TaskType' and log.updateTs > :lastChangeDate";
                }
                TypedQuery<TaskType> query = em.createQuery(queryString, TaskType.class);
                query.setViewName("_local");
                if (lastChangeDate != null) {
                    query.setParameter("lastChangeDate", lastChangeDate);
                }
                taskTypes.addAll(query.getResultList());
                if (lastChangeDate != null) {
                    boolean softDeletion = em.isSoftDeletion();
                    em.setSoftDeletion(false);
                    taskTypes.addAll(em.createQuery("select t from tm$TaskType t where t.deleteTs > :lastChangeDate", TaskType.class)
                            .setParameter("lastChangeDate", lastChangeDate).getResultList());
                    em.setSoftDeletion(softDeletion);
                }
                return taskTypes;
            }
        });

        List<CardKindPayload> result = com.google.common.collect.Lists.newArrayList();
        for (TaskType taskType : taskTypes) {
            result.add(createPayload(taskType, mobileClientMetadata));
        }
        return result;
    }

    /**
     * Follows the same change rules as task types, but every query is limited to kinds whose
     * document type name equals the card entity name and loads the browse view. With no date, all
     * live kinds of that document type are returned.
     */
    protected Collection<CardKindPayload> getDocKindMetadataPayloads(final String entityName, final CardMobileClientMetadata mobileClientMetadata,
                                                                     final Date lastChangeDate) {
        Collection<DocKind> docKinds = persistence.getTransaction().execute(new Transaction.Callable<Collection<DocKind>>() {
            @Override
            public Collection<DocKind> call(EntityManager em) {
                List<DocKind> docKinds = com.google.common.collect.Lists.newArrayList();
                String queryString = "select d from df$DocKind d ";
                if (lastChangeDate != null) {
                    queryString += ", ts$MobileClientEntityUpdateLog log where d.docType.name = :entityName and d.id=log.entityId and " +
                            "log.entityName='df$DocKind' and log.updateTs > :lastChangeDate ";
                } else {
                    queryString += "where d.docType.name = :entityName";
                }
                TypedQuery<DocKind> query = em.createQuery(queryString, DocKind.class);
                query.setViewName("browse");
                query.setParameter("entityName", entityName);
                if (lastChangeDate != null) {
                    query.setParameter("lastChangeDate", lastChangeDate);
                }
                docKinds.addAll(query.getResultList());
                if (lastChangeDate != null) {
                    boolean softDeletion = em.isSoftDeletion();
                    em.setSoftDeletion(false);
                    docKinds.addAll(em.createQuery("select d from df$DocKind d where d.docType.name = :entityName and d.deleteTs > :lastChangeDate", DocKind.class)
                            .setParameter("lastChangeDate", lastChangeDate)
                            .setParameter("entityName", entityName)
                            .setViewName("browse")
                            .getResultList());
                    em.setSoftDeletion(softDeletion);
                }
                return docKinds;
            }
        });

        List<CardKindPayload> result = com.google.common.collect.Lists.newArrayList();
        for (DocKind docKind : docKinds) {
            result.add(createPayload(docKind, mobileClientMetadata));
        }
        return result;
    }

    /**
     * The entity is cast to FieldInfoContainer, so both TaskType and DocKind arguments must
     * implement it. Name and deleteTs are read by attribute name, which lets one method serve both
     * kinds. Properties start from fresh copies of the type's cached list, narrowed by the kind's
     * field settings.
     */
    protected CardKindPayload createPayload(Entity cardKindEntity, CardMobileClientMetadata mobileClientMetadata) {
        FieldInfoContainer cardKind = (FieldInfoContainer) cardKindEntity;
        List<CardProperty> availableTypeProperties = getCardPropertiesAvailableToUnload(mobileClientMetadata.getEntityName());

        CardKindPayload cardKindPayload = new CardKindPayload();
        cardKindPayload.setId((UUID) cardKindEntity.getId());
        cardKindPayload.setName((String) cardKindEntity.getValue("name"));
        cardKindPayload.setProperties(getCardKindProperties(cardKind, availableTypeProperties));
        cardKindPayload.setTypeId(mobileClientMetadata.getId());
        cardKindPayload.setDeleteTs((Date) cardKindEntity.getValue("deleteTs"));
        cardKindPayload.setAvailableToCreate(isCardKindAvailableToCreate(mobileClientMetadata, cardKind));
        // Only a DocKind can disable adding process actors; for task types the flag is always
        // false.
        cardKindPayload.setProcessActorsAddingDisabled(cardKindEntity instanceof DocKind
                && BooleanUtils.isTrue(((DocKind) cardKindEntity).getDisableAddProcessActors()));
        return cardKindPayload;
    }

    /**
     * True only when a creator exists for the row and it permits creation for the row as a whole.
     */
    protected boolean isAvailableToCreate(CardMobileClientMetadata cardMobileClientMetadata) {
        CardCreator creator = cardCreatorManager.getCardCreator(cardMobileClientMetadata);
        return creator != null && creator.isCreatePermitted(cardMobileClientMetadata);
    }

    /**
     * A DocKind is rejected before any creator check when availableToCreateOnMobileClient is null
     * or false, or when createOnlyByTemplate is true. In every other case, including every task
     * type, the creator decides with the kind passed in.
     */
    protected boolean isCardKindAvailableToCreate(CardMobileClientMetadata cardMobileClientMetadata, FieldInfoContainer fieldInfoContainer) {
        if (fieldInfoContainer instanceof DocKind && (BooleanUtils.isNotTrue(((DocKind) fieldInfoContainer).getAvailableToCreateOnMobileClient())
                || BooleanUtils.isTrue(((DocKind) fieldInfoContainer).getCreateOnlyByTemplate()))) {
            return false;
        }
        CardCreator creator = cardCreatorManager.getCardCreator(cardMobileClientMetadata);
        return creator != null && creator.isCreatePermitted(cardMobileClientMetadata, fieldInfoContainer);
    }

    @Override
    public List<String> getAvailableToCreateTypesForCurrentUser() {
        List<CardMobileClientMetadata> cardMetadataList = com.google.common.collect.Lists.newArrayList(loadAllCardMobileClientMetadata());
        return FluentIterable.from(cardMetadataList).filter(new Predicate<CardMobileClientMetadata>() {
            @Override
            public boolean apply(CardMobileClientMetadata cardMetadata) {
                CardCreator creator = cardCreatorManager.getCardCreator(cardMetadata);
                return creator != null && creator.isCreatePermittedForCurrentUser(cardMetadata);
            }
        }).transform(new Function<CardMobileClientMetadata, String>() {
            @Override
            public String apply(CardMobileClientMetadata cardMetadata) {
                return cardMetadata.getEntityName();
            }
        }).toList();
    }

    @Override
    public List<ReferenceMobileClientMetadata> getReferences() {
        return persistence.getTransaction().execute(new Transaction.Callable<List<ReferenceMobileClientMetadata>>() {
            @Override
            public List<ReferenceMobileClientMetadata> call(EntityManager em) {
                return em.createQuery("select rm from ts$ReferenceMobileClientMetadata rm ", ReferenceMobileClientMetadata.class).getResultList();
            }
        });
    }

    @Override
    public boolean isReferenceMetadataAvailableToUnload(final MetaClass metaClass) {
        if (isMetaClassAvailableToUnloadByDefault(metaClass)) {
            return true;
        }
        ReferenceMobileClientMetadata referenceMobileClientMetadata = persistence.getTransaction().execute(
                new Transaction.Callable<ReferenceMobileClientMetadata>() {
                    @Override
                    public ReferenceMobileClientMetadata call(EntityManager em) {
                        return em.createQuery("select rm from ts$ReferenceMobileClientMetadata rm where rm.entityName = :entityName",
                                ReferenceMobileClientMetadata.class)
                                .setParameter("entityName", metaClass.getName())
                                .getFirstResult();
                    }
                });
        return referenceMobileClientMetadata != null;
    }

    /**
     * Entities available without a reference metadata row; the list holds only sec$User.
     */
    protected boolean isMetaClassAvailableToUnloadByDefault(MetaClass metaClass) {
        return Lists.newArrayList("sec$User").contains(metaClass.getName());
    }

    @Override
    public List<CardProperty> getCardKindProperties(FieldInfoContainer cardKind, String cardEntityName) {
        return getCardKindProperties(cardKind, getCardPropertiesAvailableToUnload(cardEntityName));
    }

    /**
     * Filters the available properties by the kind's field settings and changes them in place; the
     * callers here pass copies from getCardPropertiesAvailableToUnload. Every property gets the
     * card kind view. A property with a matching field is kept only when that field is visible,
     * and becomes required if either side is required. A property with no field is kept unchanged.
     * Example: properties subject, amount and note, where subject's field is visible and required
     * and amount's is hidden, give subject as required plus note.
     */
    protected List<CardProperty> getCardKindProperties(FieldInfoContainer cardKind, List<CardProperty> availableProperties) {
        List<FieldInfo> fields = cardKind.getFields(false);
        // Field names must be unique, otherwise uniqueIndex throws IllegalArgumentException.
        Map<String, FieldInfo> fieldInfoByName = Maps.uniqueIndex(fields,
                new Function<FieldInfo, String>() {
                    @Override
                    public String apply(FieldInfo input) {
                        return input.getName();
                    }
                });
        List<CardProperty> cardKindProperties = com.google.common.collect.Lists.newArrayList();
        for (CardProperty availableProperty : availableProperties) {
            availableProperty.setView(CardProperty.CARD_KIND_VIEW);
            FieldInfo fieldInfo = fieldInfoByName.get(availableProperty.getProperty());
            if (fieldInfo != null) {
                if (fieldInfo.getVisible()) {
                    availableProperty.setRequired(fieldInfo.getRequired() || availableProperty.getRequired());
                    cardKindProperties.add(availableProperty);
                }
            } else {
                cardKindProperties.add(availableProperty);
            }
        }
        return cardKindProperties;
    }

    protected List<CardProperty> parseProperties(String propertiesJson) {
        // stored property types are skipped; they are recalculated from the entity metadata
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(PropertyType.class, new TypeAdapter<PropertyType>() {
                    @Override
                    public void write(JsonWriter out, PropertyType value) {
                    }

                    @Override
                    public PropertyType read(JsonReader in) throws IOException {
                        // skipValue consumes the whole value, nested objects included, so the
                        // reader moves on to the next field and the type stays null for later
                        // recalculation.
                        in.skipValue();
                        return null;
                    }
                })
                .create();
        // The TypeToken keeps the List element type, which a raw List.class would lose, so each
        // element is built as a CardProperty.
        Type resultType = new TypeToken<List<CardProperty>>() {
        }.getType();
        return gson.fromJson(propertiesJson, resultType);
    }

    /**
     * Each property name is resolved as a path on the entity's meta class. Names that resolve to
     * nothing get no attributes but still reach the event manager. For a resolved property, type
     * and max length are set and related properties are processed recursively against the
     * referenced entity. Cardinality is MANY for collection ranges and ONE otherwise, and the
     * chile MetaProperty annotation marks the property read-only.
     */
    protected void setPropertiesAttributesForEntity(String entityName, List<CardProperty> properties) {
        MetaClass metaClass = metadata.getClassNN(entityName);
        for (CardProperty property : properties) {
            MetaPropertyPath metaPropertyPath = metaClass.getPropertyPath(property.getProperty());
            MetaProperty metaProperty = metaPropertyPath == null ? null : metaPropertyPath.getMetaProperty();
            if (metaProperty != null) {
                setPropertyType(entityName, property, metaProperty);
                setMaxLength(property, metaProperty);

                Range range = metaProperty.getRange();
                if (CollectionUtils.isNotEmpty(property.getRelatedProperties())) {
                    // Related properties are resolved against the entity that range.asClass()
                    // returns for this property.
                    MetaClass propertyMetaClass = range.asClass();
                    setPropertiesAttributesForEntity(propertyMetaClass.getName(), property.getRelatedProperties());
                }
                property.setCardinality(range.getCardinality().isMany() ? MobileClientPropertyCardinality.MANY : MobileClientPropertyCardinality.ONE);
                if (metaProperty.getAnnotatedElement().isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class)) {
                    property.setReadonly(true);
                }
            }
        }
        // The event manager receives the whole list for this entity after attributes are filled
        // in; each recursive call for related properties makes its own call with the related
        // entity's name.
        mobileClientCardEventManager.processProperties(entityName, properties);
    }

    /**
     * Datatype ranges use the datatype name. Enums get their class and a filtered option list.
     * References get the original entity name plus a flag for the Composition annotation. The
     * read-only string fallback is reached only when range.asClass() returns null, since
     * getOriginalMetaClass returns null for no other input.
     */
    protected void setPropertyType(String entityName, CardProperty property, MetaProperty metaProperty) {
        Range range = metaProperty.getRange();
        if (range.isDatatype()) {
            property.setType(new DataTypePropertyType(range.asDatatype().getName()));
        } else if (range.isEnum()) {
            Class enumClass = range.asEnumeration().getJavaClass();
            EnumPropertyType type = new EnumPropertyType(enumClass);
            type.setOptionsList(getAvailableEnumOptions(entityName, property, enumClass));
            property.setType(type);
        } else {
            MetaClass propertyMetaClass = getOriginalMetaClass(range.asClass());
            if (propertyMetaClass != null) {
                property.setType(new EntityPropertyType(propertyMetaClass.getName(),
                        metaProperty.getAnnotatedElement().isAnnotationPresent(Composition.class)));
            } else {
                property.setType(new DataTypePropertyType("string"));
                property.setReadonly(true);
            }
        }
    }

    /**
     * Returns all enum constants in declaration order. For the timeUnit property of the meeting
     * question entity, matched after resolving extended names, TimeUnit.DAY is removed; the same
     * enum on any other entity or property keeps DAY.
     */
    protected List getAvailableEnumOptions(String entityName, CardProperty property, Class enumClass) {
        List optionsList = com.google.common.collect.Lists.newArrayList(EnumSet.allOf(enumClass));
        String originalEntityName = ExtendedEntitiesUtils.getCurrentOrOriginal(entityName).getName();
        if (MEETING_QUESTION_ENTITY.equals(originalEntityName) && TIME_UNIT_PROPERTY.equals(property.getProperty())) {
            Iterables.removeIf(optionsList, new Predicate() {
                @Override
                public boolean apply(Object input) {
                    return input.equals(TimeUnit.DAY);
                }
            });
        }
        return optionsList;
    }

    /**
     * Only number and string datatypes take a length. The annotation key equal to length supplies
     * maxLength as an Integer and ends the search; without it, maxLength is left unchanged.
     */
    protected void setMaxLength(CardProperty property, MetaProperty metaProperty) {
        Range range = metaProperty.getRange();
        if (range.isDatatype()) {
            Datatype datatype = range.asDatatype();
            if (datatype instanceof NumberDatatype || datatype instanceof StringDatatype) {
                Map<String, Object> annotations = metaProperty.getAnnotations();
                if (MapUtils.isNotEmpty(annotations)) {
                    for (String annotation : annotations.keySet()) {
                        if ("length".equals(annotation)) {
                            property.setMaxLength((Integer) annotations.get(annotation));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null in gives null out; a meta class with no registered original is returned as is, so the
     * result is the original for extended entities and the class itself otherwise.
     */
    protected MetaClass getOriginalMetaClass(MetaClass metaClass) {
        if (metaClass == null)
            return null;
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
        return (originalMetaClass != null) ? originalMetaClass : metaClass;
    }
}
