/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.global.MessagesImpl;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.util.Locale;

/** The middleware's packs for the client tiers (not its main pack, which a client has of its own). */
@Service(LocalizedMessageService.NAME)
public class LocalizedMessageServiceBean implements LocalizedMessageService {

    @Inject
    protected MessagesImpl messages;

    @Override
    public String findMessage(String packs, String key, Locale locale) {
        return messages.findPackMessage(packs, key, locale);
    }
}
