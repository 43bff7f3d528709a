package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.EntityLogItem;

import java.util.Locale;

/**
 * Service for generating entity log change message
 */
public interface CardChangesMessageService {

    /**
     * Bean name of the service that builds readable change messages from entity log items.
     */
    String NAME = "thesis_CardChangesMessageService";

    /**
     * The message text is built in the given locale.
     */
    String getEntityLogChangesMessage(EntityLogItem logItem, Locale locale);
}
