package com.telsaria.thesis.web.ui.common;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.workflow.core.entity.Card;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Removal action for table cards that asks for confirmation and lists child cards. Cards already
 * deleted are reported and skipped. It can only be applied when every selected card passes
 * isRemoveActionEnabled.
 */
public class RemoveCardNullChildAction<T extends Card> extends ItemTrackingAction {

    protected LegacyFrame frame;

    protected Table<T> table;

    protected Messages messages = AppBeans.get(Messages.NAME);

    protected UserSessionTools userSessionTools = AppBeans.get("thesis_UserSessionTools");

    protected UserSessionSource userSessionSource = AppBeans.get("cuba_UserSessionSource");

    protected CardService cardService = AppBeans.get("docflow_CardService");

    protected ExternalDocEditingService externalDocEditingService = AppBeans.get("thesis_ExternalDocEditingService");

    protected PackageDocService packageDocService = AppBeans.get("thesis_PackageDocService");

    public RemoveCardNullChildAction(String id, LegacyFrame frame, Table<T> table) {
        super(id);
        this.frame = frame;
        this.table = table;
        icon = "icons/remove.png";
        ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
        setShortcut(config.getTableRemoveShortcut());
    }

    protected String getMessage(String key) {
        return messages.getMessage(frame.getMessagesPack(), key);
    }

    @Override
    public String getCaption() {
        return getMessage("actions.Remove");
    }

    @Override
    public boolean isApplicable() {
        Set<T> selected = table.getSelected();
        boolean allowRemove = true;
        for (Card c : selected) {
            if (!isRemoveActionEnabled(c)) {
                allowRemove = false;
                break;
            }
        }
        return super.isApplicable() && allowRemove;
    }

    /**
     * Administrators may remove any card. Other users may remove only cards with a null state
     * whose substituted creator is the current or substituted user.
     */
    public boolean isRemoveActionEnabled(Card item) {
        boolean isAdmin = userSessionTools.isCurrentUserAdministrator();
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        // user.equals is called on the session user, so a card with a null substituted creator
        // yields false instead of throwing.
        return isAdmin || (item.getState() == null && user.equals(item.getSubstitutedCreator()));
    }

