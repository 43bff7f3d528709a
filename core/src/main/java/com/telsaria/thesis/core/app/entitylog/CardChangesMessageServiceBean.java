/*
 * Exposes change-message building as a named service. Each call is passed unchanged to the
 * injected CardChangesMessageTools, which builds the localized HTML text for one entity log item.
 */
package com.telsaria.thesis.core.app.entitylog;

import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.thesis.core.app.CardChangesMessageService;

import java.util.Locale;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_CardChangesMessageService")
public class CardChangesMessageServiceBean implements CardChangesMessageService {

    @Inject
    protected CardChangesMessageTools cardChangesMessageTools;

    @Override
    public String getEntityLogChangesMessage(EntityLogItem item, Locale locale) {
        return cardChangesMessageTools.getEntityLogChangesMessage(item, locale);
    }
}
