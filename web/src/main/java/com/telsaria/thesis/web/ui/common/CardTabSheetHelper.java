/*
 * Holds per-screen tab state for a card editor and is registered as a prototype-scoped Spring
 * bean, so each lookup yields a separate instance. hideTabs takes the listed tabs out of the
 * frame's "tabsheet" component into savedTabs and registers one additional-info action per hidden
 * tab on the target tab sheet, ordered by caption. It then reopens the names found under
 * REOPEN_TABS_LIST in the screen parameters. Running an action re-adds the saved tab as a closable
 * tab and records its name in reopenTabsList, which reopen passes back to the window manager so
 * the reopened editor restores the same tabs. The helper also writes item counts into tab
 * captions, opens tabs temporarily for validation, and tracks which card frame is open through
 * lastTab as the selection changes.
 */
package com.telsaria.thesis.web.ui.common;

import com.google.common.base.Preconditions;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Fragment;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.screen.ScreenValidation;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.gui.ThesisWebWindowManager;
import com.telsaria.thesis.gui.components.ThesisTabSheet;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;
import com.telsaria.thesis.web.ui.basic.editor.CardFrame;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CardTabSheetHelper.NAME)
@Scope("prototype")
public class CardTabSheetHelper {

    @Inject
    protected Messages messages;

    public static final String NAME = "thesis_CardTabSheetTools";

    /**
     * Parameter key under which reopen stores the names of open hidden tabs and reopenSomeTabs
     * reads them back.
     */
    public static final String REOPEN_TABS_LIST = "reopenTabsList";
    public static final String TABSHEET = "tabsheet";

    protected Frame frame;

    /**
     * Tab name to caption for each hidden tab; replaced as a whole by hideTabs and
     * refreshAdditionalInfoButtonActions, and reordered by caption in addAdditionInfoActions.
     */
    protected Map<String, String> hiddenTabsName = new HashMap<>();
    /**
     * Tabs removed from the sheet by setClosableTabs; entries are never removed, so hasTab and
     * openTab still find a hidden tab after it has been closed.
     */
    protected Map<String, TabSheet.Tab> savedTabs = new HashMap<>();
    /**
     * Names of hidden tabs currently reopened; on a card editor this becomes the very Set taken
     * from the screen parameters.
     */
    protected Set<String> reopenTabsList = new HashSet<>();
    protected Set<String> validatedTabs = new HashSet<>();

    protected Entity item;

    protected ThesisTabSheet targetTabSheet;
    protected ThesisWebWindowManager windowManager;


    /**
     * The window manager is taken from the application instance once, when the bean is
     * constructed.
     */
    public CardTabSheetHelper() {
        windowManager = DocflowApp.getInstance().getWindowManager();
    }

    public void hideTabs(Frame frame, Map<String, String> hiddenTabsName,
                         ThesisTabSheet targetTabSheet) {
        // Runs before targetTabSheet is replaced, so it clears the actions of the previously
        // targeted sheet.
        removeAllAction();
        this.frame = frame;
        this.hiddenTabsName = hiddenTabsName;
        this.targetTabSheet = targetTabSheet;
        setClosableTabs();
        addAdditionInfoActions();
        reopenSomeTabs();
    }

    public boolean hasTab(TabSheet tabSheet, String name) {
        // Also true for a tab that is hidden and not currently shown in the sheet.
        return savedTabs.containsKey(name) || tabSheet.getTab(name) != null;
    }

    @SuppressWarnings("unchecked")
    private void reopenSomeTabs() {
        // Only card editors carry the reopen list in their parameters; other frames keep the set
        // this helper already holds.
        if (frame instanceof AbstractCardEditor) {
            reopenTabsList = frame.getContext().getParams().containsKey(REOPEN_TABS_LIST)
                    ? (Set<String>) frame.getContext().getParams().get(REOPEN_TABS_LIST)
                    : new HashSet<String>();
        }

        // Iterating a copy keeps the loop independent of the additions createTab makes to
        // reopenTabsList.
        java.util.List<String> tempList = new ArrayList<>(reopenTabsList);
        for (String idTabName : tempList) {
            openTab(idTabName);
        }
        TabSheet tabsheet = (TabSheet) frame.getComponent(TABSHEET);
        // Preconditions.checkNotNull throws a NullPointerException with this message when the
        // frame has no "tabsheet" component.
        Preconditions.checkNotNull(tabsheet, "TabSheet is null");
        tabsheet.setTab("mainTab");
    }

