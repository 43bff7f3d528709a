/*
 * Serves application folders and search folders to desktop and mobile clients, adding visibility,
 * quantity and role rules on top of the inherited folder service. App folder loading runs each
 * folder's visibility script and quantity logic against a Groovy binding, gathers deferred counter
 * objects, counts them in batches per cache and group, and then lets each one update its folder.
 * Mobile-client methods filter folders by a configured list of hidden names, by visibility scripts
 * and by whether the folder's base entity metadata may be sent. Import reads folder.xml from a ZIP
 * through a restricted XStream, replaces identity and audit values, and merges the folder. It then
 * validates the folder's scripts and physically removes the folder again if any script fails.
 */
package com.telsaria.thesis.core.app;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.FoldersServiceBean;
import com.telsaria.cuba.core.app.cache.ObjectsCacheInstance;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AccessDeniedException;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.annotation.InheritedService;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.app.folder.AppFolderManager;
import com.telsaria.thesis.core.app.folder.AppFolderMigrationBean;
import com.telsaria.thesis.core.app.folder.AppFoldersAPI;
import com.telsaria.thesis.core.app.folders.AppFolderBuilder;
import com.telsaria.thesis.core.app.folders.IncompatibleFolderDescriptorsFormatException;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.MobileClientFolderCardsManager;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader.FolderCardsLoader;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.exception.EntityNotAccessibleException;
import com.telsaria.thesis.core.app.mobile.rest.exception.EntityNotFoundException;
import com.telsaria.thesis.core.appfolders.hazelcast.CounterObject;
import com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsChain;
import com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams;
import com.telsaria.thesis.core.appfolders.validators.EmptyScriptValidator;
import com.telsaria.thesis.core.appfolders.validators.ScriptExecutionResultValidator;
import com.telsaria.thesis.core.appfolders.validators.ScriptExecutionValidator;
import com.telsaria.thesis.core.config.MobileClientConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsProcAppFolder;
import com.telsaria.thesis.core.entity.TsRole;
import com.telsaria.thesis.core.entity.TsSearchFolder;
import com.telsaria.thesis.core.hazelcast.cache.HazelcastCardCache;
import com.telsaria.thesis.utils.NewTx;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.ProcAppFolder;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import groovy.lang.Binding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

@InheritedService
public class ThesisFolderServiceBean extends FoldersServiceBean implements ThesisFoldersService {
    /**
     * Shared logger for debug traces and for visibility script failures, which are logged and
     * treated as hidden rather than propagated.
     */
    private static Log log = LogFactory.getLog(ThesisFolderServiceBean.class);

    /**
     * Item style returned by getAppFolderItemStyle when at least one card in a folder lists the
     * current or substituted user among its info users; otherwise no style is set.
     */
    protected static final String FOLDER_REMIND_STYLE = "cardremind";

    @Inject
    protected Messages messages;

    /**
     * Supplies the names of app folders that mobile-client methods must never return, compared
     * exactly against folder names.
     */
    @Inject
    protected MobileClientConfig mobileClientConfig;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    /**
     * Collects the cards of a folder, both for mobile quantities and for the id list of the folder
     * browser context.
     */
    @Inject
    protected AppFolderManager appFolderManager;

    @Inject
    protected MobileClientFolderCardsManager mobileClientFolderCardsManager;

    @Inject
    protected Configuration configuration;

    /**
     * Resolves caches by name in batchCount; each cache found there is cast to HazelcastCardCache.
     */
    @Inject
    protected ObjectsCacheManagerAPI cacheManagerAPI;

    @Inject
    protected AppFoldersAPI appFoldersAPI;

    /**
     * Applied to each imported proc app folder before its scripts are validated; the instance it
     * returns replaces the imported one.
     */
    @Inject
    protected AppFolderMigrationBean appFolderMigrationBean;

    /**
     * Used only to let administrators bypass the role filter on search folders.
     */
    @Inject
    protected UserSessionTools userSessionTools;

    /**
     * The quantity here is the size of the card collection the folder manager returns for the
     * mobile client, not a quantity script result, so none of the counter-object logic of
     * loadAppFolders takes part.
     */
    @Override
    public List<AppFolder> loadAppFoldersForMobileClient() {
        List<AppFolder> appFolders = loadAppFoldersWithoutQuantity();

        for (AppFolder appFolder : appFolders) {
            // One card collection per folder, so cost grows with both the folder count and the
            // number of cards in each folder.
            Collection<Card> cards = appFolderManager.collectCardsFromFolderForMobileClient(appFolder.getId());
            appFolder.setQuantity(cards.size());
            appFolder.setItemStyle(getAppFolderItemStyle(cards));
        }
        return appFolders;
    }

