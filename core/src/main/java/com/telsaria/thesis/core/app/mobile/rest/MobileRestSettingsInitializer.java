/*
 * Loads mobile client metadata into the database, either keeping or overwriting what is already
 * stored. Card metadata comes from the .json files of the configured settings directory, read in
 * file-name order and parsed with Gson, and is written as one CardMobileClientMetadata per entity
 * name. Reference metadata is brought in line with a built-in list of entity names, and on reset
 * the hidden application folders property is rewritten. Each file and the reference step are
 * written in a transaction of their own.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ConfigStorageAPI;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardMetadataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.PropertyType;
import com.telsaria.thesis.core.config.DeploymentConfig;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@ManagedBean(MobileRestSettingsInitializer.NAME)
public class MobileRestSettingsInitializer {

    public static final String NAME = "thesis_mobileRestSettingsInitializer";

    @Inject
    protected DeploymentConfig deploymentConfig;

    @Inject
    protected ConfigStorageAPI configStorage;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    /**
     * The flag does three jobs: it overwrites card metadata for entity names already stored,
     * prunes reference metadata down to the defaults, and is the only trigger for resetting hidden
     * folders.
     */
    public void initializeMobileClientSettings(boolean resetSettings) {
        initCardMobileClientMetadataSettings(resetSettings);
        initReferenceMetadata(resetSettings);
        if (resetSettings) {
            resetAppFoldersSetting();
        }
    }

    protected void initCardMobileClientMetadataSettings(boolean rewriteExisting) {
        File[] files = getMobileClientMetadataSettingsFiles();
        // A settings directory that is missing or cannot be listed means nothing is loaded and no
        // error is raised.
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                String jsonString = IOUtils.toString(input);
                CardMetadataPayload cardMetadataPayload = parseCardMetadataPayloadFromJson(jsonString);
                if (cardMetadataPayload != null) {
                    createCardMobileClientMetadataEntity(cardMetadataPayload, rewriteExisting);
                }
            } catch (Exception e) {
                // Any read, parse or persistence failure is wrapped with the file name and ends
                // the loop, so files that sort after the failing one are not processed.
                throw new RuntimeException("Unable to read mobile client settings from file " + file.getName(), e);
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
    }

    protected File[] getMobileClientMetadataSettingsFiles() {
        File settingsDir = new File(deploymentConfig.getMobileRestSettingsDir());
        if (!settingsDir.exists()) {
            return null;
        }
        File[] files = settingsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only the suffix is checked, and case matters, so "a.JSON" is skipped.
                return name.endsWith(".json");
            }
        });
        if (files == null) {
            return null;
        }
        //noinspection UnnecessaryLocalVariable
        File[] result = files;
        // When two files name the same entity, this order decides the outcome: with rewriting, the
        // later file overwrites the earlier one; without it, the first file's data stays.
        Arrays.sort(result, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return result;
    }

    protected void createCardMobileClientMetadataEntity(final CardMetadataPayload cardMetadataPayload, final boolean rewriteExisting) {
        Transaction tx = persistence.createTransaction();
        tx.execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                // A payload without entity_name fails here and, through the loop's catch, stops
                // loading with the file name in the message.
                Preconditions.checkArgument(StringUtils.isNotBlank(cardMetadataPayload.getEntityName()), "'entity_name' isn't specified");

                CardMobileClientMetadata cardMobileClientMetadata = em
                        .createQuery("select m from ts$CardMobileClientMetadata m where m.entityName = :entityName", CardMobileClientMetadata.class)
                        .setParameter("entityName", cardMetadataPayload.getEntityName())
                        .getFirstResult();
                // Existing rows are left unchanged unless rewriting was requested; a new row gets
                // its entity name and is persisted, and the name and properties set below are
                // still written when the transaction commits.
                if (cardMobileClientMetadata != null && !rewriteExisting) {
                    return;
                } else if (cardMobileClientMetadata == null) {
                    cardMobileClientMetadata = metadata.create(CardMobileClientMetadata.class);
                    cardMobileClientMetadata.setEntityName(cardMetadataPayload.getEntityName());
                    em.persist(cardMobileClientMetadata);
                }

                cardMobileClientMetadata.setName(cardMetadataPayload.getName());
                String propertiesString = mobileClientMetadataManager.convertCardPropertiesToJson(cardMetadataPayload.getProperties());
                cardMobileClientMetadata.setProperties(propertiesString);
            }
        });
    }

    /**
     * Gson is built on each call with an adapter that skips every PropertyType value, reads it as
     * null and writes nothing for it, so such fields stay null after parsing. For empty input Gson
     * returns null, and the caller skips that payload.
     */
    public CardMetadataPayload parseCardMetadataPayloadFromJson(String jsonString) {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(PropertyType.class, new TypeAdapter<PropertyType>() {
                    @Override
                    public void write(JsonWriter out, PropertyType value) {
                        // do nothing
                    }

                    @Override
                    public PropertyType read(JsonReader in) throws IOException {
                        // do nothing - we don't deserialize PropertyType on server side.
                        in.skipValue();
                        return null;
                    }
                })
                .create();

        Type resultType = new TypeToken<CardMetadataPayload>() {}.getType();
        return gson.fromJson(jsonString, resultType);
    }

    /**
     * Runs in one transaction. Example with the defaults [tm$Priority]: if the rows tm$Priority
     * and X exist, a reset removes X and inserts nothing, while no reset keeps both; with no rows,
     * tm$Priority is inserted.
     */
    protected void initReferenceMetadata(final boolean resetSettings) {
        Transaction tx = persistence.createTransaction();
        tx.execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                List<ReferenceMobileClientMetadata> referencesMetadataList = em
                        .createQuery("select rm from ts$ReferenceMobileClientMetadata rm", ReferenceMobileClientMetadata.class)
                        .getResultList();
                // The list must be mutable, because names already stored are taken out of it and
                // whatever is left gets inserted.
                List<String> metaClassNamesToAdd = getDefaultUnloadedReferenceMetaClassNames();
                for (ReferenceMobileClientMetadata referenceMobileClientMetadata : referencesMetadataList) {
                    if (resetSettings && !metaClassNamesToAdd.contains(referenceMobileClientMetadata.getEntityName())) {
                        em.remove(referenceMobileClientMetadata);
                    } else {
                        // Without a reset, rows outside the default list are kept; removing a name
                        // that is not in the list has no effect.
                        metaClassNamesToAdd.remove(referenceMobileClientMetadata.getEntityName());
                    }
                }
                for (String metaClassName : metaClassNamesToAdd) {
                    ReferenceMobileClientMetadata refMetadata = metadata.create(ReferenceMobileClientMetadata.class);
                    refMetadata.setEntityName(metaClassName);
                    em.persist(refMetadata);
                }
            }
        });
    }

    protected void resetAppFoldersSetting() {
        String hiddenFolders = getDefaultHiddenAppFoldersPropertyValue();
        // Written to the database configuration, replacing any earlier value, with the folder ids
        // joined by "|".
        configStorage.setDbProperty("thesis.mobile.hiddenAppFolders", hiddenFolders);
    }

    /**
     * A new list is built on every call, which matters because initReferenceMetadata removes
     * entries from it.
     */
    protected List<String> getDefaultUnloadedReferenceMetaClassNames() {
        return Lists.newArrayList("tm$Priority");
    }

    protected String getDefaultHiddenAppFoldersPropertyValue() {
        return "AppFolder_doc.streamRegistration|AppFolder_doc.registration" + "|AppFolder_doc.edmReceived|AppFolder_doc.edmSending" +
                "|AppFolder_doc.imported|AppFolder_doc.documentPreparation" + "|AppFolder_doc.documentPreparationCompletion";
    }
}
