/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.entity.SoftDelete;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.changetracking.DeferredChangeDetectionPolicy;
import org.eclipse.persistence.descriptors.copying.PersistenceEntityCopyPolicy;
import org.eclipse.persistence.descriptors.DescriptorEventListener;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.mappings.AggregateObjectMapping;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.DirectToFieldMapping;
import org.eclipse.persistence.mappings.ManyToManyMapping;
import org.eclipse.persistence.mappings.OneToManyMapping;
import org.eclipse.persistence.mappings.OneToOneMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Before the session logs in, gives every descriptor the descriptor listener bean
 * ({@link EclipseLinkDescriptorEventListener#NAME}: create and update stamps), maps every UUID attribute to a native uuid column (instead of a serialized
 * one) and binds the key columns that refer to UUID identifiers as uuid too. Changes of an entity are found by comparing
 * it with its state when loaded (not every setter of the decompiled entities reports its change). A one-to-many
 * collection of soft-deleted entities leaves the deleted ones out.
 */
public class EclipseLinkSessionEventListener extends SessionEventAdapter {

    @Override
    public void preLogin(SessionEvent event) {
        Session session = event.getSession();
        Map<Class, ClassDescriptor> descriptors = session.getDescriptors();
        Set<Class> uuidIdClasses = new HashSet<>();
        UuidConverter converter = new UuidConverter();
        DescriptorEventListener descriptorListener = AppBeans.containsBean(EclipseLinkDescriptorEventListener.NAME)
                ? AppBeans.get(EclipseLinkDescriptorEventListener.NAME) : null;
        for (ClassDescriptor descriptor : descriptors.values()) {
            if (descriptorListener != null)
                descriptor.getEventManager().addListener(descriptorListener);
            // changes are found by comparing with the loaded state: the entities' setters do not all report theirs
            descriptor.setObjectChangePolicy(new DeferredChangeDetectionPolicy());
            // an entity left unwoven under a woven one (df$Company under df$Contractor) is copied whole as its parent is: a
            // copy made from a new instance lacks the parent's attributes, so each flush would find them changed and store it
            Class<?> parent = descriptor.getJavaClass().getSuperclass();
            if (descriptors.containsKey(parent) && isWoven(parent) && !isWoven(descriptor.getJavaClass()))
                descriptor.setCopyPolicy(new PersistenceEntityCopyPolicy());
            for (DatabaseMapping mapping : descriptor.getMappings()) {
                if (mapping instanceof DirectToFieldMapping
                        && attributeType(descriptor.getJavaClass(), mapping.getAttributeName()) == UUID.class) {
                    DirectToFieldMapping directMapping = (DirectToFieldMapping) mapping;
                    directMapping.setConverter(converter);
                    setUuidType(directMapping.getField());
                    if (mapping.isPrimaryKeyMapping() || "id".equals(mapping.getAttributeName()))
                        uuidIdClasses.add(descriptor.getJavaClass());
                } else if (mapping instanceof AggregateObjectMapping) {
                    // an embedded object's UUID attribute under the column its owner names (@AttributeOverride)
                    ClassDescriptor embedded = descriptors.get(attributeType(descriptor.getJavaClass(), mapping.getAttributeName()));
                    for (Map.Entry<String, DatabaseField> e : ((AggregateObjectMapping) mapping).getAggregateToSourceFields().entrySet()) {
                        for (DatabaseMapping m : embedded == null ? java.util.List.<DatabaseMapping>of() : embedded.getMappings()) {
                            if (m instanceof DirectToFieldMapping && attributeType(embedded.getJavaClass(), m.getAttributeName()) == UUID.class
                                    && (e.getKey().equals(m.getAttributeName()) || e.getKey().equalsIgnoreCase(m.getField().getName())))
                                setUuidType(e.getValue());
                        }
                    }
                }
            }
        }
        for (ClassDescriptor descriptor : descriptors.values()) {
            for (DatabaseMapping mapping : descriptor.getMappings()) {
                if (mapping instanceof OneToOneMapping) {
                    OneToOneMapping oneToOne = (OneToOneMapping) mapping;
                    if (refersToUuid(oneToOne.getReferenceClass(), uuidIdClasses)) {
                        for (DatabaseField field : oneToOne.getForeignKeyFields())
                            field.setSqlType(Types.OTHER);
                        for (DatabaseField field : oneToOne.getSourceToTargetKeyFields().keySet())
                            field.setSqlType(Types.OTHER);
                    }
                } else if (mapping instanceof ManyToManyMapping) {
                    ManyToManyMapping manyToMany = (ManyToManyMapping) mapping;
                    if (refersToUuid(descriptor.getJavaClass(), uuidIdClasses)) {
                        for (DatabaseField field : manyToMany.getSourceRelationKeyFields())
                            field.setSqlType(Types.OTHER);
                    }
                    if (refersToUuid(manyToMany.getReferenceClass(), uuidIdClasses)) {
                        for (DatabaseField field : manyToMany.getTargetRelationKeyFields())
                            field.setSqlType(Types.OTHER);
                    }
                }
            }
        }
    }

    /**
     * Once the descriptors are initialized, a one-to-many collection of soft-deleted entities loads only the rows not
     * deleted (their selection criteria and the joins through them read {@code deleteTs is null}), as queries leave
     * such rows out.
     */
    @Override
    public void postLogin(SessionEvent event) {
        for (ClassDescriptor descriptor : event.getSession().getDescriptors().values()) {
            for (DatabaseMapping mapping : descriptor.getMappings()) {
                if (mapping instanceof OneToManyMapping && ((OneToManyMapping) mapping).getReferenceClass() != null
                        && SoftDelete.class.isAssignableFrom(((OneToManyMapping) mapping).getReferenceClass())) {
                    Expression criteria = ((OneToManyMapping) mapping).getSelectionCriteria();
                    ((OneToManyMapping) mapping).setSelectionCriteria(criteria.and(criteria.getBuilder().get("deleteTs").isNull()));
                }
            }
        }
    }

    private static boolean refersToUuid(Class<?> referenceClass, Set<Class> uuidIdClasses) {
        if (referenceClass == null)
            return false;
        for (Class<?> c : uuidIdClasses) {
            if (c.isAssignableFrom(referenceClass) || referenceClass.isAssignableFrom(c))
                return true;
        }
        return false;
    }

    private static boolean isWoven(Class<?> javaClass) {
        return java.util.Arrays.asList(javaClass.getInterfaces()).contains(PersistenceObject.class);
    }

    private static void setUuidType(DatabaseField field) {
        field.setSqlType(Types.OTHER);
        field.setType(UUID.class);
        field.setColumnDefinition("UUID");
    }

    private static Class<?> attributeType(Class<?> javaClass, String attributeName) {
        for (Class<?> c = javaClass; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(attributeName);
                return field.getType();
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        return null;
    }

    /** UUIDs go to the driver as they are (bound as uuid by the platform) and come back as UUIDs. */
    public static class UuidConverter implements Converter {

        private static final long serialVersionUID = 1L;

        @Override
        public Object convertObjectValueToDataValue(Object objectValue, org.eclipse.persistence.sessions.Session session) {
            return objectValue;
        }

        @Override
        public Object convertDataValueToObjectValue(Object dataValue, org.eclipse.persistence.sessions.Session session) {
            if (dataValue == null || dataValue instanceof UUID)
                return dataValue;
            return UUID.fromString(dataValue.toString());
        }

        @Override
        public boolean isMutable() {
            return false;
        }

        @Override
        public void initialize(DatabaseMapping mapping, org.eclipse.persistence.sessions.Session session) {
        }
    }
}
