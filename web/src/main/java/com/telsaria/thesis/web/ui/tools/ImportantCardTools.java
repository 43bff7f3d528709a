/*
 * Manages each user's "important" star on cards, stored in CardUserInfo records that are looked up
 * by card and current or substituted user. A table column and an editor button both toggle the
 * flag through switchCardUserInfo, which loads the stored record, inverts the flag and optionally
 * commits it. initCardUserInfoListeners keeps an editor datasource in step: it attaches the stored
 * record once the datasource is valid, commits the record on change for persisted cards, and adds
 * it to the card's commit for new cards.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.AbstractDatasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.CardUserInfo;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;

@Component(ImportantCardTools.NAME)
public class ImportantCardTools {
    public static final String NAME = "thesis_ImportantCardTools";

    protected static final String ICO_STAR_ACTIVE = "icons/ico-star-active.png";
    protected static final String ICO_STAR_INACTIVE = "icons/ico-star-inactive.png";
    protected static final String STYLE_WITHOUT_BORDER = "thesis-without-border";
    protected static final String ICO_START_MARGIN_TOP = "ico-start-margin-top";

    @Inject
    protected Metadata metadata;
    @Inject
    protected DataService dataService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected ComponentsFactory componentsFactory;

    public void addImportantColumn(@Nonnull Table table) {
        final CollectionDatasource ds = table.getDatasource();
        // The user is captured once, when the column is set up, and every later click uses that
        // user.
        final User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

        table.addGeneratedColumn("important", entity -> null);
        table.setClickListener("important", (item, columnId) -> {
            // The modified flag is saved and restored around updateItem. The toggle is committed
            // at once, so the star change must not leave the datasource looking dirty.
            boolean modified = ds.isModified();
            TsCard card = (TsCard)item;
            CardUserInfo cardUserInfo = switchCardUserInfo(card, user, true);
            card.setCardUserInfo(cardUserInfo);

            ds.updateItem((Entity) card);
            ((AbstractDatasource) ds).setModified(modified);
        });
        table.addStyleProvider((entity, property) -> {
            if ("important".equals(property)) {
                // Every row is cast to TsCard and styled from its getImportant value.
                return ((TsCard)entity).getImportant() ? " star-active" : " star-inactive";
            }
            return null;
        });
    }

    public void initImportantButton(@Nonnull final Datasource<? extends TsCard> cardDs, @Nonnull final Button button) {
        // The datasource must already hold an item, because the initial icon is taken from it.
        TsCard card = cardDs.getItem();
        button.setStyleName("link");
        button.setIcon(card.getImportant() ? ICO_STAR_ACTIVE : ICO_STAR_INACTIVE);
        com.vaadin.ui.Component unwrap = WebComponentsHelper.unwrap(button);
        unwrap.addStyleName(STYLE_WITHOUT_BORDER);
        unwrap.addStyleName(ICO_START_MARGIN_TOP);
        unwrap.addStyleName("thesis-icon-only");
        unwrap.addStyleName("thesis-without-padding");
        final User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        button.setAction(new AbstractAction("") {
            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                TsCard card = cardDs.getItem();
                // New cards are not committed here. Their record stays on the card and is saved
                // with it through the beforeCommit listener. Persisted cards commit the toggle
                // immediately.
                CardUserInfo cardUserInfo = switchCardUserInfo(card, user, !PersistenceHelper.isNew(card));
                button.setIcon(BooleanUtils.isTrue(cardUserInfo.getImportant()) ? ICO_STAR_ACTIVE : ICO_STAR_INACTIVE);
                card.setCardUserInfo(cardUserInfo);
            }
        });
    }

    public <T extends TsCard> void initCardUserInfoListeners(@Nonnull final Datasource<T> cardDs) {
        final User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

        cardDs.getDsContext().addListener(new DsContext.CommitListenerAdapter() {
            @Override
            public void beforeCommit(CommitContext context) {
                // Adds the card's current record to the same commit, so a star set on an unsaved
                // card is persisted together with the card.
                CardUserInfo cardUserInfo = cardDs.getItem().getCardUserInfo();
                if (cardUserInfo != null) {
                    context.getCommitInstances().add(cardUserInfo);
                }
            }
        });

        cardDs.addItemPropertyChangeListener(new Datasource.ItemPropertyChangeListener<T>() {
            // Guards against re-entry. Setting the committed instance back on the card fires this
            // listener again, and that event is ignored while the flag is false. The finally block
            // re-enables the listener even if the setter throws.
            boolean listenerEnabled = true;
            @Override
            public void itemPropertyChanged(Datasource.ItemPropertyChangeEvent<T> e) {
                if (listenerEnabled && "cardUserInfo".equals(e.getProperty())) {
                    // For a new card, the datasource is only marked modified, which leads to a
                    // later commit that picks up the record.
                    if (PersistenceHelper.isNew(cardDs.getItem())) {
                        ((DatasourceImplementation)cardDs).setModified(true);
                        ((DatasourceImplementation)cardDs).modified(cardDs.getItem());
                    } else if (e.getValue() != null) {
                        // For a persisted card, the record is committed alone, and the single
                        // instance returned from the commit replaces it on the card.
                        Set afterCommit = dataService.commit(new CommitContext(Collections.singletonList(e.getValue())));
                        listenerEnabled = false;
                        try {
                            ((TsCard)cardDs.getItem()).setCardUserInfo((CardUserInfo)afterCommit.iterator().next());
                        } finally {
                            listenerEnabled = true;
                        }
                    }
                }
            }
        });

        cardDs.addStateChangeListener(e -> {
            // Each time the datasource becomes VALID, the stored record is loaded unless the card
            // already has one.
            if (Datasource.State.VALID == e.getState()) {
                T card = cardDs.getItem();
                setCardUserInfo(card, user);
            }
        });
    }

    protected void setCardUserInfo(TsCard card, User user) {
        if (card.getCardUserInfo() != null) {
            // The card's existing record is kept. If nothing is stored, the card receives null.
            return;
        }
        CardUserInfo cardUserInfo = getCardUserInfo(card, user);
        card.setCardUserInfo(cardUserInfo);
    }

    protected CardUserInfo getCardUserInfo(TsCard card, User user) {
        LoadContext<CardUserInfo> loadContext = new LoadContext(CardUserInfo.class);
        // Matches only records that are not soft-deleted and have a non-null important value. It
        // returns null when there is none.
        loadContext.setQueryString("select cu from wf$CardUserInfo cu " +
                "where cu.deleteTs is null and cu.important is not null and cu.card.id = :cardId " +
                "and cu.user.id = :userId")
                .setParameter("cardId", card.getId())
                .setParameter("userId", user.getId());
        return dataService.load(loadContext);
    }

    protected CardUserInfo switchCardUserInfo(TsCard card, User user, boolean isCommit) {
        CardUserInfo oldCardUserInfo = card.getCardUserInfo();
        CardUserInfo cardUserInfo = getCardUserInfo(card, user);
        // The source of the record is chosen in order: the stored record, else the card's current
        // record, else a new record bound to this card and user.
        if (cardUserInfo == null) {
            if (oldCardUserInfo != null) {
                cardUserInfo = oldCardUserInfo;
            } else {
                cardUserInfo = metadata.create(CardUserInfo.class);
                cardUserInfo.setCard(card);
                cardUserInfo.setUser(user);
            }
        }
        boolean isImportant = BooleanUtils.isTrue(cardUserInfo.getImportant());
        boolean isOldImportant = oldCardUserInfo != null && BooleanUtils.isTrue(oldCardUserInfo.getImportant());
        // The flag is inverted only when the stored state equals the card's state. Example: card
        // true, stored true gives false, which is committed. Card true, stored false is left as it
        // is, so the returned record shows the stored state. A new record starts with both states
        // false and becomes true.
        if (isOldImportant == isImportant) {
            cardUserInfo.setImportant(!isImportant);
            if (isCommit) {
                Set fromCommit = dataService.commit(new CommitContext(Collections.singletonList(cardUserInfo)));
                // The commit returns the saved instances, and its single element is returned in
                // place of the local object.
                return (CardUserInfo)fromCommit.iterator().next();
            }
        }
        return cardUserInfo;
    }
}
