/*
 * Holds appointment settings in the database config: which card types and process codes they
 * cover, whether all appointments and dynamic attributes are used, which roles may edit appointed
 * users, date patterns, a delimiter for in-list conditions and excluded properties. List values
 * are stored as one pipe-separated string and read back as List<String> through
 * StringListTypeFactory, which is why the setters take a raw String. Several getters have no
 * setter, so only the stored property or the default supplies them.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.type.Factory;
import com.telsaria.cuba.core.config.type.StringListTypeFactory;

import java.util.List;

@Source(type = SourceType.DATABASE)
public interface AppointmentConfig extends Config {
    @Property("appointments.enabled")
    @DefaultBoolean(true)
    boolean getEnabled();
    void setEnabled(boolean enabled);

    /**
     * The default holds six entity names separated by "|"; adding a type means appending "|" and
     * its name to the stored string.
     */
    @Property("appointments.allowedCardTypes")
    @Factory(factory = StringListTypeFactory.class)
    @Default("df$SimpleDoc|df$Contract|df$MeetingDoc|tm$Task|df$AccountDoc|df$PackageDoc")
    List<String> getAllowedCardTypes();
    void setAllowedCardTypes(String allowedCardTypes);

    @Property("appointments.allowedProcessCodes")
    @Factory(factory = StringListTypeFactory.class)
    @Default("Acquaintance|AgendaEndorsement|ProtocolEndorsement|Endorsement|Registration|Resolution|TaskManagement")
    List<String> getAllowedProcessCodes();
    void setAllowedProcessCodes(String allowedProcessCodes);

    @Property("appointments.useAllAppointments")
    @DefaultBoolean(false)
    Boolean getUseAllAppointments();
    void setUseAllAppointments(Boolean value);

    @Property("appointments.useDynamicAttributes")
    @DefaultBoolean(false)
    Boolean getUseDynamicAttributes();
    void setUseDynamicAttributes(Boolean value);

    /**
     * No setter exists, so only the stored property or the default single role "Administrators"
     * supplies this list.
     */
    @Property("appointments.rolesEnabledToEditAppointedUsers")
    @Factory(factory = StringListTypeFactory.class)
    @Default("Administrators")
    List<String> getRolesEnabledToEditAppointedUsers();

    @Property("appointments.inListConditionDelimiter")
    @Default(";")
    String getInListConditionDelimiter();

    @Property("appointments.dateFormat")
    @Default("dd.MM.yyyy")
    String getDateFormat();

    @Property("appointments.dateTimeFormat")
    @Default("dd.MM.yyyy HH:mm")
    String getDateTimeFormat();

    /**
     * Empty default string, so no properties are excluded unless the key is set.
     */
    @Property("appointments.excludedProperties")
    @Factory(factory = StringListTypeFactory.class)
    @Default("")
    List<String> getExcludedProperties();
}
