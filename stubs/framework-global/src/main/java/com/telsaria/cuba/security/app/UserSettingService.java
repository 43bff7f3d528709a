/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.global.ClientType;

/** Stores per-user settings by name (for the current user, or the substituted one). */
public interface UserSettingService {

    String NAME = "cuba_UserSettingService";

    String loadSetting(String name);

    String loadSetting(ClientType clientType, String name);

    void saveSetting(String name, String value);

    void saveSetting(ClientType clientType, String name, String value);

    String loadSettingBySubstituted(String name);

    void saveSettingBySubstituted(String name, String value);
}
