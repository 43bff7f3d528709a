/*
 * Exposes card copying as a service. Two methods pass straight through to CardCopyAPI, and
 * reloadCardForCopy fetches a fresh instance of a card from the data store.
 */
package com.telsaria.thesis.core.app.copy;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("ts_CardCopyService")
public class CardCopyServiceBean implements CardCopyService {

    @Inject
    protected CardCopyAPI cardCopyAPI;
    @Inject
    protected Metadata metadata;
    @Inject
    protected DataService dataService;


    @Override
    public <T extends TsCard> T copyCard(T cardFrom, T cardTo, String configBeanName) {
        return cardCopyAPI.copyCard(cardFrom, cardTo, configBeanName);
    }

    @Override
    public List<CardAttachment> cloneAttachmentsWithAllVersions(List<CardAttachment> attachments, Card card) {
        return cardCopyAPI.cloneAttachmentsWithAllVersions(attachments, card);
    }

    @Override
    public <T extends TsCard> T reloadCardForCopy(T card) {
        // Loads by the card's own runtime class and id. The raw LoadContext is assigned to the
        // typed variable unchecked.
        LoadContext<? extends T> lc = new LoadContext(card.getClass());
        lc.setId(card.getId());
        // Uses the meta-class's 'edit' view when one is registered, otherwise falls back to the
        // '_local' view.
        View editView = metadata.getViewRepository().findView(card.getMetaClass(), "edit");
        if (editView != null) {
            lc.setView(editView);
        } else {
            lc.setView("_local");
        }
        return dataService.load(lc);
    }
}
