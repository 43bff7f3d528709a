/*
 * Decides whether a lookup field bound to an entity should be replaced by a search picker, and
 * prepares the options datasource for searching. A server service answers per entity name whether
 * substitution is wanted. The XML-based check first rules out options datasources whose queries
 * use custom parameters other than searchString. For searched datasources, a default ordered query
 * is assigned when none is set, then an OR of case-insensitive like conditions over persistent
 * string name-pattern properties is appended, bound to a custom search parameter. The factory
 * methods create either the search picker adapter or a plain lookup picker.
 */
package com.telsaria.thesis.gui.components;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.bali.util.ReflectionHelper;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesMetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryParser;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.filter.AbstractJpqlGenerator;
import com.telsaria.cuba.core.global.filter.Clause;
import com.telsaria.cuba.core.global.filter.Condition;
import com.telsaria.cuba.core.global.filter.FilterJpqlGenerator;
import com.telsaria.cuba.core.global.filter.LogicalCondition;
import com.telsaria.cuba.core.global.filter.LogicalOp;
import com.telsaria.cuba.core.global.filter.Op;
import com.telsaria.cuba.core.global.filter.ParameterInfo;
import com.telsaria.cuba.core.global.filter.ParametersHelper;
import com.telsaria.cuba.core.global.filter.QueryFilter;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.components.data.meta.EntityValueSource;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.app.ThesisPersistenceManagerService;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component(LookupFieldOverridingTools.NAME)
public class LookupFieldOverridingTools {
    public static final String NAME = "ts_lookupFieldOverridingTools";

    /**
     * XML attribute read in isLookupFieldOverrideBySearchFieldNeeded; absent or blank counts as
     * enabled.
     */
    private static final String OVERRIDE_BY_SEARCH_FIELD_ATTRIBUTE = "overrideBySearchField";

    @Inject
    protected Metadata metadata;

    @Inject
    protected ComponentsFactory componentsFactory;

    /**
     * Turns a filter condition tree into a JPQL where fragment.
     */
    protected AbstractJpqlGenerator jpqlGenerator = new FilterJpqlGenerator();

    /**
     * Uses searchString as the custom parameter name.
     */
    public void addSearchConditionToOptionsDataSource(CollectionDatasource dataSource) {
        addSearchConditionToOptionsDataSource(dataSource, "searchString");
    }

    @SuppressWarnings("unchecked")
    public void addSearchConditionToOptionsDataSource(CollectionDatasource dataSource, String customSearchFilterParamName) {
        String query = dataSource.getQuery();

        // 1. Assign default JPQL query if it was not assigned explicitly
        if (StringUtils.isBlank(query)) {
            // The query may still be empty afterwards when the entity has no name-pattern
            // properties; getSearchFieldQueryFilter then returns null and the query stays as it
            // is.
            assignDefaultQueryToDataSource(dataSource);
            query = dataSource.getQuery();
        }

        // 2. Add searchStringFilter clause if it wasn't added explicitly
        QueryFilter searchFieldQueryFilter = getSearchFieldQueryFilter(dataSource, customSearchFilterParamName);
        // Null when the like clause is already present, the datasource is not a
        // CollectionDatasourceImpl, the query is blank or no string property qualified.
        if (searchFieldQueryFilter != null) {
            QueryTransformer transformer = QueryTransformerFactory.createTransformer(query);
            transformer.addWhere(jpqlGenerator.generateJpql(searchFieldQueryFilter.getRoot()));

            // Replaces the query text while passing the datasource's existing query filter back
            // in.
            dataSource.setQuery(transformer.getResult(), dataSource.getQueryFilter());
        }
    }

    /**
     * @param optionsDataSource dataSource for which searchStringFilter should be generated
     * @return null if searchStringFilter was added explicitly in {@code Clause form} declaration
     */
    @Nullable
    public QueryFilter getSearchFieldQueryFilter(@Nonnull CollectionDatasource optionsDataSource) {
        return getSearchFieldQueryFilter(optionsDataSource, "searchString");
    }

