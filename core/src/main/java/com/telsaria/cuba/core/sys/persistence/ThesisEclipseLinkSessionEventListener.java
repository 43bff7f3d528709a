/*
 * Before the EclipseLink session logs in, walks every entity descriptor and its mappings. For each
 * attribute whose metadata property is a datatype with Java type MultiLanguageString, it installs
 * the string converter and retypes the column as a VARCHAR String field. The column definition is
 * chosen from the session's database platform. One converter instance is shared by all such
 * mappings, which works because the converter holds no state of its own.
 */
package com.telsaria.cuba.core.sys.persistence;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.DirectToFieldMapping;
import org.eclipse.persistence.platform.database.OraclePlatform;
import org.eclipse.persistence.platform.database.PostgreSQLPlatform;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionEvent;

public class ThesisEclipseLinkSessionEventListener extends EclipseLinkSessionEventListener {

    /**
     * Looked up from the application beans when the listener object is constructed.
     */
    private Metadata metadata = AppBeans.get(Metadata.NAME);

    @Override
    public void preLogin(SessionEvent session) {
        // The base listener's pre-login handling runs before any mappings here are changed.
        super.preLogin(session);

        Session eclipseLinkSession = session.getSession();
        Map<Class, ClassDescriptor> descriptorMap = eclipseLinkSession.getDescriptors();

        MultiLanguageStringConverter mlsConverter = new MultiLanguageStringConverter();

        for (Map.Entry<Class, ClassDescriptor> entry : descriptorMap.entrySet()) {
            // Each descriptor's Java class is resolved to its metadata class so that mapped
            // attributes can be checked by their declared property type.
            MetaClass metaClass = metadata.getSession().getClassNN(entry.getKey());
            ClassDescriptor descriptor = entry.getValue();
            List<DatabaseMapping> mappings = descriptor.getMappings();
            for (DatabaseMapping databaseMapping : mappings) {

                String attributeName = databaseMapping.getAttributeName();
                MetaProperty metaProperty = metaClass.getPropertyNN(attributeName);
                // Only datatype properties are considered, so mappings of reference attributes are
                // never changed.
                if (metaProperty.getRange().isDatatype()) {
                    Class<?> javaType = metaProperty.getJavaType();

                    if (javaType.equals(MultiLanguageString.class)) {
                        setMlsType(eclipseLinkSession, databaseMapping, mlsConverter);
                    }
                }
            }
        }
    }

    private void setMlsType(Session eclipseLinkSession, DatabaseMapping databaseMapping, MultiLanguageStringConverter mlsConverter) {
        // The cast requires every MultiLanguageString datatype attribute to have a direct-to-field
        // mapping; any other mapping kind throws ClassCastException.
        DirectToFieldMapping directToFieldMapping = (DirectToFieldMapping) databaseMapping;
        directToFieldMapping.setConverter(mlsConverter);
        DatabaseField field = databaseMapping.getField();
        // The field is declared as a VARCHAR holding a String, which matches the JSON string the
        // converter writes.
        field.setSqlType(Types.VARCHAR);
        field.setType(String.class);

        // column type for the JSON value depends on the database platform
        if (eclipseLinkSession.getPlatform() instanceof PostgreSQLPlatform) {
            // Example: on a PostgreSQL platform the column becomes text, and on an Oracle platform
            // it becomes clob.
            field.setColumnDefinition("text");
        } else if (eclipseLinkSession.getPlatform() instanceof OraclePlatform) {
            field.setColumnDefinition("clob");
        } else {
            // Any platform that is neither a PostgreSQL nor an Oracle platform gets nvarchar(max).
            field.setColumnDefinition("nvarchar(max)");
        }
    }
}
