/*
 * Builds and caches the view used to load a card entity for the mobile REST client.
 * getCardPayloadView starts from the entity's LOCAL view and adds attachments, assignments and
 * roles. It then adds the properties configured for mobile unloading, with nested views along
 * dotted property paths, and finally the extra properties needed for tasks and documents. The
 * finished view is cached by entity name. The metadata cache listener registered after
 * construction evicts that entry whenever the entity's mobile configuration changes or is removed,
 * so the next request rebuilds it.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card;

import com.google.common.collect.Maps;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewProperty;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.CardMobileClientMetadataCache;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(CardPayloadViewManager.NAME)
public class CardPayloadViewManager implements CardMobileClientMetadataCache.CacheUpdateListener {

    public static final String NAME = "thesis_CardPayloadViewManager";

    @Inject
    protected Metadata metadata;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Inject
    protected ViewRepository viewRepository;

    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;

    /**
     * Keyed by the name of the meta-class returned by ExtendedEntitiesUtils.getCurrentOrOriginal;
     * the listener callbacks evict by the entityName they receive, so eviction only takes effect
     * when both use the same name.
     */
    protected Map<String, View> metaClassViewCache = Maps.newConcurrentMap();

    protected Log log = LogFactory.getLog(CardPayloadViewManager.class);

    @PostConstruct
    public void postConstruct() {
        // Without this registration, cached views would keep serving the old property set after
        // the mobile card configuration is edited.
        cardMobileClientMetadataCache.registerListener(this);
    }

    public View getCardPayloadView(MetaClass metaClass) {
        View cardView = null;
        // Using the current-or-original meta-class gives one cache key per entity name; if it
        // yields no name, nothing is built or cached and null is returned.
        String name = ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass).getName();
        if (name != null) {
            cardView = metaClassViewCache.get(name);
            if (cardView == null) {
                ViewRepository viewRepository = metadata.getViewRepository();
                cardView = new View(viewRepository.getView(metaClass, View.LOCAL), "card-payload", false);
                cardView.addProperty("attachments", viewRepository.getView(CardAttachment.class, "card-edit"));
                cardView.addProperty("assignments", viewRepository.getView(Assignment.class, "assignment-mobile-rest"));
                cardView.addProperty("roles", viewRepository.getView(CardRole.class, "card-edit"));

                // Configured properties go in first, then the type-dependent ones; addNewProperty
                // skips names already present, so a configured view for, say, docKind is not
                // overwritten.
                addCardViewProperties(metaClass, cardView);
                addPropertiesDependsOnType(metaClass, cardView);

                // The view is stored only once it has been fully assembled.
                metaClassViewCache.put(name, cardView);
            }
        }
        return cardView;
    }

    @SuppressWarnings("unchecked")
    protected void addCardViewProperties(MetaClass cardMetaClass, View cardViewBase) {
        // Looked up by the raw meta-class name, not the current-or-original name used as the cache
        // key.
        List<CardProperty> properties = mobileClientMetadataManager.getCardPropertiesAvailableToUnload(cardMetaClass.getName());
        for (CardProperty property : properties) {
            // The configured property may be a dotted path; a path that does not resolve on this
            // meta-class returns null and is skipped.
            MetaPropertyPath propertyPath = cardMetaClass.getPropertyPath(property.getProperty());
            if (propertyPath != null) {
                MetaProperty metaProperty = propertyPath.getMetaProperty();
                View customView = getCustomView(property.getViewName(), metaProperty);

                Pair<View, View> propertyViewPair = buildView(propertyPath, customView);
                // The whole path is hung under its first segment, so "contractor.address.city" is
                // stored as property "contractor" with nested views.
                String firstPropertyInPath = propertyPath.getMetaProperties()[0].getName();

                ViewProperty viewProperty = cardViewBase.getProperty(firstPropertyInPath);
                // When an earlier path already placed a view under the same first segment, the two
                // are merged instead of replaced. For example, after "contractor.name", the path
                // "contractor.address.city" adds "address" with its nested view into a new view
                // built from the existing contractor view. Only the top-level properties of the
                // new view are added.
                if ((viewProperty != null) && (viewProperty.getView() != null) && (propertyViewPair != null)) {
                    View existingView = new View(viewProperty.getView(), viewProperty.getView().getName(), false);
                    View viewToMerge = propertyViewPair.getFirst();
                    for (ViewProperty prop : viewToMerge.getProperties()) {
                        existingView.addProperty(prop.getName(), prop.getView());
                    }
                    cardViewBase.addProperty(firstPropertyInPath, existingView);
                } else {
                    // A null view here means the first segment is not an entity reference, so it
                    // is added as a plain attribute.
                    cardViewBase.addProperty(firstPropertyInPath, propertyViewPair == null ? null : propertyViewPair.getFirst());
                }

                // Related properties are attached to the view of the deepest entity segment, and
                // only when the configuration gave no explicit view name; an explicit view is used
                // as configured.
                if (metaProperty.getRange().isClass() && (propertyViewPair != null) && (customView == null)) {
                    setRelatedPropertiesView(property, metaProperty, propertyViewPair.getSecond());
                }
            }
        }
    }

    /**
     * Walks the configured tree of related properties recursively. Each one is added to
     * propertyView with its configured view, or with no view when none is named or found.
     * Recursion continues only below properties that received a view. Names that do not exist on
     * the referenced entity are skipped.
     */
    protected void setRelatedPropertiesView(CardProperty property, MetaProperty metaProperty, View propertyView) {
        List<CardProperty> relatedProperties = property.getRelatedProperties();
        if (CollectionUtils.isNotEmpty(relatedProperties)) {
            for (CardProperty relatedProperty : relatedProperties) {
                MetaProperty relatedMetaProperty = metaProperty.getRange().asClass().getProperty(relatedProperty.getProperty());
                if (relatedMetaProperty == null) {
                    continue;
                }
                propertyView.addProperty(relatedProperty.getProperty(), getCustomView(relatedProperty.getViewName(), relatedMetaProperty));

                ViewProperty relatedPropertyViewInfo = propertyView.getProperty(relatedProperty.getProperty());
                if (relatedPropertyViewInfo != null && relatedPropertyViewInfo.getView() != null) {
                    setRelatedPropertiesView(relatedProperty, relatedMetaProperty, relatedPropertyViewInfo.getView());
                }
            }
        }
    }

    /**
     * Returns a named view only for entity-typed properties with a non-blank view name. A failed
     * lookup is logged and yields null, so callers fall back to minimal views.
     */
    protected View getCustomView(String viewName, MetaProperty metaProperty) {
        if (metaProperty.getRange().isClass() && StringUtils.isNotBlank(viewName)) {
            MetaClass metaClass = metaProperty.getRange().asClass();
            try {
                return viewRepository.getView(metaClass, viewName);
            } catch (Exception e) {
                log.warn(String.format("View %1$s not found for the property with meta-class %2$s ",
                        viewName, metaClass.getName()));
            }
        }
        return null;
    }

    /**
     * Returns a pair: the view for the first segment of the path, and the view of the deepest
     * entity-typed segment, where related properties are attached. For "contractor.address.city":
     * contractor gets a MINIMAL view, address gets a MINIMAL view added under it, and city is
     * added to address as a plain property. The result is (contractor view, address view). Returns
     * null when the first segment is not an entity reference.
     */
    protected Pair<View, View> buildView(MetaPropertyPath metaPropertyPath, View customPropertyView) {
        MetaProperty[] metaProperties = metaPropertyPath.getMetaProperties();

        MetaProperty firstPropertyInPath = metaProperties[0];
        MetaProperty lastPropertyInPath = metaPropertyPath.getMetaProperty();
        // A single-segment path with a custom view needs no chain, so that view serves as both the
        // top and the deepest view.
        if (metaProperties.length == 1 && customPropertyView != null) {
            return new Pair<>(customPropertyView, customPropertyView);
        }

        if (firstPropertyInPath.getRange().isClass()) {
            View firstPropertyView = new View(viewRepository.getView(firstPropertyInPath.getRange().asClass(), View.MINIMAL), View.MINIMAL, false);
            View lastPropertyInPathView = firstPropertyView;

            if (metaProperties.length > 1) {
                for (int i = 1; i < metaProperties.length; i++) {
                    MetaProperty metaProperty = metaProperties[i];
                    if (metaProperty.getRange().isClass()) {
                        View view;
                        // The custom view replaces the minimal one only at the path's final
                        // property; intermediate entity segments always get MINIMAL views.
                        if (metaProperty.equals(lastPropertyInPath) && customPropertyView != null) {
                            view = customPropertyView;
                        } else {
                            view = new View(viewRepository.getView(metaProperty.getRange().asClass(), View.MINIMAL), View.MINIMAL, false);
                        }
                        lastPropertyInPathView.addProperty(metaProperty.getName(), view);
                        // Only entity segments advance the chain; a scalar segment is added to the
                        // current view and leaves it as the attachment point.
                        lastPropertyInPathView = view;
                    } else {
                        lastPropertyInPathView.addProperty(metaProperty.getName());
                    }
                }
            }
            return new Pair<>(firstPropertyView, lastPropertyInPathView);
        }
        return null;
    }

    /**
     * Tasks get workflow fields and user references with MINIMAL views. Any Doc subclass gets
     * docKind with the "browse" view. Both checks run, so an entity matching both gets both sets.
     */
    protected void addPropertiesDependsOnType(MetaClass metaClass, View cardView) {
        String name = ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass).getName();
        if ("tm$Task".equals(name)) {
            addNewProperty(cardView, "state");
            addNewProperty(cardView, "createdBy");
            addNewProperty(cardView, "jbpmProcessId");
            addNewProperty(cardView, "substitutedCreator", metadata.getViewRepository().getView(User.class, View.MINIMAL));
            addNewProperty(cardView, "initiator", metadata.getViewRepository().getView(User.class, View.MINIMAL));
        }

        if (Doc.class.isAssignableFrom(metaClass.getJavaClass())) {
            addNewProperty(cardView, "docKind", metadata.getViewRepository().getView(DocKind.class, "browse"));
        }
    }

    protected void addNewProperty(View view, String propertyName) {
        addNewProperty(view, propertyName, null);
    }

    /**
     * Adds the property only if the view does not already have one with that name. Earlier
     * configured properties therefore take precedence over these defaults.
     */
    protected void addNewProperty(View view, String propertyName, View propertyView) {
        if (view.getProperty(propertyName) == null) {
            if (propertyView != null) {
                view.addProperty(propertyName, propertyView);
            } else {
                view.addProperty(propertyName);
            }
        }
    }

    @Override
    public void cardMobileClientMetadataUpdated(String entityName, final List<CardProperty> newProperties) {
        // Evicting is enough: the next getCardPayloadView call rebuilds the view from the updated
        // configuration.
        metaClassViewCache.remove(entityName);
    }

    @Override
    public void cardMobileClientMetadataRemoved(String entityName) {
        metaClassViewCache.remove(entityName);
    }

}