    /**
     * @param optionsDataSource        dataSource for which searchStringFilter should be generated
     * @param customSearchFilterParamName name of the parameter in query
     * @return null if searchStringFilter was added explicitly in {@code Clause form} declaration
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public QueryFilter getSearchFieldQueryFilter(@Nonnull CollectionDatasource optionsDataSource, String customSearchFilterParamName) {
        Preconditions.checkNotNull(optionsDataSource);

        String query = optionsDataSource.getQuery();
        // Only implementation instances with a non-blank query get a generated filter.
        if (!(optionsDataSource instanceof CollectionDatasourceImpl) || StringUtils.isBlank(query)) {
            return null;
        }

        // Detects an existing clause such as like :(?i)custom$searchString, so the condition is
        // not added twice.
        Pattern searchStringPattern =
                Pattern.compile("like :.*custom\\$" + customSearchFilterParamName);
        if (!searchStringPattern.matcher(query).find()) {
            Condition searchStringCondition = createSearchStringCondition(optionsDataSource, customSearchFilterParamName);
            if (searchStringCondition != null) {
                return new QueryFilter(searchStringCondition);
            }
        }

        return null;
    }

    /**
     * True only when the attribute allows it, an optionsDatasource id is given, that datasource
     * qualifies and the service enables substitution for its entity.
     */
    public boolean isLookupFieldOverrideBySearchFieldNeeded(
            @Nonnull ComponentLoader.ComponentContext context, @Nonnull Element element) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(element);

        // Boolean.valueOf gives false for any non-blank value other than true, ignoring case, and
        // that disables substitution.
        Boolean substitutionBySearchFieldEnabled = Boolean.valueOf(element.attributeValue(OVERRIDE_BY_SEARCH_FIELD_ATTRIBUTE));

