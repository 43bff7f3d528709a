/*
 * When a TsCard update clears its jbpmProcessId and the card has a proc, cancels every external
 * editing session on the card. For a PackageDoc, it cancels the sessions on each document in the
 * package instead. The proc's process key decides the flag that is passed along with each
 * cancellation.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(CardJbpmProcessListener.NAME)
public class CardJbpmProcessListener implements BeforeUpdateEntityListener<TsCard> {

    public static final String NAME = "thesis_CardJbpmProcessListener";

    @Inject
    protected Persistence persistence;

    @Inject
    protected ExternalDocEditingService externalDocEditingService;

    @Inject
    protected PackageDocService packageDocService;

    @Override
    public void onBeforeUpdate(TsCard entity, EntityManager em) {
        // All three conditions are required. Checking that the proc is not null here is what makes
        // the getProc().getJbpmProcessKey() call below safe.
        if (persistence.getTools().getDirtyFields(entity).contains("jbpmProcessId")
                && entity.getJbpmProcessId() == null
                && entity.getProc() != null) {
            //cancel all sessions on card
            boolean markSessionAttachmentMainIfNeeded = "DocumentPreparation"
                    .equals(entity.getProc().getJbpmProcessKey());

            if (entity instanceof PackageDoc) {
                // The package's documents are loaded with the _minimal view, and every one of them
                // has its sessions cancelled.
                List<Doc> docs = packageDocService.getDocumentsByPackageDoc(entity.getId(), "_minimal");
                for (Doc doc : docs) {
                    externalDocEditingService.cancelAllSessionsByCard(doc, markSessionAttachmentMainIfNeeded);
                }
            } else {
                externalDocEditingService.cancelAllSessionsByCard(entity, markSessionAttachmentMainIfNeeded);
            }
        }
    }
}
