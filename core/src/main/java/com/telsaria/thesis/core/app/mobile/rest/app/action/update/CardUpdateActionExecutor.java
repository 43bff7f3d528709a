/*
 * Applies a mobile client's property changes to an existing card for the "update" action. loadCard
 * finds the card as a plain Card, then reloads it as its concrete class with that class's payload
 * view. validateAction rejects a null action or an empty property set. execute finds the
 * mobile-client metadata registered for the card's entity name, gets the CardCreator for that
 * metadata, and hands it the card and properties. Missing metadata or a missing creator each fail
 * with an ActionExecutionException carrying code 400.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.update;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.app.mobile.rest.app.action.AbstractActionExecutor;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardCreatorManager;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadViewManager;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.CardCreator;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardUpdateAction;
import com.telsaria.thesis.core.app.mobile.rest.workflow.exception.ActionExecutionException;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.workflow.core.entity.Card;

import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.context.annotation.DependsOn;

@ManagedBean(CardUpdateActionExecutor.NAME)
@DependsOn("thesis_mobileClientActionsExecutionManager" )
public class CardUpdateActionExecutor extends AbstractActionExecutor<MobileClientCardUpdateAction> {

    public static final String NAME = "thesis_cardUpdateActionExecutor";

    @Inject
    protected CardCreatorManager cardCreatorManager;
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;
    @Inject
    protected CardPayloadViewManager cardPayloadViewManager;

    @PostConstruct
    public void register() {
        mobileClientActionsExecutionManager.registerExecutor("update", NAME);
    }

    @Override
    protected void execute(Card card, MobileClientCardUpdateAction action) {
        log.info(String.format("Executing card update action %s for card %s", action, card));
        // The entity name used for the lookup comes from
        // ExtendedEntitiesUtils.getCurrentOrOriginal of the card's meta class, not directly from
        // the class.
        MetaClass metaClass = metadata.getClassNN(card.getClass());
        CardMobileClientMetadata cardMobileClientMetadata = mobileClientMetadataManager.
                loadCardMobileClientMetadataByEntityName(ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass).getName());
        // No metadata entry means this card type is not enabled for the mobile client, so the
        // update is refused.
        if (cardMobileClientMetadata == null) {
            log.error(String.format("Could not update card %s. The type is not allowed to unload", card.getId()));
            throw new ActionExecutionException(getMsg("UpdateAction.typeIsNotAllowed"), String.valueOf(400));
        }
        CardCreator cardCreator = cardCreatorManager.getCardCreator(cardMobileClientMetadata);
        // Metadata may exist without a creator able to update that type, which is a separate 400
        // error.
        if (cardCreator == null) {
            log.error(String.format("Could not update card %s. The type is not supported to update", card.getId()));
            throw new ActionExecutionException(getMsg("UpdateAction.typeIsNotSupportedToUpdate"), String.valueOf(400));
        }
        cardCreator.updateCard(card, action.getProperties());
        log.info("Card update action execution finished successfully");
    }

    @Override
    protected Card loadCard(UUID cardId){
        EntityManager em = persistence.getEntityManager();
        // The first lookup only establishes that the card exists and what its concrete class is; a
        // missing card is an unresolvable conflict.
        Card loadedCard = em.find(Card.class, cardId);
        if(loadedCard == null)
            throw new UnresolvableConflictException(getMsg("ProcessAction.cardNotFound"));
        // reload with the concrete card class and its payload view
        return em.find(loadedCard.getClass(), cardId,
                new View[]{cardPayloadViewManager.getCardPayloadView(loadedCard.getMetaClass())});
    }

    @Override
    protected void validateAction(MobileClientCardUpdateAction action)
            throws UnresolvableConflictException {
        // A null action or an empty property collection is a bad request with code 400, raised
        // before any card work.
        if(action == null || action.getProperties().isEmpty()){
            log.info("Bad action parameters");
            throw new ActionExecutionException(getMsg("ProcessAction.badRequest"),
                    String.valueOf(400));
        }
    }
}
