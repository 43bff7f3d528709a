/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client.sys;

import com.telsaria.cuba.core.app.LocalizedMessageService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessagesImpl;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The Messages bean of a client tier (declared as "cuba_Messages" in the tier's spring.xml in place of the global
 * one): a message of the packs this tier has no file of (nor of their parent packages) is asked of the middleware
 * ({@link LocalizedMessageService}: e.g. the packs of the processes deployed into its conf directory), each answer
 * kept.
 */
public class MessagesClientImpl extends MessagesImpl {

    private final Map<String, Optional<String>> remote = new ConcurrentHashMap<>();

    @Override
    protected String searchRemotely(String packs, String key, Locale locale) {
        String missing = Arrays.stream(packs.trim().split("\\s+"))
                .filter(pack -> !pack.isEmpty() && !hasPack(pack, locale))
                .collect(Collectors.joining(" "));
        if (missing.isEmpty()) {
            return null;
        }
        String id = missing + "\n" + key + "\n" + locale;
        Optional<String> message = remote.get(id);
        if (message == null) {
            try {
                message = Optional.ofNullable(AppBeans.<LocalizedMessageService>get(LocalizedMessageService.NAME)
                        .findMessage(missing, key, locale));
            } catch (RuntimeException e) {
                return null; // the middleware not reached: asked again next time
            }
            remote.put(id, message);
        }
        return message.orElse(null);
    }
}