    protected void setClosableTabs() {
        TabSheet tabsheet = (TabSheet) frame.getComponent(TABSHEET);
        // Without a tab sheet nothing is removed and savedTabs stays empty.
        if (tabsheet == null) {
            return;
        }
        for (Map.Entry<String, String> entry : hiddenTabsName.entrySet()) {
            String entryKey = entry.getKey();
            TabSheet.Tab nextTab = tabsheet.getTab(entryKey);
            // Names with no tab in the sheet are skipped here but remain in hiddenTabsName.
            if (nextTab != null) {
                savedTabs.put(entryKey, nextTab);
                tabsheet.removeTab(entryKey);
            }
        }
    }

    protected com.telsaria.cuba.gui.components.Component getComponentByCollection(
            Collection<com.telsaria.cuba.gui.components.Component> components, String id) {
        for (com.telsaria.cuba.gui.components.Component component : components) {
            if (id.equals(component.getId())) {
                return component;
            }
        }
        return null;
    }

    protected void addAdditionInfoActions() {
        // Captions are compared with String.compareTo; for example, {a:"Zeta", b:"Alpha"} yields
        // actions in the order b, a.
        hiddenTabsName = sortByValue(hiddenTabsName);
        // The additional-info area is shown only while at least one tab is hidden.
        if (targetTabSheet != null) {
            if (hiddenTabsName.isEmpty()) {
                targetTabSheet.setAdditionalInfoVisible(false);
            } else {
                targetTabSheet.setAdditionalInfoVisible(true);
            }
        }
        for (final String key : hiddenTabsName.keySet()) {
            final TabSheet.Tab tab = savedTabs.get(key);
            additionalInfoAction(key, tab);
        }
    }

    protected void additionalInfoAction(final String tabName, final TabSheet.Tab tab) {
        if (targetTabSheet != null) {
            com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet vTabSheet = WebComponentsHelper.unwrap(targetTabSheet);
            vTabSheet.addAdditionalInfoAction(new com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet.AdditionalInfoAction() {
                @Override
                public void actionPerformed() {
                    createTab(tabName, tab);
                }

                @Override
                public String getCaption() {
                    // The caption is looked up when the action is rendered, so a later
                    // refreshAdditionalInfoButtonActions changes it without re-registering.
                    return hiddenTabsName.get(tabName);
                }

            });
        }
    }

    public void refreshAdditionalInfoButtonActions(Map<String, String> tabsName) {
        // Only the action list is rebuilt; tabs are not removed or saved again, so names new to
        // the map get an action with no saved tab.
        hiddenTabsName = tabsName;
        removeAllAction();
        addAdditionInfoActions();
    }

    public interface TabChangeCommand {
        void onTabChange(String tabName, String caption);
    }

    public <T extends Entity<UUID>> void addCounterOnTab(final CollectionDatasource<T, UUID> ds,
                                                         final TabSheet tabSheet, final String tabName,
                                                         final @Nullable TabChangeCommand tabChangeCommand) {
        ds.addCollectionChangeListener(e -> {
            String newTabsCaption;
            // For example, a "attachments" message of "Attachments" with 3 items gives
            // "Attachments (3)"; with 0 items, just "Attachments".
            if (ds.size() > 0) {
                newTabsCaption = messages.getMessage(getMessagesPack(tabSheet), tabName)
                        + " (" + ds.size() + ")";
            } else {
                newTabsCaption = messages.getMessage(getMessagesPack(tabSheet), tabName);
            }
            // Only a tab with the matching name present in the sheet is renamed; a hidden tab
            // keeps its caption.
            for (TabSheet.Tab tab : tabSheet.getTabs()) {
                if (tabName.equals(tab.getName())) {
                    if (getTabIfExist(tabSheet, tabName) != null) {
                        tab.setCaption(newTabsCaption);
                        break;
                    }
                }
            }
            // The callback gets the computed caption even when no tab in the sheet was renamed.
            if (tabChangeCommand != null) {
                tabChangeCommand.onTabChange(tabName, newTabsCaption);
            }
        });
    }

