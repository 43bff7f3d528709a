/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The middleware's messages for the client tiers: its own packs, those of the processes deployed into its conf
 * directory among them.
 */
public interface LocalizedMessageService {

    String NAME = "cuba_LocalizedMessageService";

    /** The message of the key in the packs (and their parent packages), null when none of them has it. */
    @Nullable
    String findMessage(String packs, String key, Locale locale);
}
