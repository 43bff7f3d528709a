/*
 * Loads stamp configurations from JSON descriptor files in the directory named by the
 * thesis.stampConfigurationsDir application property, and caches the parsed list until
 * invalidate() clears it. load() uses double-checked locking on the volatile field, so only one
 * thread reads and parses files at a time while others wait on the monitor.
 * getStampConfigurations() calls load() and then reads the field, repeating until it gets a
 * non-null snapshot, because invalidate() can clear the field between those two steps. Callers
 * always get an unmodifiable view of one complete snapshot.
 */
package com.telsaria.thesis.core.stamp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.stamp.StampConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.annotation.ManagedBean;

import org.apache.commons.io.FileUtils;

@ManagedBean(StampConfigurationRepository.NAME)
public class StampConfigurationRepositoryImpl implements StampConfigurationRepository {

    private final String CONFIG_PROPERTY_NAME = "thesis.stampConfigurationsDir";

    private volatile Collection<StampConfiguration> stampConfigurations;

    private void load() {
        if (stampConfigurations == null) {
            synchronized (this) {
                if (stampConfigurations == null) {
                    // The list is filled locally and published only after all files are read, so a
                    // concurrent reader that skips the outer null check never sees a partial list.
                    Collection<StampConfiguration> loaded = new ArrayList<>();

                    // matches() must cover the whole file name, so "configuration.json" and
                    // "stamp-configuration.json" are accepted but "configuration.json.bak" is not.
                    Pattern configFileNamePattern = Pattern.compile(".*configuration\\.json");

                    String configDirPath = AppContext.getProperty(CONFIG_PROPERTY_NAME);
                    // With the property unset, an empty list is cached, and nothing is rebuilt
                    // until invalidate() is called.
                    if (configDirPath != null) {
                        FilenameFilter filenameFilter = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return configFileNamePattern.matcher(name).matches();
                            }
                        };
                        File[] configFiles = new File(configDirPath).listFiles(filenameFilter);
                        // listFiles returns null when the path is not a readable directory; an
                        // empty list is cached in that case too.
                        if (configFiles != null) {
                            Gson gson = new GsonBuilder().create();
                            for (File configFile : configFiles) {
                                String config = null;
                                try {
                                    // If reading fails, config stays null; Gson returns null for
                                    // null or empty input, so such files are dropped by the null
                                    // check below. Malformed JSON throws out of load() instead,
                                    // leaving the field null so the next call tries again.
                                    config = FileUtils.readFileToString(configFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                StampConfiguration stampConfiguration = gson.fromJson(config, StampConfiguration.class);
                                if (stampConfiguration != null) {
                                    loaded.add(stampConfiguration);
                                }
                            }
                        }
                    }
                    // Publishing through the volatile write makes the fully built list visible to
                    // readers that skip the lock.
                    stampConfigurations = loaded;
                }
            }
        }
    }


    @Override
    public Collection<StampConfiguration> getStampConfigurations() {
        Collection<StampConfiguration> configurations;
        // The loop covers an invalidate() that lands after load() returns but before the field is
        // read; it then loads again rather than returning null.
        do {
            load();
            configurations = stampConfigurations;
        } while (configurations == null);
        return Collections.unmodifiableCollection(configurations);
    }

    @Override
    public void invalidate() {
        // A getStampConfigurations() call that is in progress will see null and reload, so no
        // caller receives a cleared cache.
        stampConfigurations = null;
    }

}