    private String getMessagesPack(TabSheet tabSheet) {
        // Walks up through frame owners: an editor's pack is returned as soon as one is met, an
        // AbstractWindow ends the walk, and any non-Frame owner raises DevelopmentException.
        Object current = tabSheet.getFrame();

        while (!(current instanceof AbstractWindow)) {
            if (current instanceof Window.Editor)
                return ((Window.Editor) current).getMessagesPack();

            if (!(current instanceof Frame))
                throw new DevelopmentException("Can't find messagesPack for " + tabSheet.getFrame());

            current = ((Frame) current).getFrameOwner();
        }

        return ((AbstractWindow) current).getMessagesPack();
    }

    /**
     * Linear search by name; returns null when no tab matches.
     */
    protected TabSheet.Tab getTabIfExist(TabSheet ts, String tabName) {
        for (TabSheet.Tab tab : ts.getTabs()) {
            if (tabName.equals(tab.getName())) {
                return tab;
            }
        }
        return null;
    }

    private void removeAllAction() {
        if (targetTabSheet != null) {
            com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet vTabSheet = WebComponentsHelper.unwrap(targetTabSheet);
            // The actions are copied first so that removing them does not change the list being
            // iterated.
            LinkedList<com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet.AdditionalInfoAction> collection =
                    new LinkedList<>(vTabSheet.getAdditionalInfoActions());
            for (com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet.AdditionalInfoAction action : collection) {
                vTabSheet.removeAdditionalInfoAction(action);
            }
        }
    }

    public Map<String, String> getHiddenTabs() {
        return hiddenTabsName;
    }

    protected Map<String, String> sortByValue(Map<String, String> map) {
        List<Map.Entry<String, String>> list = new LinkedList<>(map.entrySet());
        // Collections.sort is stable, so hidden tabs with equal captions keep their previous
        // relative order.
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // A LinkedHashMap keeps the sorted order for later iteration over the keys.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected void createTab(String tabName, TabSheet.Tab tab) {
        ThesisTabSheet tabsheet = (ThesisTabSheet) frame.getComponent(TABSHEET);
        Preconditions.checkNotNull(tabsheet, "TabSheet is null");
        // addTab returns the tab instance added to the sheet, which is the one configured below.
        tab = tabsheet.addTab(tabName, tab);
        tab.setVisible(true);
        tab.setClosable(true);
        tab.setCaption(hiddenTabsName.get(tabName));
        tabsheet.setTab(tab);
        reopenTabsList.add(tabName);
        // Closing removes the tab and forgets it for reopening, while savedTabs keeps it so the
        // additional-info action can add it again.
        tab.setCloseHandler(closedTab -> {
            tabsheet.removeTab(closedTab.getName());
            reopenTabsList.remove(tabName);
        });
    }

    public void openTab(String tabName) {
        TabSheet tabSheet = ((TabSheet) frame.getComponent(TABSHEET));
        // A saved hidden tab is recreated; otherwise, if the sheet already owns a component with
        // that id, that tab is simply selected.
        if (savedTabs.get(tabName) != null) {
            createTab(tabName, savedTabs.get(tabName));
        } else if (tabSheet != null && getComponentByCollection(tabSheet.getOwnComponents(), tabName) != null) {
            tabSheet.setTab(tabName);
        }
    }

    public void addValidatedTab(String tabName) {
        validatedTabs.add(tabName);
    }

    public void closeTab(String tabName) {
        // Acts only on hidden tabs that are currently present among the target sheet's components;
        // other tabs are left alone.
        if (targetTabSheet != null && savedTabs.get(tabName) != null)
            if (getComponentByCollection(targetTabSheet.getOwnComponents(), tabName) != null) {
                targetTabSheet.removeTab(tabName);
                reopenTabsList.remove(tabName);
            }
    }

    /**
     * Opens every validated tab so its fields are part of the UI being validated, then restores
     * the earlier state. Tabs that were already open stay open; the others are closed again,
     * except that on failure the tab now selected stays open so the error is visible. For example,
     * with validatedTabs {A, B} where only A is open, a failure that leaves B selected keeps B
     * open.
     */
    public boolean validateAll() {
        if (frame.getFrame() instanceof Window) {

            // With no validated tabs registered, this is a plain validation of the current screen.
            if (validatedTabs.isEmpty())
                return validateFrame();

            TabSheet.Tab selected = targetTabSheet.getTab();
            Set<String> openedTabs = new HashSet<>();
            for (String tabName : validatedTabs) {
                if (targetTabSheet.getTab(tabName) != null)
                    openedTabs.add(tabName);
                openTab(tabName);
            }

            boolean valid = validateFrame();

            if (valid) {
                // Updates the card-frame open flags and lastTab for the restored selection before
                // the sheet switches back to it.
                selectNewTab(targetTabSheet, selected);

                targetTabSheet.setTab(selected);
            } else {
                // On failure the selection is whatever validation left, and that tab is spared
                // from closing below.
                selected = targetTabSheet.getTab();
            }

            for (String tabName : validatedTabs) {
                if (!openedTabs.contains(tabName))
                    if (valid || !tabName.equals(selected.getName()))
                        closeTab(tabName);
            }
            return valid;
        }
        // Frames not placed inside a Window fall back to their own isValid().
        return frame.isValid();
    }

