/*
 * Describes a card property whose value is an entity. It carries the entity's meta name and a
 * composition flag, and reports that meta name as its type name through PropertyType.getName.
 * Built with the no-argument constructor, the name stays null and the flag false until they are
 * set.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.type;

public class EntityPropertyType implements PropertyType {

    /**
     * Метаимя класса сущности
     */
    protected String entityName;

    /**
     * Признак композитного атрибута
     */
    protected boolean hasCompositionAnnotation;


    public EntityPropertyType() {
    }

    public EntityPropertyType(String entityName, boolean hasCompositionAnnotation) {
        this.entityName = entityName;
        this.hasCompositionAnnotation = hasCompositionAnnotation;
    }

    @Override
    public String getName() {
        return entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Returns this so that calls can be chained; the boolean setter returns nothing.
     */
    public EntityPropertyType setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public boolean getHasCompositionAnnotation() {
        return hasCompositionAnnotation;
    }

    public void setHasCompositionAnnotation(boolean hasCompositionAnnotation) {
        this.hasCompositionAnnotation = hasCompositionAnnotation;
    }
}
