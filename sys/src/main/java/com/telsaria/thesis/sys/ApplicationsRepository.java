/*
 * Holds a static set of web applications, each paired with a properties-file config whose
 * synchronized-property filter comes from register. Lookup by name scans the set linearly and
 * returns null when nothing matches, and unregister removes only what that lookup finds.
 */
package com.telsaria.thesis.sys;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ApplicationsRepository {

    protected static final Set<ThesisWebApplication> applications = new HashSet<>();
    
    /**
     * Applications are equal by name, so registering a name already present leaves the earlier
     * entry and its config in place.
     */
    public static void register(String name, String location, Collection<String> synchronizedProperties) {
        ThesisWebApplication application = new ThesisWebApplication(name);

        LocalPropertiesConfig config = new LocalPropertiesConfig(location);
        config.setSynchronizedPropertiesFilter(synchronizedProperties);

        application.setLocalConfig(config);

        applications.add(application);
    }
    
    public static void unregister(String name) {
        ThesisWebApplication application = getApplication(name);
        if (application != null) {
            applications.remove(application);
        }
    }
    
    public static ThesisWebApplication getApplication(String name) {
        for (ThesisWebApplication application : applications)
            if (application.getName().equals(name))
                return application;
        return null;
    }
}