    public boolean validateFrame() {
        // Errors are shown on the frame owner, and the result is true only when none were found.
        ScreenValidation screenValidation = AppBeans.get(ScreenValidation.NAME);
        ValidationErrors errors = screenValidation.validateUiComponents(frame.getFrame());

        screenValidation.showValidationErrors(frame.getFrameOwner(), errors);
        return errors.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public Window reopen(Map<String, Object> params) {
        if (frame instanceof AbstractCardEditor) {
            // The live reopen set is passed, so the new editor receives the tabs open at this
            // moment; frames other than card editors get null.
            params.put(REOPEN_TABS_LIST, reopenTabsList);
            return windowManager.reopen((AbstractEditor) frame, params);
        } else return null;
    }

    /**
     * Last tab passed through selectNewTab; it is shared by every listener this helper registers.
     */
    protected TabSheet.Tab lastTab = null;

    public void addTabChangeListener(TabSheet tabSheet, final String targetTabName, final TabChangeHandler handler) {

        tabSheet.addSelectedTabChangeListener(e -> {
            if (targetTabName.equals(e.getSelectedTab().getName())) {
                handler.handleTargetTab();
            } else {
                handler.handleAnotherTab();
            }
        });

        // On a ThesisTabSheet a second listener moves the open flag from the previous card frame
        // to the one in the newly selected tab.
        if (tabSheet instanceof ThesisTabSheet) {
            final ThesisTabSheet thesisTabSheet = (ThesisTabSheet) tabSheet;
            tabSheet.addSelectedTabChangeListener(e -> {
                // Reselecting the tab already recorded in lastTab does not toggle its frame.
                if (!e.getSelectedTab().equals(lastTab)) {
                    selectNewTab(thesisTabSheet, e.getSelectedTab());
                }
            });
        }
    }

    protected void selectNewTab(ThesisTabSheet tabSheet, TabSheet.Tab newTab) {
        // The previous tab's card frame is marked closed before the new one is marked open.
        if (lastTab != null) {
            com.telsaria.cuba.gui.components.Component frame = tabSheet.getFrameInTab(lastTab);
            setCardFrameOpen(frame, false);
        }
        lastTab = newTab;

        com.telsaria.cuba.gui.components.Component frame = tabSheet.getFrameInTab(newTab);
        setCardFrameOpen(frame, true);
    }

    protected void setCardFrameOpen(com.telsaria.cuba.gui.components.Component frame, boolean isOpen) {
        // Handles a CardFrame placed directly in the tab or a Fragment owned by a CardFrame; other
        // content is left untouched.
        if (frame instanceof CardFrame)
            ((CardFrame) frame).setOpen(isOpen);
        else if (frame instanceof Fragment && ((Fragment) frame).getFrameOwner() instanceof CardFrame)
            ((CardFrame) ((Fragment) frame).getFrameOwner()).setOpen(isOpen);
    }

    public interface TabChangeHandler {
        void handleAnotherTab();

        void handleTargetTab();
    }

    public TabChangeHandler createAttachmentTabChangeHandler(ThesisCardAttachmentsFrame frame) {
        // Returns the top-level handler class, not the deprecated nested wrapper below, which only
        // delegates to it.
        return new com.telsaria.thesis.web.ui.common.AttachmentTabChangeHandler(frame);
    }

    @Deprecated
    public static class AttachmentTabChangeHandler implements TabChangeHandler {

        protected com.telsaria.thesis.web.ui.common.AttachmentTabChangeHandler handler;

        public AttachmentTabChangeHandler(ThesisCardAttachmentsFrame frame) {
            handler = new com.telsaria.thesis.web.ui.common.AttachmentTabChangeHandler(frame);
        }

        @Override
        public void handleTargetTab() {
            handler.handleTargetTab();
        }

        @Override
        public void handleAnotherTab() {
            handler.handleAnotherTab();
        }
    }
}