    @Override
    public boolean isEnabled() {
        MetaClass metaClass = table.getDatasource().getMetaClass();
        return AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.DELETE) && super.isEnabled();
    }

    @Override
    public void actionPerform(Component component) {
        // The delete permission is rechecked at run time, because the action can be triggered by
        // shortcut as well as by button.
        if (!isEnabled()) return;

        // The selection is copied because the set is pruned of already-deleted cards below and is
        // later captured by the OK handler.
        final Set<T> cardsForRemove = new HashSet<>(table.getSelected());
        if (!cardsForRemove.isEmpty()) {

            boolean childCardsExists = false;
            Set<Card> cardsForSkipRemove = new HashSet<>();  // исключаем уже удаленные карточки
            StringBuilder strRemoveCards = new StringBuilder();  // список дочерних карточек для удаления
            StringBuilder strSkippedCards = new StringBuilder();  // список пропущенных при удалении карточек

            for (T card : cardsForRemove) {
                boolean isPackageDoc = card instanceof PackageDoc;
                // A card that is already deleted is not validated or listed. It is only named in
                // the tray notification.
                if (cardService.isCardDeleted(card)) {
                    cardsForSkipRemove.add(card);
                    strSkippedCards.append(StringEscapeUtils.escapeHtml(card.getDescription())).append("<br/>");
                    continue;
                }
                // A single failed per-card check aborts the whole action. No dialog or
                // notification is shown for the other cards.
                if (!validateCardBeforeRemove(card)) {
                    // для карточки исключили дополнительной бизнес логикой
                    return;
                }

                List<Card> cards = cardService.loadChildCards(card);
                // The description of each child card is HTML-escaped and joined with <br>, with
                // one extra <br> after each parent's group. This text goes into the HTML
                // confirmation message.
                if (card != null && cards.size() > 0) {
                    childCardsExists = true;
                    strRemoveCards.append(StringEscapeUtils.escapeHtml(cards.get(0).getDescription()));
                    for (int i = 1; i<cards.size(); i++) {
                        strRemoveCards.append("<br>").append(StringEscapeUtils.escapeHtml(cards.get(i).getDescription()));
                    }
                    strRemoveCards.append("<br>");
                }
            }

            // Bulk validation gets only the cards not already deleted, so skipped cards cannot
            // block the removal.
            Set<T> cardsForValidation = new HashSet<>(cardsForRemove);
            cardsForValidation.removeAll(cardsForSkipRemove);
            if (!validateCardsBeforeRemove(cardsForValidation)) {
                // для карточек исключили дополнительной бизнес логикой
                return;
            }


            AppConfig.getMessagesPack();

            // removeAll returns true only if something was removed. The skipped-cards notice
            // therefore shows only when at least one selected card was already deleted.
            if (cardsForRemove.removeAll(cardsForSkipRemove) && !StringUtils.isBlank(strSkippedCards.toString())) {
                String msgAlreadyRemovedCards;
                if (cardsForSkipRemove.size() <= 1) {
                    msgAlreadyRemovedCards = String.format(getMessage("cardHasBeenRemoved"), strSkippedCards.toString());
                } else {
                    msgAlreadyRemovedCards = String.format(getMessage("cardsHasBeenRemoved"), strSkippedCards.toString());
                }
                frame.showNotification(msgAlreadyRemovedCards, Frame.NotificationType.TRAY_HTML);
            }

            // If every selected card was already deleted, no confirmation dialog is opened.
            if (!cardsForRemove.isEmpty()) {
                frame.showOptionDialog(
                        getMessage("dialogs.Confirmation"),
                        getConfirmationMessage(cardsForRemove, childCardsExists, strRemoveCards),
                        Frame.MessageType.CONFIRMATION_HTML,
                        new DialogAction[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        processRemove(cardsForRemove);
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL)
                        }
                );
            }
        }
    }

    protected String getConfirmationMessage(Set<T> cards, boolean childCardsExists, StringBuilder strRemoveCards) {
        StringBuilder result = new StringBuilder();

        String messagesPackage = AppConfig.getMessagesPack();

        // Only the first line of the message depends on whether any card belongs to a package doc.
        // The child list is appended only when children exist.
        if (isCardInPackageDocExists(cards)) {
            result.append(messages.getMessage(messagesPackage, "dialogs.Confirmation.RemoveCardInPackage"));
        } else {
            result.append(messages.getMessage(messagesPackage, "dialogs.Confirmation.Remove"));
        }

        if (childCardsExists) {
            result.append("<br>");
            result.append(String.format(getMessage("dialogs.Confirmation.RemoveCard"), strRemoveCards.toString()));
        }

        return result.toString();
    }

    protected boolean isCardInPackageDocExists(Set<T> cards) {
        // если хоть 1 карточка в контуре, то возвращаем true
        for (T card : cards) {
            if (packageDocService.isCardInPackageDoc(card)) {
                return true;
            }
        }
        return false;
    }

    protected boolean validateCardBeforeRemove(T card) {
        return true;
    }

    protected boolean validateCardsBeforeRemove(Collection<? extends T> cards) {
        return validateCardsBeforeRemoveEdeActiveSessionsExists(cards);
    }

    /**
     * Returns false when any card, or any document inside a package doc, has an active external
     * editing session. A single notification names the blocking cards. The warning wording depends
     * on which kinds of cards are blocked and on how many there are.
     */
    protected boolean validateCardsBeforeRemoveEdeActiveSessionsExists(Collection<? extends T> cards) {
        Set<T> standardCards = new HashSet<>();
        Set<T> packageDocCards = new HashSet<>();
        for (T card : cards) {
            if (card instanceof PackageDoc) {
                // A package doc counts as blocked as soon as one of its documents has an active
                // session.
                List<Doc> docs = packageDocService.getDocumentsByPackageDoc(card.getId(), "_minimal");
                for (Doc doc : docs) {
                    if (externalDocEditingService.isActiveSessionsExists(doc)) {
                        packageDocCards.add(card);
                        break; // прерываем для ускорения работы
                    }
                }
            } else {
                if (externalDocEditingService.isActiveSessionsExists(card)) {
                    standardCards.add(card);
                }
            }
        }

        if (packageDocCards.isEmpty()) {
            if (!standardCards.isEmpty()) {
                // ключ message bundle выбирается по количеству карточек
                String messageKey = standardCards.size() == 1 ? "isSpecificCardWithActiveOnlineEditingSessionsWarning" : "isSpecificCardsWithActiveOnlineEditingSessionsWarning";
                frame.showNotification(String.format(getMessage(messageKey), getDescriptions(standardCards, ", \n")), Frame.NotificationType.HUMANIZED);
            }
        } else {
            if (standardCards.isEmpty()) {
                if (!packageDocCards.isEmpty()) {
                    // ключ message bundle выбирается по количеству карточек
                    String messageKey = packageDocCards.size() == 1 ? "isSpecificPackageDocWithActiveOnlineEditingSessionsWarning" : "isSpecificPackageDocsWithActiveOnlineEditingSessionsWarning";
                    frame.showNotification(String.format(getMessage(messageKey), getDescriptions(packageDocCards, ", \n")), Frame.NotificationType.HUMANIZED);
                }
            } else {
                Set<T> allCards = new HashSet<>();
                allCards.addAll(standardCards);
                allCards.addAll(packageDocCards);
                // When both kinds are blocked, one combined message is shown, joined with ", "
                // instead of ", \n".
                frame.showNotification(String.format(getMessage("isSpecificCardsAndPackageDocsWithActiveOnlineEditingSessionsWarning"), getDescriptions(allCards)), Frame.NotificationType.HUMANIZED);
            }
        }
        return packageDocCards.isEmpty() && standardCards.isEmpty();
    }


    protected String getDescriptions(Collection<? extends T> cards) {
        return getDescriptions(cards, ", ");
    }

    protected String getDescriptions(Collection<? extends T> cards, String separator) {
        List<String> descriptions = new ArrayList<>(cards.size());
        for (Card card: cards) {
            descriptions.add(card.getDescription());
        }
        return StringUtils.join(descriptions, separator);
    }

    /**
     * Runs after confirmation. The cards are checked again because their state may have changed
     * while the dialog was open.
     */
    protected void processRemove(Set<T> cardsForRemove) {
        CollectionDatasource ds = table.getDatasource();

        String message = "";
        // The count covers only the cards actually removed here, not those deleted elsewhere in the
        // meantime.
        int removedCount = 0;

        Set<T> cardsForValidation = new HashSet<>(cardsForRemove.size());
        for (T card : cardsForRemove) {
            if (!cardService.isCardDeleted(card)) {
                cardsForValidation.add(card);
                // для карточки исключили дополнительной бизнес логикой
                if (!validateCardBeforeRemove(card)) {
                    return;
                }
            }
        }
        if (!validateCardsBeforeRemove(cardsForValidation)) {
            // для карточек исключили дополнительной бизнес логикой
            return;
        }

        for (Card card : cardsForRemove) {
            if (!cardService.isCardDeleted(card)) {
                cardService.removeCard(card);
                removedCount++;
                // When only one card is removed, the notification uses the message built for that
                // card.
                message = getDeletedMessage(card);
            }
        }
        ds.refresh();

        if (removedCount > 1) {
            frame.showNotification(String.format(
                            messages.getMessage(RemoveCardNullChildAction.class, "removedCount"), removedCount),
                    Frame.NotificationType.HUMANIZED);
        } else if (removedCount == 1) {
            frame.showNotification(message, Frame.NotificationType.HUMANIZED);
        }

        boolean autoRefreshAppFolderInBrowser = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class).
                getUseAutoRefreshAppFolderInBrowser();
        // Application folders are reloaded by hand only when browser auto-refresh is turned off.
        if (!autoRefreshAppFolderInBrowser) {
            DocflowApp.getInstance().getMainWindow().reloadAppFolders(new ArrayList<>(cardsForRemove));
        }
    }

    /**
     * Builds the notice for a removed card. Template instances are checked first. Task and Doc
     * show the number and a dd.MM.yyyy date, with an empty string for a blank value. Any other
     * Card shows its description.
     */
    protected String getDeletedMessage(Object item) {
        StringBuilder str = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        if (item instanceof Templatable && ((Templatable) item).isTemplateInstance()) {
            str.append(getMessage("removedTemplate"));
            str.append(" ").append(StringUtils.defaultIfBlank(((Templatable) item).getTemplateName(), ""));
        } else if (item instanceof Task) {
            Task task = (Task) item;
            str.append(messages.formatMessage(frame.getMessagesPack(), "removed", new Object[]{
                    (!StringUtils.isBlank(task.getNum())) ? task.getNum() : "",
                    (task.getCreateDate() != null) ? sdf.format(task.getCreateDate()) : ""
            }));
        } else if (item instanceof Doc) {
            Doc doc = (Doc) item;
            // The template flag is read only if it is accessible. An unloaded or null value counts
            // as not a template.
            if (Boolean.TRUE.equals(TsPersistenceHelper.getIfAccessible(doc, "template"))) {
                str.append(getMessage("removedTemplate"));
                str.append(" ").append(StringUtils.isBlank(doc.getTemplateName()) ? "" : doc.getTemplateName());
            } else {
                str.append(messages.formatMessage(frame.getMessagesPack(), "removed", new Object[]{
                        (!StringUtils.isBlank(doc.getNumber())) ? doc.getNumber() : "",
                        (doc.getDate() != null) ? sdf.format(doc.getDate()) : ""
                }));
            }
        } else if (item instanceof Card) {
            str.append(getMessage("removed"));
            str.append(" ").append(((Card) item).getDescription());
        } else {
            // Types that are not a Card are rejected, because no message format exists for them.
            throw new UnsupportedOperationException(String.format("Remove operation is not supported for %s instance", item.getClass().getName()));
        }
        return str.toString();
    }

}
