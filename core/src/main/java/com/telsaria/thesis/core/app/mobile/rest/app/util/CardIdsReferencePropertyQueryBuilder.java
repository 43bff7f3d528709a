/*
 * Builds a JPQL query selecting the ids of cards of one entity type whose reference property path
 * leads to the entity bound as :refEntityId. The dot-separated path is walked one segment at a
 * time through metadata. To-one segments extend a plain property path, while each to-many segment
 * turns the path so far into a join under a fresh alias. An unknown card type, an unknown segment
 * or a non-reference segment raises QueryBuildException.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.util;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.Metadata;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@ManagedBean(CardIdsReferencePropertyQueryBuilder.NAME)
public class CardIdsReferencePropertyQueryBuilder {

    public static final String NAME = "ts_CardIdsReferencePropertyQueryBuilder";

    @Inject
    protected Metadata metadata;

    public String build(String cardEntityName, String referencePropertyPath) {
        Preconditions.checkNotNull(cardEntityName);
        Preconditions.checkNotNull(referencePropertyPath);

        // Empty segments are kept, so input such as "a..b" gives an empty segment that goes
        // through the property lookup below.
        Iterable<String> properties = Splitter.on(".").split(referencePropertyPath);

        // The effective metaclass of the card type is used, and its name goes into the select
        // clause.
        MetaClass cardMetaClass = metadata.getExtendedEntities().getEffectiveMetaClass(
                metadata.getClass(cardEntityName)
        );
        if (cardMetaClass == null) {
            throw new QueryBuildException("Card meta class not found for entity name: " + cardEntityName);
        }

        // Carried across segments: the metaclass to look the next segment up in, the alias the
        // plain path hangs off, and a counter for join aliases e0, e1 and so on, which cannot
        // clash with the card alias "e".
        MetaClass lastPropertyMetaClass = cardMetaClass;
        String lastEntityAlias = "e";
        int joinsCount = 0;

        StringBuilder joinClauseSb = new StringBuilder();
        StringBuilder directPropertyPathSb = new StringBuilder();

        for (String property : properties) {
            // The segment is appended before the lookup, so the error message shows the path up to
            // and including the failing segment.
            directPropertyPathSb.append(".");
            directPropertyPathSb.append(property);

            MetaProperty subProperty = lastPropertyMetaClass.getProperty(property);
            if (subProperty == null) {
                throw new QueryBuildException(
                        String.format(
                                "Property doesn't exist. Property path: %s, property: %s",
                                directPropertyPathSb,
                                property
                        )
                );
            }

            if (!subProperty.getRange().isClass()) {
                throw new QueryBuildException("Only reference properties are supported");
            }

            // collection properties can't be navigated directly, so join them under a new alias
            if (subProperty.getRange().getCardinality().isMany()) {
                // Example: with card type Card and path "docs.author", where docs is to-many, this
                // gives "join e.docs e0" and clears the path. The author segment then builds
                // ".author", and the result is "select e.id from Card e join e.docs e0 where
                // e0.author.id = :refEntityId".
                String joinString = "join " + lastEntityAlias + directPropertyPathSb + " ";

                lastEntityAlias = "e" + (joinsCount++);
                joinString += lastEntityAlias;

                if (joinClauseSb.length() > 0) {
                    joinClauseSb.append(" ");
                }

                joinClauseSb.append(joinString);
                // Clearing makes the next segment start from the new alias. If the last segment is
                // to-many, the path stays empty and the where clause compares the joined alias's
                // id directly.
                directPropertyPathSb.delete(0, directPropertyPathSb.length());
            }

            // The next segment is looked up in the class this reference points to.
            lastPropertyMetaClass = subProperty.getRange().asClass();
        }

        String propertyPath = directPropertyPathSb.toString();
        if (StringUtils.isNotBlank(propertyPath) && !StringUtils.startsWith(propertyPath, ".")) {
            propertyPath = "." + propertyPath;
        }

        String selectStatement = String.format("select e.id from %s e", cardMetaClass.getName());
        // An empty join clause becomes null so skipNulls drops it instead of leaving a doubled
        // space.
        String joinClause = StringUtils.trimToNull(joinClauseSb.toString());
        String whereClause = "where " + lastEntityAlias + propertyPath + ".id = :refEntityId";

        return Joiner.on(" ").skipNulls().join(selectStatement, joinClause, whereClause);
    }

    public static class QueryBuildException extends RuntimeException {

        public QueryBuildException(String message) {
            super(message);
        }
    }
}
