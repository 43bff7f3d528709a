/*
 * Describes a link field whose path is an entity name followed by property names, and turns that
 * path into a JPQL query. getQuery walks the path through metadata, adding one join and one alias
 * per step, and caches the result in the public query field so later calls return the same string.
 */
package com.telsaria.thesis.core.fts.index;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;

import java.util.LinkedList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Хранит информацию о полях типа ссылки.
 */
public class FtsInverseMetaField extends FtsMetaField {
    /**
     * Cached result of getQuery; null until the first call builds it.
     */
    public String query;

    public FtsInverseMetaField(String path, MetaClass fieldMetaClass) {
        super(path, fieldMetaClass);
    }

    /**
     * Строит по пути поля jpql запрос с join по каждому звену пути.
     * @return подготовленный jpql запрос
     */
    public String getQuery() {
        if (query != null) {
            return query;
        }
        // Example: path "Doc.author.department" yields "select a from Doc a  join a.author b  join
        // b.department c  where c.id=:entity ", plus "and x.deleteTs is null " for each
        // soft-deleted class in the chain.
        String[] fields = path.split("\\.");
        if (fields.length < 2) {
            throw new DevelopmentException("Fts description by entity should have format {entity.name}.field.anotherField...");
        }
        Metadata metadata = AppBeans.get(Metadata.class);
        // Aliases of soft-deleted classes, each filtered on deleteTs being null at the end.
        List<Character> names = new LinkedList<>();
        char alphabet = 'a';
        StringBuilder queryBuilder = new StringBuilder();
        String mainClassName = fields[0];
        MetaClass parentClass = metadata.getClass(mainClassName);
        queryBuilder.append("select ").append(alphabet).append(" from ").append(mainClassName).append(" ").append(alphabet).append(" ");
        if (PersistenceHelper.isSoftDeleted(parentClass.getJavaClass())) {
            names.add(alphabet);
        }
        for (int i = 1; i < fields.length; i++) {
            queryBuilder.append(" join ").append(alphabet).append('.');
            String fieldName = StringUtils.trimWhitespace(fields[i]);
            alphabet++;
            queryBuilder.append(fieldName).append(' ').append(alphabet).append(' ');
            MetaProperty metaProperty = parentClass.getProperty(fieldName);
            // Without an inverse the next class comes from the property's Java type; with one it
            // is the domain of the inverse property.
            if (metaProperty.getInverse() == null) {
                parentClass = metadata.getClass(metaProperty.getJavaType());
            } else {
                parentClass = metaProperty.getInverse().getDomain();
            }
            if (PersistenceHelper.isSoftDeleted(parentClass.getJavaClass())) {
                names.add(alphabet);
            }
        }
        // After the loop alphabet holds the last join's alias, so :entity binds the entity at the
        // end of the path while the select returns the starting entity.
        queryBuilder.append(" where ").append(alphabet).append(".id=:entity ");
        for (Character name : names) {
            queryBuilder.append("and ").append(name).append(".deleteTs is null ");
        }
        query = queryBuilder.toString();
        return query;
    }
}
