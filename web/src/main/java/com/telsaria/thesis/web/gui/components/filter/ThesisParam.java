/*
 * Customises the editors of filter parameters. For entity parameters whose metaclass the lookup
 * tools flag, and outside IN expressions, createEntityLookup replaces the stock lookup with a
 * search picker backed by its own collection datasource. MultiLanguageString values are edited in
 * a text field and formatted as plain strings. List editors over meeting questions, solutions or
 * participants get their options wrapped in TransformableContainerOptions, so duplicates by
 * question, solution or name are dropped each time the options are read.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FilterDataContext;
import com.telsaria.cuba.gui.components.ListEditor;
import com.telsaria.cuba.gui.components.data.options.ContainerOptions;
import com.telsaria.cuba.gui.components.filter.Param;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.model.CollectionContainer;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.gui.components.LookupFieldOverridingTools;
import com.telsaria.thesis.gui.components.lookup.SearchPickerFieldAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class ThesisParam extends Param {

    public ThesisParam(Builder builder) {
        super(builder);
    }

    @Override
    protected Component createEntityLookup(FilterDataContext filterDataContext, ValueProperty valueProperty) {
        Metadata metadata = (Metadata) AppBeans.get("cuba_Metadata");
        MetaClass metaClass = metadata.getSession().getClassNN(javaClass);

        LookupFieldOverridingTools lookupFieldOverridingTools = (LookupFieldOverridingTools) AppBeans.get("ts_lookupFieldOverridingTools");
        // inExpr is excluded, so parameters of IN conditions keep the base lookup.
        if (lookupFieldOverridingTools.isLookupFieldOverrideBySearchFieldNeeded(metaClass) && !inExpr) {
            CollectionDatasource ds = new DsBuilder().setMetaClass(metaClass).
                    setViewName(entityView).buildCollectionDatasource();
            ((DatasourceImplementation) ds).initialized();

            // A non-blank entityWhere is added through the query transformer to a select of all
            // entities of the class; otherwise the lookup tools assign the default query.
            if (!StringUtils.isBlank(entityWhere)) {
                QueryTransformer transformer =
                        QueryTransformerFactory.createTransformer("select e from " + metaClass.getName() + " e");
                transformer.addWhere(entityWhere);
                String q = transformer.getResult();
                ds.setQuery(q);
            } else {
                lookupFieldOverridingTools.assignDefaultQueryToDataSource(ds);
            }
            // Captured before the search-string clause is added, so the picker receives the query
            // without that clause.
            String initialDataSourceQuery = ds.getQuery();

            lookupFieldOverridingTools.addSearchStringWhereClause(ds);

            return createSearchPickerField(valueProperty, ds, initialDataSourceQuery);
        }

        return super.createEntityLookup(filterDataContext, valueProperty);
    }

    /**
     * Builds the picker over ds. Value changes are written back to the parameter through
     * _setValue, and the current parameter value is shown at once. addDefaultActions is told
     * whether an entityWhere restriction is present.
     */
    protected SearchPickerFieldAdapter<Entity> createSearchPickerField(ValueProperty valueProperty, CollectionDatasource ds, String initialDataSourceQuery) {
        SearchPickerFieldAdapter<Entity> searchPickerField = (SearchPickerFieldAdapter<Entity>) uiComponents.create("searchPickerAdapter");
        searchPickerField.setWidth(theme.get("cuba.gui.filter.Param.searchPickerComponent.width"));
        searchPickerField.addClearAction();
        searchPickerField.setOptionsDatasource(ds);
        searchPickerField.addValueChangeListener(e -> _setValue(e.getValue(), valueProperty));
        searchPickerField.setValue((Entity) _getValue(valueProperty));
        searchPickerField.setInitialDataSourceQuery(initialDataSourceQuery);
        searchPickerField.addDefaultActions(StringUtils.isNotBlank(entityWhere));
        return searchPickerField;
    }

    @Override
    protected Component createDatatypeField(Datatype datatype, ValueProperty valueProperty) {
        // MultiLanguageString parameters get a plain text field instead of a datatype field, which
        // fits the contains-only operators set in ThesisOpManagerImpl.
        if (MultiLanguageString.class.equals(javaClass))
            return createTextField(valueProperty);
        return super.createDatatypeField(datatype, valueProperty);
    }

    @Override
    protected String formatSingleValue(Object v) {
        // For MultiLanguageString the value is cast to String as it is, so it must already be a
        // String; other types use the base formatting.
        if (MultiLanguageString.class.equals(javaClass))
            return (String) v;
        return super.formatSingleValue(v);
    }

    @Override
    protected void initListEditor(ListEditor<List<?>> listEditor, ValueProperty valueProperty) {
        // Runs before the base initialisation, so the editor already holds any replaced options
        // when that code runs.
        setCustomOptions(listEditor);
        super.initListEditor(listEditor, valueProperty);
    }

    protected void setCustomOptions(ListEditor<List<?>> listEditor) {
        // Only container-backed options are changed; any other option source, or an entity class
        // outside the three handled below, leaves the editor's options as they were.
        if (listEditor.getOptions() instanceof ContainerOptions) {
            CollectionContainer<Entity<UUID>> container = ((ContainerOptions) listEditor.getOptions()).getContainer();
            MetaClass entityMetaClass = container.getEntityMetaClass();
            Class<Object> javaClass = entityMetaClass.getJavaClass();
            // Each branch finds duplicates by one text property; isAssignableFrom also matches
            // subclasses.
            Function<Stream<Entity<UUID>>, Stream<Entity<UUID>>> transformFunction = null;
            if (MeetingQuestion.class.isAssignableFrom(javaClass)) {
                transformFunction = options -> options.filter(distinctByKey(i -> ((MeetingQuestion) i).getQuestion()));
            } else if (Solution.class.isAssignableFrom(javaClass)) {
                transformFunction = options -> options.filter(distinctByKey(i -> ((Solution) i).getSolution()));
            } else if (MeetingParticipant.class.isAssignableFrom(javaClass)) {
                transformFunction = options -> options.filter(distinctByKey(i -> ((MeetingParticipant) i).getName()));
            }
            if (transformFunction != null) {
                listEditor.setOptions(new TransformableContainerOptions<>(container, transformFunction));
            }
        }
    }

    /**
     * Returns a stateful predicate: the first entity for a key passes, and later ones fail because
     * putIfAbsent then returns the stored TRUE. Example: keys A, B, A keep only the first two. The
     * map lives inside the predicate, and the transform functions above call distinctByKey inside
     * their lambdas, so each read of the options starts with an empty map.
     */
    public <T> Predicate<T> distinctByKey(Function<T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new HashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Wraps container options and runs transformFunction on each new stream from the base options,
     * every time getOptions is called.
     */
    protected static class TransformableContainerOptions<E extends Entity<K>, K> extends ContainerOptions<E, K> {
        protected Function<Stream<E>, Stream<E>> transformFunction;

        public TransformableContainerOptions(CollectionContainer<E> container, Function<Stream<E>, Stream<E>> transformFunction) {
            super(container);
            this.transformFunction = transformFunction;
        }

        @Override
        public Stream<E> getOptions() {
            Stream<E> options = super.getOptions();
            // A null function leaves the base stream unchanged.
            if (transformFunction != null) {
                options = transformFunction.apply(options);
            }
            return options;
        }
    }
}
