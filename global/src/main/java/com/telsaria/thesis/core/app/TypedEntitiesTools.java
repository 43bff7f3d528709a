package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.entity.FieldInfo;

import java.util.List;

/**
 * Set of methods for various purposes that involve using services related to typed entities
 */
public interface TypedEntitiesTools {

    /**
     * This is the bean name the tools are registered under.
     */
    String NAME = "thesis_TypedEntitiesTools";

    /**
     * Get a list of names of virtual fields for any entity which have signable or requirable field category
     *
     * @param entityName name of the needed entity
     * @return a list of names of fields
     */
    List<String> getControlledByTypeVirtualFields(String entityName);

    /**
     * Get a list of names of fields for any entity which have signable or requirable field category.
     * This method differs from {@link #getControlledByTypeVirtualFields} in that it takes in account
     * attribute name for entity type parameter, and does not return any virtual fields
     *
     * @param entityName name of the needed entity
     * @return a list of names of fields
     */
    List<String> getControlledByTypeFields(String entityName);

    /**
     * Get a list of names of fields for any entity which have signable field category.
     *
     * @param entityName name of the needed entity
     * @return a list of names of fields
     */
    List<String> getControlledByTypeSignableFields(String entityName);

    /**
     * Get a list of names of fields for any entity which have requirable field category.
     *
     * @param entityName name of the needed entity
     * @return a list of names of fields
     */
    List<String> getControlledByTypeRequirableFields(String entityName);

    /**
     * Get a list of names of virtual fields for any entity which have signable or requirable field category
     * on a certain entity type
     *
     * @param entityName name of the needed entity
     * @param entityTypeName name of required entity type
     * @return a list of names of fields
     */
    List<String> getControlledByTypeVirtualFields(String entityName, String entityTypeName);

    /**
     * Get a list of names of fields for any entity which have signable or requirable field category
     * on a certain entity type
     *
     * @param entityName name of the needed entity
     * @param entityTypeName name of required entity type
     * @return a list of names of fields
     */
    List<String> getControlledByTypeFields(String entityName, String entityTypeName);

    /**
     * Get a list of names of fields for any entity which have signable field category
     * on a certain entity type
     *
     * @param entityName name of the needed entity
     * @param entityTypeName name of required entity type
     * @return a list of names of fields
     */
    List<String> getControlledByTypeSignableFields(String entityName, String entityTypeName);

    /**
     * Get a list of names of fields for any entity which have requirable field category
     * on a certain entity type
     *
     * @param entityName name of the needed entity
     * @param entityTypeName name of required entity type
     * @return a list of names of fields
     */
    List<String> getControlledByTypeRequirableFields(String entityName, String entityTypeName);

    /**
     * Checks whether field is requirable
     *
     * @param entityName name of entity to which field belongs
     * @param fieldInfo info for the field to be checked
     * @return true if field is requirable, false otherwise
     */
    boolean isFieldRequirable(String entityName, FieldInfo fieldInfo);

    /**
     * Checks whether field is signable
     *
     * @param entityName name of entity to which field belongs
     * @param fieldInfo info for the field to be checked
     * @return true if field is signable, false otherwise
     */
    boolean isFieldSignable(String entityName, FieldInfo fieldInfo);

    /**
     * Returns caption for virtual field in a message file of provided entity. <br/><br/>
     * @param entityMetaClass metaclass for entity
     * @param fieldName name of the field
     * @return caption of the field or null if any problems occurred
     */
    String getVirtualFieldCaption(MetaClass entityMetaClass, String fieldName);

}