        if (StringUtils.isBlank(element.attributeValue(OVERRIDE_BY_SEARCH_FIELD_ATTRIBUTE)) || substitutionBySearchFieldEnabled) {
            String optionsDataSourceId = element.attributeValue("optionsDatasource");
            if (StringUtils.isNotBlank(optionsDataSourceId)) {
                // Without a datasource context at load time, the datasource is looked up in the
                // screen XML instead.
                if (context.getDsContext() == null) {
                    return readXmlAndCheckDatasourceToSuitableForFieldOverriding(optionsDataSourceId, element);
                } else {
                    Datasource optionsDataSource = context.getDsContext().get(optionsDataSourceId);
                    if (isOptionsDataSourceSuitableForFieldOverriding(optionsDataSource)) {
                        MetaClass metaClass = optionsDataSource.getMetaClass();
                        return isLookupFieldOverrideBySearchFieldNeeded(metaClass);
                    }
                }
            }
        }
        return false;
    }

    protected boolean readXmlAndCheckDatasourceToSuitableForFieldOverriding(String optionsDataSourceId, Element element) {
        Element collectionDsElement = null;
        // looks up the options datasource declaration in a fresh copy of the screen descriptor
        Element frame = Dom4j.readDocument(element.getDocument().asXML()).getRootElement();
        // Only collectionDatasource elements that are direct children of dsContext are searched.
        Element dsContext = frame.element("dsContext");
        if (dsContext == null) return false;
        for (Element el : dsContext.elements("collectionDatasource")) {
            if (optionsDataSourceId.equals(el.attributeValue("id"))) {
                collectionDsElement = el;
                break;
            }
        }

        if (collectionDsElement != null) {
            String className = collectionDsElement.attributeValue("class");
            if (className != null) {
                // The entity class comes from the class attribute; if no metaclass is found,
                // substitution is off.
                MetaClass metaClass = metadata.getSession().getClass(ReflectionHelper.getClass(className));
                if (metaClass == null) return false;
                Element queryElem = collectionDsElement.element("query");
                String query = null;
                QueryFilter queryFilter = null;
                if (queryElem != null) {
                    query = queryElem.getText();
                    Element filterElem = queryElem.element("filter");
                    // A filter element is parsed only when the query text is non-blank.
                    if (!StringUtils.isBlank(query) && filterElem != null)
                        queryFilter = new QueryFilter(filterElem);
                }
                if (!StringUtils.isBlank(query)) {
                    // A query with custom parameters other than searchString rules out
                    // substitution.
                    return !hasCustomParameters(query, queryFilter) && isLookupFieldOverrideBySearchFieldNeeded(metaClass);

                } else return isLookupFieldOverrideBySearchFieldNeeded(metaClass);
            }
        }

        return false;
    }

    /**
     * A datasource that is not a collection datasource never qualifies; a blank query always
     * qualifies.
     */
    public boolean isOptionsDataSourceSuitableForFieldOverriding(Datasource optionsDataSource) {
        if (!(optionsDataSource instanceof CollectionDatasource)) return false;
        CollectionDatasource collectionDatasource = (CollectionDatasource) optionsDataSource;
        String query = collectionDatasource.getQuery();
        if (StringUtils.isBlank(query)) return true;

        if (!hasCustomParameters(query, collectionDatasource.getQueryFilter()))
            return true;

        return false;
    }

    /**
     * Scans the parameters parsed from the query and filter; a custom parameter whose path is
     * searchString is ignored, and any other custom parameter makes the result true.
     */
    protected boolean hasCustomParameters(String query, QueryFilter queryFilter) {
        ParameterInfo[] parameterInfos =
                ParametersHelper.parseQuery(query, queryFilter);
        boolean hasCustomParameters = false;
        for (ParameterInfo parameterInfo : parameterInfos) {
            if (ParameterInfo.Type.CUSTOM.equals(parameterInfo.getType())
                    && !"searchString".equals(parameterInfo.getPath())) {
                hasCustomParameters = true;
                break;
            }
        }
        return hasCustomParameters;
    }

    public LookupPickerField createLookupFieldOverriddenBySearchField(@Nonnull EntityValueSource valueSource,
                                                                      @Nonnull String property,
                                                                      Element xmlDescriptor,
                                                                      @Nonnull Options options) {
        Preconditions.checkNotNull(valueSource);
        Preconditions.checkNotNull(property);
        Preconditions.checkNotNull(options);

        // The target entity is the range class of the value source's property path.
        MetaClass metaClass = valueSource.getMetaPropertyPath().getMetaProperty().getRange().asClass();
        return createLookupFieldOverriddenBySearchField(valueSource, metaClass, options, xmlDescriptor);
    }

    /**
     * Same as the XML-driven variant but for a dynamic attribute; no descriptor is passed, so
     * caption settings stay at component defaults.
     */
    public LookupPickerField createDynamicPropertyLookupFieldOverriddenBySearchField(
            @Nonnull EntityValueSource valueSource,
            @Nonnull DynamicAttributesMetaProperty metaProperty,
            @Nonnull Options options) {
        Preconditions.checkNotNull(valueSource);
        Preconditions.checkNotNull(metaProperty);
        Preconditions.checkNotNull(options);

        MetaClass metaClass = metaProperty.getRange().asClass();
        return createLookupFieldOverriddenBySearchField(valueSource, metaClass, options, null);
    }

    protected LookupPickerField createLookupFieldOverriddenBySearchField(@Nonnull EntityValueSource valueSource,
                                                                      @Nonnull MetaClass metaClass,
                                                                      @Nonnull Options options,
                                                                      Element xmlDescriptor) {
        // Falls back to a plain lookup picker when the service does not ask for substitution for
        // this entity.
        String resultFieldName = isLookupFieldOverrideBySearchFieldNeeded(metaClass)
                ? "searchPickerAdapter" : LookupPickerField.NAME;
        LookupPickerField field = (LookupPickerField) componentsFactory.createComponent(resultFieldName);
        field.setOptions(options);
        field.addLookupAction();
        field.addOpenAction();

        // captionProperty is passed on even when empty, but CaptionMode.PROPERTY is set only for a
        // non-empty value.
        if (xmlDescriptor != null) {
            String captionProperty = xmlDescriptor.attributeValue("captionProperty");
            if (StringUtils.isNotEmpty(captionProperty)) {
                field.setCaptionMode(CaptionMode.PROPERTY);
            }
            field.setCaptionProperty(captionProperty);
        }
        field.setValueSource(valueSource);

        return field;
    }

    public boolean isLookupFieldOverrideBySearchFieldNeeded(@Nonnull MetaClass metaClass) {
        Preconditions.checkNotNull(metaClass);

        ExtendedEntities extendedEntities = metadata.getExtendedEntities();
        // Extended entities are mapped back to their original metaclass so the service is asked by
        // the base entity name; a null result means the class is itself the original.
        MetaClass originalMetaClass = extendedEntities.getOriginalMetaClass(metaClass);
        originalMetaClass = originalMetaClass == null ? metaClass : originalMetaClass;

        ThesisPersistenceManagerService persistenceManagerService = AppBeans.
                get("cuba_PersistenceManagerService", ThesisPersistenceManagerService.class);

        return persistenceManagerService.isSubstituteLookupFieldBySearchFieldNeeded(originalMetaClass.getName());
    }

    @SuppressWarnings("unchecked")
    public void addSearchStringWhereClause(CollectionDatasource dataSource) {
        QueryFilter searchFieldQueryFilter = getSearchFieldQueryFilter(dataSource);
        if (searchFieldQueryFilter != null) {
            QueryTransformer transformer = QueryTransformerFactory.createTransformer(dataSource.getQuery());
            transformer.addWhere(jpqlGenerator.generateJpql(searchFieldQueryFilter.getRoot()));

            dataSource.setQuery(transformer.getResult());
        }
    }

    /**
     * Builds select e from Entity e ordered by the name-pattern properties, e.g. name and code
     * give select e from Entity e order by e.name, e.code; properties carrying the MetaProperty
     * annotation are left out of the ordering.
     */
    public void assignDefaultQueryToDataSource(CollectionDatasource dataSource) {
        Metadata metadata = AppBeans.get(Metadata.NAME);

        MetaClass metaClass = dataSource.getMetaClass();
        String query = "";

        Collection<MetaProperty> properties = metadata.getTools().getNamePatternProperties(metaClass);
        // An entity without name-pattern properties gets an empty query.
        if (!properties.isEmpty()) {
            StringBuilder orderBy = new StringBuilder();
            for (MetaProperty metaProperty : properties) {
                if (metaProperty != null && metaProperty.getAnnotatedElement()
                        .getAnnotation(com.telsaria.chile.core.annotations.MetaProperty.class) == null) {
                    orderBy.append("e.").append(metaProperty.getName()).append(", ");
                }
            }
            if (orderBy.length() > 0) {
                // Drops the trailing comma and space before prefixing order by; if every property
                // was left out, no order by is added.
                orderBy.delete(orderBy.length() - 2, orderBy.length());
                orderBy.insert(0, " order by ");
            }
            query = "select e from " + metaClass.getName() + " e" + orderBy.toString();
        }

        dataSource.setQuery(query);
    }

    @SuppressWarnings("unchecked")
    protected Condition createSearchStringCondition(CollectionDatasource dataSource, String customSearchFilterParamName) {
        MetaClass metaClass = dataSource.getMetaClass();
        Collection<MetaProperty> namePatternProperties = metadata.getTools().getNamePatternProperties(metaClass, true);

        if (CollectionUtils.isNotEmpty(namePatternProperties)) {
            // The alias is parsed from the datasource query, so that query must already select the
            // entity.
            String entityAlias = getEntityAlias(dataSource, metaClass);

            List<Condition> conditions = Lists.newArrayList();
            for (MetaProperty property : namePatternProperties) {
                Clause clause = createCustomSearchStringClause(entityAlias, property, customSearchFilterParamName);
                if (clause != null) {
                    conditions.add(clause);
                }
            }

            if (!CollectionUtils.isEmpty(conditions)) {

                // A single clause is returned as is; two or more are wrapped in an OR group.
                if (conditions.size() == 1) {
                    return conditions.get(0);
                }

                // The OR group gets a random ten-letter name.
                LogicalCondition condition = new LogicalCondition(randomName(), LogicalOp.OR);
                for (Condition propertyCondition : conditions) {
                    condition.getConditions().add(propertyCondition);
                }
                return condition;
            }
        }

        return null;
    }

    protected String getEntityAlias(CollectionDatasource dataSource, MetaClass metaClass) {
        QueryParser parser = QueryTransformerFactory.createParser(dataSource.getQuery());

        return parser.getEntityAlias(metaClass.getName());
    }

    protected Clause createCustomSearchStringClause(String entityAlias, MetaProperty property,
                                                    String customSearchFilterParamName) {

        Class<?> propertyType = property.getJavaType();
        // Only persistent String properties produce a clause; e.g. a name property with alias e
        // gives e.name like :(?i)custom$searchString using the contains operator.
        if (String.class.equals(propertyType) && metadata.getTools().isPersistent(property)) {
            Clause clause = new Clause(property.getName(),
                    entityAlias + "." + property.getName() + " like :(?i)custom$" + customSearchFilterParamName,
                    null, Op.CONTAINS.getId(), "");
            // Types the single parameter parsed from the clause as String.
            clause.getQueryParameters().iterator().next().setJavaClass(propertyType);
            return clause;
        } else {
            return null;
        }
    }

    protected String randomName() {
        // Ten characters from code points 97 up to but not including 122, which are the lower-case
        // letters a to y.
        return RandomStringUtils.random(10, 97, 122, true, false);
    }
}
