/*
 * Before an office file is inserted or updated, recomputes its displayed name if its nomenclature
 * data or volume number changed. It then clears the deletion marks on any soft-deleted
 * nomenclature relations of that file. Insert runs exactly the same steps as update.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.OfficeFileWorker;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclatureRelation;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("thesis_OfficeFileEntityListener")
public class OfficeFileEntityListener implements BeforeInsertEntityListener<OfficeFile>,
        BeforeUpdateEntityListener<OfficeFile> {

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeInsert(OfficeFile entity, EntityManager em) {
        onBeforeUpdate(entity, em);
    }

    @Override
    public void onBeforeUpdate(OfficeFile entity, EntityManager em) {
        Set<String> fields = persistence.getTools().getDirtyFields(entity);
        if (CollectionUtils.containsAny(fields, Arrays.asList("nomenclature", "nomenclatures", "volumeNo"))) {
            OfficeFileWorker officeFileWorker = AppBeans.get(OfficeFileWorker.class);
            officeFileWorker.updateDisplayedName(entity, entity.getNomenclature());
        }

        // Soft deletion is turned off so the query can return relation rows whose deleteTs is set.
        // The previous setting is saved first and put back at the end, so later work in this
        // entity manager keeps its mode.
        Boolean softDeletion = em.isSoftDeletion();
        em.setSoftDeletion(false);

        //noinspection LanguageDetectionInspection
        List<OfficeFileNomenclatureRelation> relations = em.createQuery(
                "select r from df$OfficeFileNomenclatureRelation r " +
                "   where r.officeFile.id = ?1 " +
                "   and r.deleteTs is not null", OfficeFileNomenclatureRelation.class)
                .setParameter(1, entity)
                .getResultList();

        // Clearing both deletion fields brings each matching relation back as not deleted.
        for (OfficeFileNomenclatureRelation relation : relations) {
            relation.setDeleteTs(null);
            relation.setDeletedBy(null);
        }

        em.setSoftDeletion(softDeletion);
    }
}
