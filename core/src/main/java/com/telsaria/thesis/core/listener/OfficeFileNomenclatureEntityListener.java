/*
 * When a nomenclature's name, year or index changes, refreshes the displayed name of every office
 * file linked to it. The linked files are loaded during the update with the "update-name" view.
 * Each rename is deferred to an after-commit callback, which opens its own transaction, asks
 * OfficeFileWorker for the new name and writes it to DF_OFFICE_FILE with native SQL.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.app.OfficeFileWorker;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.sys.TransactionCallbacks;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_OfficeFileNomenclatureEntityListener")
public class OfficeFileNomenclatureEntityListener implements BeforeUpdateEntityListener<OfficeFileNomenclature> {

    protected Log log = LogFactory.getLog(OfficeFileNomenclatureEntityListener.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected OfficeFileWorker officeFileWorker;

    @Override
    public void onBeforeUpdate(OfficeFileNomenclature entity, EntityManager em) {
        Set<String> fields = persistence.getTools().getDirtyFields(entity);
        if (CollectionUtils.containsAny(fields, Arrays.asList("name", "year", "index"))) {
            //noinspection LanguageDetectionInspection
            List<OfficeFile> officeFileList = em.createQuery(
                    "select o from df$OfficeFile o join o.nomenclatures ofnr " +
                            "   where ofnr.nomenclature.id = :nomenclature", OfficeFile.class)
                    .setView(OfficeFile.class, "update-name")
                    .setParameter("nomenclature", entity)
                    .getResultList();
            // One callback is registered per file, so a failure on one file is logged and does not
            // stop the others.
            for (OfficeFile officeFile : officeFileList) {
                // The callback captures the in-memory nomenclature and office file objects, so the
                // new name is computed from them and not reread from the database.
                TransactionCallbacks.addAfterCommitCompleteCallback(() -> persistence.createTransaction().execute(em12 -> {
                    try {
                        DbTypeConverter converter = persistence.getDbTypeConverter();
                        officeFileWorker.updateDisplayedName(officeFile, entity);
                        // The native update sets only DISPLAYED_NAME and leaves the rest of the
                        // office file row untouched.
                        em12.createNativeQuery("update DF_OFFICE_FILE set DISPLAYED_NAME = ?1 where id = ?2")
                                .setParameter(1, officeFile.getDisplayedName())
                                .setParameter(2, converter.getSqlObject(officeFile.getId()))
                                .executeUpdate();
                    } catch (Exception e) {
                        log.error(String.format("OfficeFileNomenclatureEntityListener \"%s\" update error", officeFile.getDisplayedName()), e);
                    }
                }));
            }
        }
    }
}
