/*
 * Specialises the card-from-template action for documents. The copy brings all versions of the
 * attachments and gets an owner filled in. Before the editor opens, the copy receives a number if
 * its kind numbers on creation and the current timestamp as its create date, and it is marked as
 * not a template.
 */
package com.telsaria.thesis.web.ui.common.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.gui.app.DocumentCopySupport;
import com.telsaria.thesis.web.ui.basic.browse.AbstractCardBrowser;

import java.util.UUID;

public class CreateDocFromTemplateAction<T extends Doc> extends CreateCardFromTemplateAction<T> {

    protected NumerationService numerationService = AppBeans.get("docflow_NumerationService");
    protected TimeSource timeSource = AppBeans.get(TimeSource.NAME);

    public CreateDocFromTemplateAction(AbstractCardBrowser cardsBrowser) {
        super(null, cardsBrowser, "createDoc");
        this.browser = cardsBrowser;
        // Repeats the lookup from the superclass constructor, which has already thrown if cardsDs
        // is missing.
        this.cardsDs = (CollectionDatasource<T, UUID>) cardsBrowser.getDsContext().get("cardsDs");
    }

    @Override
    protected void createCardFromTemplate() {
        DocumentCopySupport documentCopySupport = AppBeans.get(DocumentCopySupport.class);
        // Replaces the superclass copy step entirely, so neither entityMetaClass nor the card copy
        // service is used for documents.
        this.card = documentCopySupport.copyWithAllVersionsOfAttachments(template);
        documentCopySupport.fillDocOwner(card);
    }

    @Override
    protected void initCreatedCard() {
        // A number is requested only for kinds numbered on creation. A null result leaves the
        // number as it came from the copy.
        if (NumeratorType.ON_CREATE.equals(card.getDocKind().getNumeratorType())) {
            String num = numerationService.getNextNumber(card);
            if (num != null)
                card.setNumber(num);
        }

        card.setCreateDate(timeSource.currentTimestamp());
        // The copy is made from a template, so it must be cleared here or it would show up as
        // another template.
        card.setTemplate(false);
    }
}