    /**
     * Decides whether the folder browser may load cards by an explicit id list. The flag keeps the
     * context's default unless the folder cannot be found as a TsProcAppFolder or has a blank card
     * select script, in which case it is cleared and no cards are collected. The lookup runs in
     * its own transaction through NewTx.
     */
    @Override
    public FolderBrowserScreenLoadingContext getFolderBrowserScreenLoadingContext(final UUID folderId) {
        final FolderBrowserScreenLoadingContext folderBrowserScreenLoadingContext =
                new FolderBrowserScreenLoadingContext();

        NewTx.run(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                TsProcAppFolder procAppFolder = em.find(TsProcAppFolder.class, folderId);
                if (procAppFolder == null
                        || StringUtils.isBlank(procAppFolder.getCardsSelectScript())) {
                    folderBrowserScreenLoadingContext.setLoadingByCardIdsPossible(false);
                }
            }
        });
        if (!folderBrowserScreenLoadingContext.isLoadingByCardIdsPossible()) {
            return folderBrowserScreenLoadingContext;
        }

        // Cards are collected only when the flag survived the check above.
        Collection<Card> cards = appFolderManager.collectCardsFromFolder(folderId);

        // An id list longer than the database's query parameter limit could not be bound into one
        // query, so above that limit the flag is cleared instead of ids being set; a count equal
        // to the limit still gets ids.
        if (cards.size() > ThesisDbmsHelper.getMaxQueryParameters()) {
            folderBrowserScreenLoadingContext.setLoadingByCardIdsPossible(false);
        } else {
            // Iterables.transform yields a lazy view, so it is copied into a new list and getId
            // runs once per card before the context is returned.
            folderBrowserScreenLoadingContext.setCardIds(Lists.newArrayList(Iterables.transform(cards, new Function<Card, UUID>() {
                @Override
                public UUID apply(Card input) {
                    return input.getId();
                }
            })));
        }
        return folderBrowserScreenLoadingContext;
    }

    /**
     * Keeps a search folder when its entity may be sent to the mobile client, and also keeps each
     * blank-filter ancestor directly above a folder that has a filter component id, so container
     * folders survive even without an entity of their own.
     */
    @Override
    public List<SearchFolder> loadSearchFoldersForMobileClient() {
        List<SearchFolder> searchFolders = Lists.newArrayList(loadSearchFolders());

        Set<SearchFolder> foldersWithEmptyFilterToUnload = Sets.newHashSet();
        for (SearchFolder searchFolder : searchFolders) {
            if (StringUtils.isNotBlank(searchFolder.getFilterComponentId())) {
                SearchFolder parent = (SearchFolder) searchFolder.getParent();
                // The climb stops at the first ancestor that has its own filter component id; that
                // ancestor is judged like any other folder. E.g. A(blank) > B(blank) > C(filter)
                // marks A and B to be kept whatever the availability check says about them.
                while (parent != null && StringUtils.isBlank(parent.getFilterComponentId())) {
                    foldersWithEmptyFilterToUnload.add(parent);
                    parent = (SearchFolder) parent.getParent();
                }
            }
        }

        // CollectionUtils.filter removes in place every folder for which this predicate is false.
        CollectionUtils.filter(searchFolders, (SearchFolder searchFolder) -> foldersWithEmptyFilterToUnload.contains(searchFolder)
                || isSearchFolderAvailableToUnload(searchFolder));
        return searchFolders;
    }

    /**
     * Throws EntityNotFoundException for a null or unknown id and EntityNotAccessibleException
     * when the folder's name is configured as hidden or its visibility script does not return
     * true.
     */
    @Override
    public AppFolder loadAppFolderForMobileClient(UUID id) throws EntityNotFoundException, EntityNotAccessibleException {
        AppFolder folder = loadFolder(AppFolder.class, id);
        checkAppFolderAvailability(folder);
        return folder;
    }

    /**
     * The with-user view is requested so the owner can be compared with the current or substituted
     * user before the entity check.
     */
    @Override
    public SearchFolder loadSearchFolderForMobileClient(UUID id) throws EntityNotFoundException, EntityNotAccessibleException {
        SearchFolder folder = loadFolder(SearchFolder.class, id, "with-user");
        checkSearchFolderAvailability(folder);
        return folder;
    }

    /**
     * The builder is fetched from AppBeans on each call and configured with the entity name and
     * the condition XML before the script text is generated.
     */
    @Override
    public String generateCardSelectScript(String entity, Element folderXml) {
        AppFolderBuilder folderBuilder = AppBeans.get(AppFolderBuilder.class);
        folderBuilder.setEntity(entity);
        folderBuilder.addConditions(folderXml);
        return folderBuilder.generateCardsSelectScript();
    }

    /**
     * Checks a script only by running it: the text is evaluated with persistence,
     * userSessionSource, metadata and the folder bound, and any exception fails validation. Blank
     * text and text ending in .groovy are accepted without evaluation.
     */
    @Override
    public void validateScript(String text, String scriptErrorCode, AppFolder folder) {
        if (StringUtils.endsWith(text, ".groovy") || StringUtils.isBlank(text))
            return;

        Map<String, Object> binding = new HashMap<>();
        binding.put("persistence", persistence);
        binding.put("userSessionSource", userSessionSource);
        binding.put("metadata", metadata);
        binding.put("folder", folder);

        // The transaction is open while the script runs so scripts that use persistence have one;
        // it is ended in finally and never committed, so writes made by the script are not kept.
        Transaction tx = persistence.createTransaction();
        try {
            scripting.evaluateGroovy(text, binding);
        } catch (Exception ex) {
            // The error code selects a localized script name, e.g. scriptError.quantity, which
            // fills the scriptError.body template together with the trace.
            String scriptName = messages.getMessage(getClass(), scriptErrorCode);
            // limit to 1000 characters
            String fullTrace = ExceptionUtils.getStackTrace(ex);
            int maxLength = 1000;
            // E.g. a 1500-character trace becomes its first 1000 characters followed by the [...]
            // marker; a trace of 1000 characters or fewer is used whole.
            String trace = fullTrace.length() > maxLength ?
                    StringUtils.substring(fullTrace, 0, maxLength) + " [...]" :
                    fullTrace;
            // The unchecked exception lets importFolder catch the failure, delete the imported
            // folder and rethrow.
            throw new RuntimeException(messages.formatMessage(getClass(), "scriptError.body", scriptName, trace));
        } finally {
            tx.end();
        }
    }

    /**
     * Runs the empty-script, execution and execution-result validators in that order over one
     * parameter map that carries the script name, the script text and the folder to each of them.
     */
    @Override
    public void validateCardSelectScript(String text, TsProcAppFolder folder) {
        Map<String, Object> params = new HashMap<>();
        AppFolderValidatorsParams.SCRIPT_NAME.set(params, "cardSelectScript");
        AppFolderValidatorsParams.SCRIPT_TEXT.set(params, text);
        AppFolderValidatorsParams.FOLDER.set(params, folder);

        AppBeans.<AppFolderValidatorsChain>get(AppFolderValidatorsChain.class)
                .addValidator(new EmptyScriptValidator())
                .addValidator(new ScriptExecutionValidator())
                .addValidator(new ScriptExecutionResultValidator())
                .validateAll(params);
    }

    /**
     * Lookup by name is delegated entirely to the app folders API.
     */
    @Override
    public TsProcAppFolder findAppFolder(String name) {
        return appFoldersAPI.findAppFolder(name);
    }

    /* import folder from a ZIP archive */
    @Override
    public Folder importFolder(Folder parentFolder, byte[] bytes) throws IOException {
        // The folder is already committed by superImportFolder before any script is checked, which
        // is why a failed check has to remove the stored row afterwards.
        Folder folder = superImportFolder(parentFolder, bytes);
        // Only ProcAppFolder results go through migration and script validation; any other folder
        // type is returned as imported.
        if (folder instanceof ProcAppFolder) {
            TsProcAppFolder tsProcAppFolder = (TsProcAppFolder) folder;

            // The migrated instance is the one that is validated, returned and, on failure,
            // removed.
            tsProcAppFolder = appFolderMigrationBean.updateFolder(tsProcAppFolder);

            try {
                // Quantity, visibility and card select scripts are checked in this order, and the
                // first failure skips the remaining checks.
                validateScript(tsProcAppFolder.getQuantityScript(), "scriptError.quantity", (AppFolder) folder);
                validateScript(tsProcAppFolder.getVisibilityScript(), "scriptError.visibility", (AppFolder) folder);
                validateScript(tsProcAppFolder.getCardsSelectScript(), "scriptError.selectScript", (AppFolder) folder);
                return tsProcAppFolder;
            } catch (Exception e) {
                final TsProcAppFolder finalTsProcAppFolder = tsProcAppFolder;

                // Removal runs in a new transaction with soft deletion off, so the row is
                // physically deleted instead of being marked deleted, and the original exception
                // then reaches the caller.
                persistence.createTransaction()
                        .execute(em -> {
                            em.setSoftDeletion(false);
                            em.remove(finalTsProcAppFolder);
                        });
                throw e;
            }
        }
        return folder;
    }

    /**
     * Requires create permission on Folder, then scans the archive for an entry named folder.xml
     * and deserializes the first one; other entries are skipped. With no such entry nothing is
     * written and null is returned.
     */
    private Folder superImportFolder(Folder parentFolder, byte[] bytes) throws IOException {
        if (!security.isEntityOpPermitted(Folder.class, EntityOp.CREATE)) {
            throw new AccessDeniedException(PermissionType.ENTITY_OP, EntityOp.CREATE, Folder.class.getSimpleName());
        }
        Folder folder = null;

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        ZipArchiveInputStream archiveReader = new ZipArchiveInputStream(byteArrayInputStream);

        ZipArchiveEntry archiveEntry;
        // Once a folder has been read the folder == null test ends the loop, so no further entry
        // is processed.
        while ((archiveEntry = archiveReader.getNextZipEntry()) != null && folder == null) {
            if (archiveEntry.getName().equals("folder.xml")) {
                // IOUtils reads the archive stream only to the end of the current entry, and the
                // bytes are decoded as UTF-8.
                String xml = new String(IOUtils.toByteArray(archiveReader), StandardCharsets.UTF_8);
                // The format check runs before deserialization, so a descriptor in an unexpected
                // format fails with a localized message instead of an XStream error.
                folderDescriptorsCompatibilityCheck(xml);
                folder = (Folder) createXStream().fromXML(xml);
            }
        }

        byteArrayInputStream.close();

        if (folder != null) {
            // After resetAttributes the folder carries a freshly generated id and is a new
            // metadata-created instance, so the lookup below is made with that new id.
            folder = resetAttributes(folder);
            // The inherited permission check is applied to the imported folder here and, when a
            // stored folder is found, to that one as well.
            checkImportPermissions(folder);

            folder.setParent(parentFolder);

            final Transaction tx = persistence.createTransaction();
            try {
                EntityManager em = persistence.getEntityManager();
                // With soft deletion off, find also returns a soft-deleted row with the same id,
                // so merge updates that row instead of trying to insert a second one.
                em.setSoftDeletion(false);

                Folder existingFolder = em.find(Folder.class, folder.getId());
                if (existingFolder != null) {
                    checkImportPermissions(existingFolder);

                    // For an existing row the stored version and creation audit values are carried
                    // over, so the merge passes optimistic locking and keeps the original creator.
                    folder.setVersion(existingFolder.getVersion());
                    folder.setCreateTs(existingFolder.getCreateTs());
                    folder.setCreatedBy(existingFolder.getCreatedBy());
                } else {
                    // For a new row the creation audit comes from the session user and the time
                    // source, update audit is cleared and the version starts at 0.
                    User user = userSessionSource.getUserSession().getUser();
                    folder.setCreatedBy(user.getLoginLowerCase());
                    folder.setCreateTs(timeSource.currentTimestamp());
                    folder.setUpdatedBy(null);
                    folder.setUpdateTs(null);

                    folder.setVersion(0);
                }
                // merge returns the managed instance, which replaces the local reference and is
                // what the caller receives.
                folder = em.merge(folder);

                tx.commit();
            } finally {
                tx.end();
            }
        }
        return folder;
    }

    /**
     * Rejects folder XML that contains a detached element or lacks the Folder root tag, reporting
     * it with the localized import error message rather than letting deserialization fail.
     */
    protected void folderDescriptorsCompatibilityCheck(String folderXml) {
        if (folderXml.contains("<detached>") || !folderXml.contains("<com.telsaria.cuba.core.entity.Folder>")) {
            throw new IncompatibleFolderDescriptorsFormatException(
                    messages.getMessage(ThesisFolderServiceBean.class, "importFromPreviousThesisVersionFolderError.body")
            );
        }
    }

    /**
     * Regenerates the card select script from the folder's stored XML and merges the folder in a
     * committed transaction. Blank XML sets the script to an empty string, not null; otherwise the
     * text of the root's entity child names the entity passed to generateCardSelectScript.
     */
    protected TsProcAppFolder updateCardsSelectScript(TsProcAppFolder tsProcAppFolder) {
        Transaction tx = persistence.createTransaction();
        try {
            if (StringUtils.isBlank(tsProcAppFolder.getProcAppFolderXml())) {
                tsProcAppFolder.setCardsSelectScript("");
            } else {
                Document doc = Dom4j.readDocument(tsProcAppFolder.getProcAppFolderXml());
                Element rootElem = doc.getRootElement();
                String entity = rootElem.elementText("entity");
                tsProcAppFolder.setCardsSelectScript(generateCardSelectScript(entity, rootElem));
            }
            tsProcAppFolder = persistence.getEntityManager().merge(tsProcAppFolder);
            tx.commit();
        } finally {
            tx.end();
        }
        return tsProcAppFolder;
    }

    /**
     * Loads all app folders of the effective entity ordered by sort order, then name. With folder
     * loading enabled it keeps only visible folders and computes their quantities; with it
     * disabled every folder is returned without scripts or quantities.
     */
    @Override
    public List<AppFolder> loadAppFolders() {
        log.debug("Loading AppFolders");
        ThesisConfig config = configuration.getConfig(ThesisConfig.class);
        StopWatch stopWatch = new Log4JStopWatch("AppFolders");
        stopWatch.start();
        List<AppFolder> result = new ArrayList<>();

        boolean folderLoadingEnabled = config.getFolderLoadingEnabled();

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Querying the effective meta class uses the name of an extending entity when one
            // replaces AppFolder, so extended folders are the ones loaded.
            MetaClass effectiveMetaClass = metadata.getExtendedEntities().getEffectiveMetaClass(AppFolder.class);
            TypedQuery<AppFolder> q = em.createQuery("select f from " + effectiveMetaClass.getName()
                    + " f order by f.sortOrder, f.name", AppFolder.class);

            List<AppFolder> list = q.getResultList();
            if (!list.isEmpty()) {
                List<CounterObject> counterObjects = new ArrayList<>();
                // One binding is shared by all folders; counterObject is reset to null before each
                // folder so a value left by the previous folder is not attributed to the next,
                // while the folder variable is overwritten by the visibility step.
                Binding binding = new Binding();
                binding.setVariable("persistence", persistence);
                binding.setVariable("metadata", metadata);
                binding.setVariable("userSession", userSessionSource.getUserSession());
                for (AppFolder folder : list) {
                    binding.setVariable("counterObject", null);
                    if (isFolderVisible(binding, folder, folderLoadingEnabled)) {
                        if (folderLoadingEnabled) {
                            loadFolderQuantity(binding, folder);
                        }
                        // A quantity script may leave a CounterObject in the binding; immediate
                        // ones are not collected, and the rest are gathered for batch counting.
                        CounterObject counterObject = (CounterObject) binding.getVariable("counterObject");
                        if (counterObject != null && !counterObject.isImmediate()) {
                            counterObjects.add((CounterObject) binding.getVariable("counterObject"));
                        }
                        folder.getParent(); // make sure that parent folder is loaded if not lazy
                        result.add(folder);
                    }
                }

                // Batching requires both the batch counter setting and folder loading; after
                // counting, each object writes its result into its folder through updateFolder.
                // With the batch setting off, collected objects are never processed here.
                if (configuration.getConfig(ThesisConfig.class).getUseBatchFolderCounter() && folderLoadingEnabled) {
                    batchCount(counterObjects);
                    for (CounterObject counterObject : counterObjects) {
                        counterObject.updateFolder();
                    }
                }
            }
            tx.commit();
            return result;
        } finally {
            tx.end();
            stopWatch.stop();
        }
    }

    /**
     * Recomputes quantities for folders already loaded, without querying again or checking
     * visibility, and returns the same list updated in place. With folder loading disabled the
     * list is returned untouched. Each folder gets a fresh binding, and the batch step depends
     * only on the batch counter setting.
     */
    public List<AppFolder> reloadAppFolders(List<AppFolder> folders) {
        log.debug("Reloading AppFolders " + folders);
        ThesisConfig config = configuration.getConfig(ThesisConfig.class);

        boolean folderLoadingEnabled = config.getFolderLoadingEnabled();
        if (!folderLoadingEnabled) {
            return folders;
        }

        StopWatch stopWatch = new Log4JStopWatch("AppFolders");
        stopWatch.start();
        List<CounterObject> counterObjects = new ArrayList<>();
        Transaction tx = persistence.createTransaction();
        try {
            if (!folders.isEmpty()) {
                for (AppFolder folder : folders) {
                    Binding binding = createBinding();
                    binding.setVariable("counterObject", null);
                    loadFolderQuantity(binding, folder);
                    CounterObject counterObject = (CounterObject) binding.getVariable("counterObject");
                    if (counterObject != null && !counterObject.isImmediate()) {
                        counterObjects.add(counterObject);
                    }
                }
            }
            if (config.getUseBatchFolderCounter()) {
                batchCount(counterObjects);
                for (CounterObject counterObject : counterObjects) {
                    counterObject.updateFolder();
                }
            }
            tx.commit();
            return folders;
        } finally {
            tx.end();
            stopWatch.stop();
        }
    }

    /**
     * A folder is visible when loading is disabled or it has no visibility script; otherwise the
     * script must return Boolean true. A null or false result hides it, and a script error or a
     * non-Boolean result, which fails the cast, is logged and also hides it.
     */
    protected boolean isFolderVisible(Binding binding, AppFolder folder, boolean folderLoadingEnabled) {
        if (!folderLoadingEnabled) {
            return true;
        }
        if (StringUtils.isBlank(folder.getVisibilityScript())) {
            return true;
        }
        // The folder stays set in the binding, so the quantity step that receives the same binding
        // in loadAppFolders also sees it.
        binding.setVariable("folder", folder);
        try {
            return BooleanUtils.isTrue((Boolean) runScript(folder.getVisibilityScript(), binding));
        } catch (Exception e) {
            log.warn(String.format("Unable to evaluate AppFolder visibility script for folder: id: %s , name: %s", folder.getId(), folder.getName()), e);
            return false;
        }
    }

    /**
     * Copies the reset values into a fresh instance created through metadata for the folder's meta
     * class and continues with that instance. Names starting with SearchFolder are replaced by a
     * localized name or prefixed with Imported_, and a TsSearchFolder is given to the current or
     * substituted user with its roles cleared.
     */
    protected Folder resetAttributes(Folder folder) {
        Folder createdByMetadataFolder = metadata.create(folder.getMetaClass());
        copy(superResetAttributes(folder), createdByMetadataFolder);
        folder = createdByMetadataFolder;

        String folderName = folder.getName();
        if (folderName != null && folderName.startsWith("SearchFolder"))
            folder.setName(getNewFolderName(folderName));

        if (folder instanceof TsSearchFolder) {
            ((TsSearchFolder) folder).setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            ((TsSearchFolder) folder).setRoles(null);
        }

        return folder;
    }

    /**
     * Uses the name as a message key in the folders pack; the lookup returns the key itself when
     * no message exists, so e.g. SearchFolder.x without a message becomes Imported_SearchFolder.x.
     */
    private String getNewFolderName(String folderName) {
        String locName = messages.getMessage("com/telsaria/thesis/gui/folders", folderName);
        return folderName.equals(locName) ? "Imported_" + folderName : locName;
    }

    /**
     * Changes the given folder in place: the creator is the session's own user, not a substitute,
     * the id is random, the creation time is the local clock and the update audit is cleared.
     */
    private Folder superResetAttributes(Folder folder) {
        User user = userSessionSource.getUserSession().getUser();
        folder.setCreatedBy(user.getLoginLowerCase());
        folder.setId(UUID.randomUUID());
        folder.setCreateTs(new Date());
        folder.setUpdatedBy(null);
        folder.setUpdateTs(null);
        return folder;
    }

    /**
     * Copies each source property that the destination also defines and can write; a property
     * whose get or set throws a RuntimeException is skipped and keeps the destination's initial
     * value. Dynamic attributes are copied after all properties.
     */
    protected void copy(Folder source, Folder dest) {
        for (MetaProperty srcProperty : source.getMetaClass().getProperties()) {
            String propertyName = srcProperty.getName();
            MetaProperty dstProperty = dest.getMetaClass().getProperty(propertyName);
            if (dstProperty != null && !dstProperty.isReadOnly()) {
                try {
                    dest.setValue(propertyName, source.getValue(propertyName));
                } catch (RuntimeException e) {
                }
            }
        }
        dest.setDynamicAttributes(source.getDynamicAttributes());
    }

    /**
     * A null id goes straight to not-found without any database access; otherwise the folder is
     * found in a transaction with the given view names, e.g. with-user for search folders.
     */
    protected <T extends AbstractSearchFolder> T loadFolder(Class<T> folderClass, UUID folderId, String... viewNames)throws EntityNotFoundException{
        T folder = folderId == null ? null :
                persistence.getTransaction().<T>execute((Transaction.Callable<T>) em -> em.find(folderClass, folderId, viewNames));
        if (folder == null) {
            throw new EntityNotFoundException(String.format("%s with id %s not found", folderClass, folderId));
        }
        return folder;
    }

    /**
     * Access follows the same rule as unloading, so a hidden name or a visibility script that does
     * not return true denies it.
     */
    protected void checkAppFolderAvailability(AppFolder folder) throws EntityNotAccessibleException{
        if (!isAppFolderAvailableToUnload(folder)) {
            throw new EntityNotAccessibleException(String.format("AppFolder %s is not available", folder.getName()));
        }
    }

    /**
     * A folder with an owner is accessible only to that owner, compared with the current or
     * substituted user; folders without an owner skip that test. Next the folder's entity metadata
     * must be allowed for the mobile client.
     */
    protected void checkSearchFolderAvailability(SearchFolder folder)throws EntityNotAccessibleException{
        if(folder.getUser() != null && !folder.getUser().equals(userSessionSource.getUserSession().getCurrentOrSubstitutedUser())){
            throw new EntityNotAccessibleException(String.format("SearchFolder %s is not available for current user", folder.getName()));
        }
        if (!isSearchFolderAvailableToUnload(folder)) {
            throw new EntityNotAccessibleException(
                    String.format("SearchFolder %s, entity type %s is not allowed to unload", folder.getName(), folder.getEntityType())
            );
        }
    }

    /**
     * Hidden names are compared case-sensitively. Unlike isFolderVisible, the visibility script
     * runs whatever the folder loading setting is, with a fresh binding on each call; a script
     * error is logged and hides the folder.
     */
    protected boolean isAppFolderAvailableToUnload(AppFolder appFolder) {
        for (String hiddenAppFolderName : mobileClientConfig.getHiddenAppFolders()) {
            if (appFolder.getName().equals(hiddenAppFolderName)) {
                return false;
            }
        }
        if (!StringUtils.isBlank(appFolder.getVisibilityScript())) {
            try {
                Binding binding = createBinding();
                binding.setVariable("folder", appFolder);
                Boolean visible = (Boolean) runScript(appFolder.getVisibilityScript(), binding);
                return BooleanUtils.isTrue(visible);
            } catch (Exception e) {
                log.warn(String.format("Unable to evaluate AppFolder visibility script for folder: id: %s , name: %s", appFolder.getId(), appFolder.getName()), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Same query and ordering as loadAppFolders, filtered only by isAppFolderAvailableToUnload,
     * with no quantity or counter work.
     */
    protected List<AppFolder> loadAppFoldersWithoutQuantity() {
        List<AppFolder> result = new ArrayList<>();

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            MetaClass effectiveMetaClass = metadata.getExtendedEntities().getEffectiveMetaClass(AppFolder.class);
            TypedQuery<AppFolder> q = em.createQuery("select f from " + effectiveMetaClass.getName()
                    + " f order by f.sortOrder, f.name", AppFolder.class);

            List<AppFolder> list = q.getResultList();
            if (!list.isEmpty()) {
                for (AppFolder folder : list) {
                    if (isAppFolderAvailableToUnload(folder)) {
                        folder.getParent(); // make sure that parent folder is loaded if not lazy
                        result.add(folder);
                    }
                }
            }
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * A folder qualifies only when a cards loader exists for it and the metadata manager allows
     * the meta class of the loader's base entity.
     */
    protected boolean isSearchFolderAvailableToUnload(SearchFolder searchFolder) {
        FolderCardsLoader folderCardsLoader = mobileClientFolderCardsManager.getLoader(searchFolder);
        if (folderCardsLoader == null) {
            return false; // can not determine entity, cant prove we can unload it
        }
        String entityName = folderCardsLoader.getBaseEntityName();
        return mobileClientMetadataManager.isCardMetadataAvailableToUnload(metadata.getClass(entityName));
    }

    /**
     * Variables shared by visibility and quantity scripts; callers add folder and counterObject
     * themselves where needed.
     */
    protected Binding createBinding() {
        Binding binding = new Binding();
        binding.setVariable("persistence", persistence);
        binding.setVariable("metadata", metadata);
        binding.setVariable("userSession", userSessionSource.getUserSession());
        return binding;
    }

    /**
     * Returns the remind style as soon as any card's info user ids contain the current or
     * substituted user id; each card is cast to TsCard, a card with null ids is no match, and an
     * empty collection gives null.
     */
    protected String getAppFolderItemStyle(Collection<Card> cards) {
        final UUID userId = userSessionSource.currentOrSubstitutedUserId();
        return CollectionUtils.exists(cards, card -> {
            TsCard tsCard = (TsCard) card;
            return tsCard.getCardInfoUsersIds() != null
                    && tsCard.getCardInfoUsersIds().contains(userId);
        }) ? FOLDER_REMIND_STYLE : null;
    }

    /**
     * Groups counter objects by cache name, then by group id, so each cache receives one
     * batchCount call per group. E.g. (cacheA,g1), (cacheA,g1), (cacheA,g2), (cacheB,g1) give
     * three calls, two on cacheA and one on cacheB. A HashMultimap holds objects equal under
     * equals only once within a group.
     */
    protected void batchCount(List<CounterObject> counterObjects) {
        //group objects by cache name and group id
        Map<String, Multimap<String, CounterObject>> groupedByCacheNameAndGroupId = Maps.newHashMap();
        for (CounterObject counterObject : counterObjects) {
            String cacheName = counterObject.getCacheName();
            Multimap<String, CounterObject> counterObjectsByGroup = groupedByCacheNameAndGroupId.get(cacheName);
            if (counterObjectsByGroup == null) {
                counterObjectsByGroup = HashMultimap.create();
                groupedByCacheNameAndGroupId.put(cacheName, counterObjectsByGroup);
            }
            counterObjectsByGroup.put(counterObject.getGroupId(), counterObject);
        }
        for (Map.Entry<String, Multimap<String, CounterObject>> entry : groupedByCacheNameAndGroupId.entrySet()) {
            // getCacheNN must find a cache for each name, and the cast means any cache that is not
            // a HazelcastCardCache fails with ClassCastException.
            ObjectsCacheInstance cardCache = cacheManagerAPI.getCacheNN(entry.getKey());
            //count objects for each group
            for (String groupId : entry.getValue().keySet()) {
                ((HazelcastCardCache) cardCache).batchCount(Lists.newArrayList(entry.getValue().get(groupId)));
            }
        }
    }

    /**
     * The inherited result is copied into a new list before role filtering, so removals do not
     * touch the list returned by the parent.
     */
    @Override
    public List<SearchFolder> loadSearchFolders() {
        List<SearchFolder> searchFolders = Lists.newArrayList(super.loadSearchFolders());
        filterSearchFolders(searchFolders);
        return searchFolders;
    }

    /**
     * Administrators see every folder. For other users, a folder with no owner and a non-empty
     * role list is removed unless the session holds at least one of those role names; owned
     * folders and folders without roles are always kept.
     */
    protected void filterSearchFolders(List<SearchFolder> folders) {
        if (userSessionTools.isCurrentUserAdministrator()) {
            return;
        }

        Collection<String> userRoles = userSessionSource.getUserSession().getRoles();

        // Iterating over a copy lets folders.remove run without a ConcurrentModificationException.
        for (SearchFolder folder : new ArrayList<>(folders)) {
            List<TsRole> folderRoles = ((TsSearchFolder) folder).getRoles();

            if (folder.getUser() == null && CollectionUtils.isNotEmpty(folderRoles)) {
                List<String> roleNames = new ArrayList<>();
                for (TsRole role : folderRoles) {
                    roleNames.add(role.getName());
                }

                if (!CollectionUtils.containsAny(roleNames, userRoles)) {
                    folders.remove(folder);
                }
            }
        }
    }

    /**
     * Starts from the inherited XStream, drops the roles of TsSearchFolder from the XML, and
     * replaces the type permissions with an allow list. Adding NoTypePermission.NONE first clears
     * every earlier permission, after which only null, primitives, arrays, the Collection, Map and
     * Date hierarchies, String, UUID and classes under com.telsaria can be deserialized.
     */
    @Override
    protected XStream createXStream() {
        XStream xStream = super.createXStream();
        xStream.omitField(TsSearchFolder.class, "roles");
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.addPermission(ArrayTypePermission.ARRAYS);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypeHierarchy(Map.class);
        xStream.allowTypeHierarchy(Date.class);
        xStream.allowTypes(new Class[]{String.class, UUID.class});
        xStream.allowTypesByWildcard(new String[]{"com.telsaria.**"});
        return xStream;
    }
}
