/*
 * Finds a TsProcAppFolder by id inside a transaction, runs its card-select Groovy script with
 * persistence, the user session and the folder bound as variables, and returns the cards the
 * script yields. Both public methods delegate to one protected method. The mobile variant also
 * drops cards that the mobile metadata manager does not accept. The script is either inline code
 * or a resource path ending in .groovy. A missing folder, a blank script, a null result and any
 * exception all give an empty list.
 */
package com.telsaria.thesis.core.app.folder;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.entity.TsProcAppFolder;
import com.telsaria.workflow.core.entity.Card;

import groovy.lang.Binding;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(AppFolderManager.NAME)
public class AppFolderManagerImpl implements AppFolderManager {
    @Inject
    protected Persistence persistence;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Resources resources;
    @Inject
    protected Scripting scripting;
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    /**
     * The logger is keyed to the interface class, not the implementation.
     */
    protected Log log = LogFactory.getLog(AppFolderManager.class);

    @Override
    public Collection<Card> collectCardsFromFolder(UUID folderId) {
        return collectCardsFromFolder(folderId, false);
    }

    @Override
    public Collection<Card> collectCardsFromFolderForMobileClient(UUID folderId) {
        return collectCardsFromFolder(folderId, true);
    }

    /**
     * The forMobileClient flag only switches on the availability filter; the callback's return
     * value becomes this method's result.
     */
    protected Collection<Card> collectCardsFromFolder(final UUID folderId, final boolean forMobileClient) {
        return persistence.getTransaction().execute(new Transaction.Callable<Collection<Card>>() {
            @Override
            public Collection<Card> call(EntityManager em) {
                TsProcAppFolder folder = em.find(TsProcAppFolder.class, folderId);
                // An unknown id is not an error and yields an empty list.
                if (folder == null) return Lists.newArrayList();

                try {
                    // These names are the variables the script can read: persistence, userSession
                    // and folder.
                    Binding binding = new Binding();
                    binding.setVariable("persistence", persistence);
                    binding.setVariable("userSession", userSessionSource.getUserSession());
                    binding.setVariable("folder", folder);

                    String cardsSelectScript = folder.getCardsSelectScript();
                    // A null or blank script skips to the empty list at the end.
                    if (StringUtils.isNotBlank(cardsSelectScript)) {
                        Collection<Card> cards = runScript(cardsSelectScript, binding);
                        if (forMobileClient && CollectionUtils.isNotEmpty(cards)) {
                            // The result is copied first because removeIf edits in place, and the
                            // script's own collection might not allow changes.
                            cards = Lists.newArrayList(cards);
                            Iterables.removeIf(cards, new Predicate<Card>() {
                                @Override
                                public boolean apply(Card card) {
                                    // For example, three cards with one of them rejected leaves
                                    // two.
                                    return !mobileClientMetadataManager.isCardAvailableToUnload(card);
                                }
                            });
                        }
                        // When the script returns null an empty list is passed back instead, since
                        // the filter only runs on non-empty results.
                        return cards != null ? cards : Lists.<Card>newArrayList();
                    }
                } catch (Exception e) {
                    // A failed script, a missing resource or a non-collection result is logged
                    // with the folder's id and name, and the method then falls through to an empty
                    // list.
                    log.warn(String.format("Unable to select cards from AppFolder: id: %s , name: %s", folder.getId(), folder.getName()), e);
                }

                return Lists.newArrayList();
            }
        });
    }

    protected Collection<Card> runScript(String script, Binding binding) {
        // Callers pass only non-blank text, so trimming gives a non-null string and surrounding
        // spaces cannot hide the suffix.
        script = StringUtils.trim(script);
        // the script is either inline code or the path of a .groovy resource
        if (script.endsWith(".groovy")) {
            // The path is replaced by the resource text; "return []" would run as is, while
            // "x.groovy" is loaded first.
            script = resources.getResourceAsString(script);
        }
        Object result = scripting.evaluateGroovy(script, binding);
        // The cast is unchecked, so the elements are not checked until they are used.
        return (Collection<Card>) result;
    }
}
