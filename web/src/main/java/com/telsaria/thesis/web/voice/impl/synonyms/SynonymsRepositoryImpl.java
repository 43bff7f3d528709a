/*
 * Builds the set of phrases that count as one voice command by merging three sources: the fixed
 * groups in HardcodedSynonyms, per-user and global synonyms loaded through DataManager, and a
 * message-pack entry keyed by the lower-cased command. The database map is cached in this instance
 * and reloaded whenever VoiceControlManager reports a different synonyms version. Each collected
 * phrase is then also added with punctuation collapsed and with whitespace removed, so spoken text
 * can match in several spellings.
 */
package com.telsaria.thesis.web.voice.impl.synonyms;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.VoiceCommandSynonym;
import com.telsaria.thesis.web.voice.SynonymsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.utils.HardcodedSynonyms;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component("ts_SynonymsRepository")
public class SynonymsRepositoryImpl implements SynonymsRepository {
    @Inject
    protected DataManager dataManager;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Messages messages;

    protected Map<String,Set<String>> userSpecifiedSynonyms;
    protected long synonymsVersion;

    @Override
    public Collection<String> getSynonyms(String command) {
        // Copies into a new HashSet because HardcodedSynonyms hands back either a shared
        // fixed-size list or a singleton, and neither accepts addAll.
        Set<String> synonyms = new HashSet<>(HardcodedSynonyms.getSynonyms(command));

        // Keys of the user map are lower-cased, so the command is lower-cased for the lookup.
        Set<String> specifiedByUserSynonyms = getOrLoadSpecifiedByUserSynonyms().get(command.toLowerCase());
        if (specifiedByUserSynonyms != null) {
            synonyms.addAll(specifiedByUserSynonyms);
        }

        synonyms.addAll(getMessagePackSynonyms(command));

        // Each stream is collected into a list before addAll, since adding to the set while
        // streaming over it would break the iteration. For example, "Create, task!" gains "Create
        // task", and the next line adds space-free forms of every phrase so far, such as
        // "Createtask".
        synonyms.addAll(synonyms.stream().map(this::removePunctuation).collect(Collectors.toList()));
        synonyms.addAll(synonyms.stream().map(this::removeSpaces).collect(Collectors.toList()));
        // Removes the empty string that blank or punctuation-only entries collapse to, so it can
        // never be offered as a match.
        synonyms.remove("");
        return synonyms;
    }

    /**
     * Splits the message found for the lower-cased command on commas or semicolons and trims
     * whitespace around each piece. Whatever Messages returns for the key is split in the same
     * way.
     */
    protected Collection<? extends String> getMessagePackSynonyms(String command) {
        return Arrays.asList(messages.getMessage(
                                getClass(), command.toLowerCase()
                            ).split("\\s*[,;]\\s*"));
    }

    protected String removePunctuation(String s) {
        // Replaces each run of the listed punctuation or whitespace with one space and then trims,
        // so "o'k - now!" becomes "o k now".
        return s.replaceAll("[.,:;?@!\\-`'\\s]+", " ").trim();
    }

    protected String removeSpaces(String s) {
        return s.replaceAll("\\s", "");
    }

    /**
     * Returns the cached map only while the version recorded at load time equals the version
     * VoiceControlManager reports now.
     */
    Map<String, Set<String>> getOrLoadSpecifiedByUserSynonyms() {
        if (userSpecifiedSynonyms != null
                && synonymsVersion == VoiceControlManager.getInstance().getSynonymsVersion())
            return userSpecifiedSynonyms;

        // With no security context, or for the anonymous user, it returns an empty map and caches
        // nothing, so the next call tries again.
        if (AppContext.getSecurityContext() == null
                || "anonymous".equals(AppContext.getSecurityContext().getUser()))
            return Collections.emptyMap();

        long version = VoiceControlManager.getInstance().getSynonymsVersion();
        Map<String, Set<String>> userSpecifiedSynonyms = new HashMap<>();
        List<VoiceCommandSynonym> synonyms = dataManager
                .load(VoiceCommandSynonym.class)
                .query("select s from ts$VoiceCommandSynonym s" +
                        "    where s.user.id = :user" +
                        "   or s.global = true"
                )
                .parameter("user", userSessionSource.getUserSession().getUser())
                .list();

        // One stored value may hold several phrases separated by ; or , and blank pieces are
        // skipped. Entries for the same command, whether the user's own or global, merge into one
        // set under the lower-cased command.
        for (VoiceCommandSynonym synonym: synonyms) {
            for (String s : synonym.getSynonym().split("\\s*[;,]\\s*")) {
                if (!StringUtils.isBlank(s))
                    userSpecifiedSynonyms.computeIfAbsent(synonym.getCommand().toLowerCase(), __ -> new HashSet<>()).add(s);
            }
        }

        // The version is read before loading, so a bump during the query forces a later reload.
        synonymsVersion = version;
        return this.userSpecifiedSynonyms = userSpecifiedSynonyms;
    }
}
