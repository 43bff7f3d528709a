/*
 * Picks a CardDescriptionBuilder for a card by its runtime class and creates a new builder
 * instance on each call. An exact class match is tried first, then a registered class the card is
 * assignable to, then DefaultDescriptionBuilder. The map is filled in registerBuilders after
 * construction; until then it is empty and only the default builder is returned.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.notification.builders.CardDescriptionBuilder;
import com.telsaria.thesis.core.notification.builders.ContractDescriptionBuilder;
import com.telsaria.thesis.core.notification.builders.DefaultDescriptionBuilder;
import com.telsaria.thesis.core.notification.builders.DocDescriptionBuilder;
import com.telsaria.thesis.core.notification.builders.MeetingDocDescriptionBuilder;
import com.telsaria.thesis.core.notification.builders.TaskDescriptionBuilder;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component(CardDescriptionWorker.NAME)
public class CardDescriptionWorkerBean implements CardDescriptionWorker {

    /**
     * Maps a card class to a builder class. Builders are created with newInstance, so each needs
     * an accessible no-argument constructor, and failures surface as the declared checked
     * exceptions.
     */
    protected Map<Class, Class> cardDescriptionBuildersMap = new HashMap<>();

    public CardDescriptionBuilder getDescriptionBuilder(Card card) throws IllegalAccessException, InstantiationException {
        Class builderClass = cardDescriptionBuildersMap.get(card.getClass());
        if (builderClass != null)
            return (CardDescriptionBuilder) builderClass.newInstance();

        // HashMap iteration order is unspecified, so if a card's class is assignable to several
        // registered keys, the builder chosen among them is not fixed. Example: an unregistered
        // subclass of Doc misses the exact lookup, then matches Doc here.
        for (Map.Entry<Class, Class> entry: cardDescriptionBuildersMap.entrySet()) {
            if (entry.getKey().isAssignableFrom(card.getClass())) 
                return (CardDescriptionBuilder) entry.getValue().newInstance();
        }

        return new DefaultDescriptionBuilder();
    }
    
    /**
     * Runs once after injection and fills the lookup map used by getDescriptionBuilder.
     */
    @PostConstruct
    protected void registerBuilders() {
        cardDescriptionBuildersMap.put(Doc.class, DocDescriptionBuilder.class);
        cardDescriptionBuildersMap.put(Task.class, TaskDescriptionBuilder.class);
        cardDescriptionBuildersMap.put(Contract.class, ContractDescriptionBuilder.class);
        cardDescriptionBuildersMap.put(MeetingDoc.class, MeetingDocDescriptionBuilder.class);
    }
}
