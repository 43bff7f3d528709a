/*
 * Attaches voice commands to one UI component, which is held both as a CUBA component (possibly
 * null) and as its Vaadin counterpart. registerStandardCommands picks handlers by the component's
 * runtime type: tables, tab sheets, popup buttons, option groups, screens, windows and plain
 * Vaadin buttons. It also adds dictation, lookup and clear handlers when either side holds a
 * value. Each handler goes through register, which gates it on the Vaadin component being visible
 * to the client and accessible to the user. On every Vaadin attach the companion joins the actions
 * registry of the current VoiceControlManager. Dictated text is split at the stop-input phrase and
 * matched to options by phonetic scoring. The command, the enable flag, hotkey input and the
 * custom value command are read while standard commands are registered, so set them before
 * registerStandardCommands.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.bali.events.Subscription;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionOwner;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.HasInputPrompt;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.OptionsField;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.SourceCodeEditor;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.data.HasValueSource;
import com.telsaria.cuba.gui.components.data.TableItems;
import com.telsaria.cuba.gui.components.data.meta.EntityTableItems;
import com.telsaria.cuba.gui.components.data.meta.EntityValueSource;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.StandardOutcome;
import com.telsaria.cuba.gui.xml.DeclarativeAction;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.HasTabSheetBehaviour;
import com.telsaria.cuba.web.widgets.TabSheetBehaviour;
import com.telsaria.thesis.gui.components.LinkField;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.VoiceControlFocusManager;
import com.telsaria.thesis.web.gui.components.CanConvertToModel;
import com.telsaria.thesis.web.gui.components.ThesisSearchField;
import com.telsaria.thesis.web.gui.components.ThesisWebFtsField;
import com.telsaria.thesis.web.gui.components.ThesisWebLogoutButton;
import com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet;
import com.telsaria.thesis.web.voice.StandardActionNamesRepository;
import com.telsaria.thesis.web.voice.VoiceAction;
import com.telsaria.thesis.web.voice.VoiceActionsRegistry;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;
import com.telsaria.thesis.web.voice.VoiceCompanion;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.VoiceDatesParser;
import com.telsaria.thesis.web.voice.phonetic.PhoneticScorer;
import com.telsaria.thesis.web.voice.utils.InstanceOfChain;
import com.telsaria.thesis.web.voice.utils.VoiceControlUtils;
import com.vaadin.data.HasItems;
import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.LegacyCommunicationManager;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.v7.ui.AbstractSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every component pair passed to the constructor its own companion, so the
 * per-component flags below are never shared between components.
 */
@Scope("prototype")
@Component("ts_VoiceCompanion")
public class VoiceCompanionImpl
        extends VoiceActionsRegistryImpl
        implements VoiceCompanion, ClientConnector.DetachListener, ClientConnector.AttachListener {

    /**
     * Used with lookingAt, so it matches only at the start of the text: one to nine digits
     * followed by whitespace or the end. Nine digits keep Integer.parseInt within int range. For
     * example, "3 open" matches "3 " and leaves "open".
     */
    protected static final Pattern ROW_NUM_PATTERN = Pattern.compile("\\d{1,9}(\\s|$)");
    /**
     * Matches a signed row offset such as "+ 2" or "-1" at the start of the text. The caller
     * strips all whitespace, so "+ 2 " becomes "+2", which parses to 2.
     */
    protected static final Pattern ROW_NUM_OFFSET_PATTERN = Pattern.compile("[+-]\\s*\\d{1,9}(\\s|$)");

    /**
     * Source of the standard phrases used below: close, next and previous row, clear, lookup,
     * yes/no and the stop-input pattern.
     */
    protected final StandardActionNamesRepository standardActionNamesRepository = StandardActionNamesRepository.getInstance();

    /**
     * Required: the constructor and every check call methods on it.
     */
    protected com.vaadin.ui.Component vaadinComponent;
    /**
     * May be null; registerStandardCommands then registers only the Vaadin-level commands, and the
     * value handlers write to the Vaadin side.
     */
    protected com.telsaria.cuba.gui.components.Component cubaComponent;

    @Inject
    protected MessageTools messageTools;

    @Inject
    protected MetadataTools metadataTools;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected PhoneticScorer phoneticScorer;

    /**
     * When false, registerStandardCommands returns at once and only explicitly registered actions
     * exist.
     */
    protected boolean standardCommandsEnabled = true;
    /**
     * Set before any registration happens, so a second call to registerStandardCommands cannot
     * register every handler twice.
     */
    protected boolean standardCommandsRegistered;
    /**
     * When non-null, wins over every caption, label or prompt that getMainComponentCommand would
     * otherwise derive.
     */
    protected String componentCommand;
    /**
     * Replaces setValueFromText as the dictation handler, but only if set before
     * registerValueFromTextCommand runs.
     */
    protected VoiceAction valueFromTextCommand;
    /**
     * Read each time text is dictated, so changing it takes effect on the next input without
     * re-registering.
     */
    protected boolean inputCapitalizationEnabled;
    /**
     * When false, the dictation handler is wrapped so that it ignores commands whose processing
     * context says they came by hotkey.
     */
    private boolean hotkeyInputEnabled;

    /**
     * Registering as attach listener makes attach(AttachEvent) run on each Vaadin attach, joining
     * the companion to the current manager's actions registry.
     */
    @Inject
    public VoiceCompanionImpl(com.telsaria.cuba.gui.components.Component cubaComponent,
                              com.vaadin.ui.Component vaadinComponent) {
        this.cubaComponent = cubaComponent;
        this.vaadinComponent = vaadinComponent;
        vaadinComponent.addAttachListener(this);
        preventGcCollectionWithLivingVaadinComponent(vaadinComponent);
    }

    /**
     * Adding a detach listener prevents #{@link VoiceCompanion} from
     * being cleaned up by GC while a #{@link com.vaadin.ui.Component}
     * it's attached to is alive. This guarantees that #{@link VoiceCompanion}
     * will not be disposed while UI is alive.
     */
    protected void preventGcCollectionWithLivingVaadinComponent(com.vaadin.ui.Component vaadinComponent) {
        vaadinComponent.addDetachListener(this);
    }

    @Override
    public void setComponentCommand(String componentCommand) {
        this.componentCommand = componentCommand;
    }

    @Override
    public void setStandardCommandsEnabled(boolean autoCommandsEnabled) {
        this.standardCommandsEnabled = autoCommandsEnabled;
    }

    /**
     * Every action registered through this companion, standard or not, gets the visibility check
     * added. Actions that the handlers below put into the ts_VoiceActionsRegistry bean are not
     * wrapped, but they are only reached through a wrapped outer action.
     */
    @Override
    public Subscription register(int priority, VoiceAction action) {
        return super.register(priority, action.withAccessibilityCondition(this::isVaadinComponentVisible));
    }

    /**
     * Both checks are evaluated at command time: first client-side visibility as computed by
     * WebComponentsHelper, then the per-user accessibility reported by the current ThesisAppUI.
     */
    protected boolean isVaadinComponentVisible() {
        if (!WebComponentsHelper.isComponentVisibleToClient(vaadinComponent)) {
            return false;
        }
        return ThesisAppUI.getCurrent().isAccessibleForUser(vaadinComponent);
    }

    /**
     * Order: type-specific commands first, then dictation, picker lookup and clear handlers when
     * either framework's HasValue is implemented, then test-mode prefixed commands.
     */
    @Override
    public void registerStandardCommands() {
        if (!standardCommandsEnabled) {
            return;
        }
        if (standardCommandsRegistered) {
            return;
        }
        standardCommandsRegistered = true;
        if (cubaComponent != null) {
            registerCubaComponentCommands();
        } else {
            registerVaadinComponentCommands();
        }
        if (vaadinComponent instanceof com.vaadin.data.HasValue || cubaComponent instanceof com.telsaria.cuba.gui.components.HasValue) {
            registerValueFromTextCommand();
            registerPickerFieldInputCommands();
            registerClearInputCommands();
        }
        if (ThesisAppUI.getCurrent().isTestMode()) {
            registerTestModeCommands();
        }
    }

    /**
     * With a Vaadin id such as "saveBtn", the command "saveBtn:save" is stripped to "save" and
     * handled again by this companion's own registry. It uses priority 50, where most standard
     * commands use 0. Components without an id get nothing.
     */
    protected void registerTestModeCommands() {
        if (vaadinComponent.getId() == null) return;
        register(50, c -> {
            String cubaIdPrefix = vaadinComponent.getId() + ":";
            if (c.startsWith(cubaIdPrefix)) {
                return handleCommand(c.substring(cubaIdPrefix.length()));
            }
            return NOT_HANDLED;
        });
    }

    /**
     * Each listed type that the CUBA component matches gets its specific commands. The main
     * command is attempted for every type, and registerMainComponentCommands itself skips the
     * excluded ones.
     */
    protected void registerCubaComponentCommands() {
        InstanceOfChain.when(cubaComponent)
                .is(PopupButton.class, this::registerPopupButtonCommands)
                .is(TabSheet.class, this::registerTabSheetCommands)
                .is(Table.class, this::registerTableCommands)
                .is(Screen.class, this::registerScreenCommands)
                .is(OptionsGroup.class, this::registerOptionsGroupCommands)
                .is(Window.class, this::registerWindowCommands);
        registerMainComponentCommands();
    }

    /**
     * For a group captioned "Priority" with options "Low" and "High", this yields "Priority High"
     * and "Priority 2" (1-based) at priorities 0 and -5, and the bare "High" at -10. Without a
     * main command, only the bare captions exist.
     */
    protected void registerOptionsGroupCommands(OptionsGroup optionsGroup) {
        String mainComponentCommand = getMainComponentCommand();
        if (mainComponentCommand != null) {
            doRegisterOptionsGroupCommands(optionsGroup, (c, i) -> mainComponentCommand + " " + c, 0);
            doRegisterOptionsGroupCommands(optionsGroup, (c, i) -> mainComponentCommand + " " + (i + 1), -5);
        }
        doRegisterOptionsGroupCommands(optionsGroup, (c, i) -> c, -10);
    }

    /**
     * Each transformer is registered twice: exact matching at the given priority, and phonetic
     * alternatives at 1000 lower. The options are read when a command arrives, so they reflect the
     * group's current contents.
     */
    protected void doRegisterOptionsGroupCommands(OptionsGroup optionsGroup,
                                                  BiFunction<String, Integer, String> commandTransformer,
                                                  int priority) {
        for (Pair<Integer, Boolean> priorityPhoneticEnabledPair : Arrays.asList(
                new Pair<>(priority, false), //for unambiguous commands,
                new Pair<>(priority - 1000, true) //otherwise
        )) {
            register(priorityPhoneticEnabledPair.getFirst(), text -> {
                if (!isComponentEnabled()) {
                    return NOT_HANDLED;
                }
                // Number words in the text are turned into digits so that the index form built
                // below ("Priority 2") can be matched.
                text = VoiceControlUtils.replaceWordNumbersByDigits(text, 1);
                VoiceActionsRegistry voiceActionsRegistry = (VoiceActionsRegistry) AppBeans.get("ts_VoiceActionsRegistry");
                List<?> optionsList = getOptionsList(optionsGroup);
                for (int i = 0; i < optionsList.size(); i++) {
                    Object o = optionsList.get(i);
                    // Falls back to metadataTools.format when the group has no caption provider,
                    // the same default mapByCaption uses.
                    Function optionCaptionProvider = Optional.ofNullable(optionsGroup.getOptionCaptionProvider())
                            .orElse(metadataTools::format);
                    String caption = (String) optionCaptionProvider.apply(o);
                    // Per-option actions are placed in the shared ts_VoiceActionsRegistry bean,
                    // and the final handleCommand on that registry decides which one, if any,
                    // matches the text.
                    voiceActionsRegistry.register(0, new SimpleVoiceAction(commandTransformer.apply(caption, i), c -> {
                        // In multi-select mode the option is toggled: a new list is built from the
                        // current value (or empty when null), the option is removed if present or
                        // added otherwise, and the new list is set.
                        if (optionsGroup.isMultiSelect()) {
                            List value = optionsGroup.getValue() == null ? new ArrayList<>() : new ArrayList<>((Collection) optionsGroup.getValue());
                            if (value.contains(o)) {
                                value.remove(o);
                            } else {
                                value.add(o);
                            }
                            optionsGroup.setValue(value);
                        } else {
                            optionsGroup.setValue(o);
                        }
                    }).setPhoneticAlternativesEnabled(priorityPhoneticEnabledPair.getSecond()));
                }
                // The delegated registry's result becomes this action's result, so unmatched text
                // stays NOT_HANDLED.
                return voiceActionsRegistry.handleCommand(text);
            });
        }
    }

    /**
     * One close action per close phrase; the screen is closed with the CLOSE outcome.
     */
    protected void registerScreenCommands(Screen screen) {
        for (String close : standardActionNamesRepository.getCloseActionNames()) {
            register(0, new SimpleVoiceAction(close, c -> {
                screen.close(StandardOutcome.CLOSE);
            }));
        }
    }

    /**
     * Same as for screens, but legacy windows are closed with the "close" action id.
     */
    protected void registerWindowCommands(Window window) {
        for (String close : standardActionNamesRepository.getCloseActionNames()) {
            register(0, new SimpleVoiceAction(close, c -> {
                window.close("close");
            }));
        }
    }

    /**
     * Labels, windows, option groups and popup buttons get no main-command action; the last three
     * have their own handlers above.
     */
    protected void registerMainComponentCommands() {
        List<? extends Class<? extends com.telsaria.cuba.gui.components.Component>> noMainCommandClasses = Arrays.asList(
                com.telsaria.cuba.gui.components.Label.class,
                Window.class,
                OptionsGroup.class,
                PopupButton.class
        );
        for (Class<? extends com.telsaria.cuba.gui.components.Component> cls : noMainCommandClasses) {
            if (cls.isInstance(cubaComponent)) {
                return;
            }
        }
        String mainComponentCommand = getMainComponentCommand();
        if (mainComponentCommand == null) {
            return;
        }
        // The handler tries these in turn: the owned action, focusing a link field, opening the
        // full-text search window, toggling a collapsible group box, clicking a plain Vaadin
        // button, logging out, and finally requesting focus.
        register(0, new SimpleVoiceAction(mainComponentCommand, c -> {
            if (!isComponentEnabled()) {
                return NOT_HANDLED;
            }
            if (cubaComponent instanceof ActionOwner) {
                Action action = ((ActionOwner) cubaComponent).getAction();
                // Declarative actions run even when disabled, while other actions must be enabled;
                // both must be visible. An invisible or absent action falls through to the checks
                // below.
                if (action != null && action.isVisible() && (action instanceof DeclarativeAction || action.isEnabled())) {
                    action.actionPerform(cubaComponent);
                    return new VoiceCommandHandler.HandleVoiceCommandResult(c);
                }
            }
            if (cubaComponent instanceof LinkField) {
                ((LinkField) cubaComponent).focusLinkField();
                return new VoiceCommandHandler.HandleVoiceCommandResult(c);
            }
            if (cubaComponent instanceof ThesisWebFtsField) {
                ((ThesisWebFtsField) cubaComponent).openSearchWindow();
                return new VoiceCommandHandler.HandleVoiceCommandResult(c);
            }
            // There is no return here, so after the toggle the component also receives focus at
            // the end.
            if (cubaComponent instanceof GroupBoxLayout && ((GroupBoxLayout) cubaComponent).isCollapsable()) {
                GroupBoxLayout groupBoxLayout = (GroupBoxLayout) cubaComponent;
                groupBoxLayout.setExpanded(!groupBoxLayout.isExpanded());
            }
            if (cubaComponent == null && vaadinComponent instanceof Button) {
                ((Button) vaadinComponent).click();
                return new VoiceCommandHandler.HandleVoiceCommandResult(c);
            }
            if (cubaComponent instanceof ThesisWebLogoutButton) {
                ((ThesisWebLogoutButton) cubaComponent).logout();
                return new VoiceCommandHandler.HandleVoiceCommandResult(c);
            }
            cubaComponent.requestFocus();
            return new VoiceCommandHandler.HandleVoiceCommandResult(c);
        }));
    }

    /**
     * All conditions must hold. The CUBA component must be enabled, visible and editable if it is
     * Editable. The Vaadin connector must be visible to the client, not read-only when there is no
     * CUBA side, enabled and visible. With a null CUBA component, only the Vaadin checks apply.
     */
    @SuppressWarnings("RedundantIfStatement")
    protected boolean isComponentEnabled() {
        if (cubaComponent != null && !cubaComponent.isEnabled()) {
            return false;
        }
        if (cubaComponent != null && !cubaComponent.isVisible()) {
            return false;
        }
        if (this.cubaComponent instanceof com.telsaria.cuba.gui.components.Component.Editable
                && !((com.telsaria.cuba.gui.components.Component.Editable) cubaComponent).isEditable()) {
            return false;
        }
        if (!LegacyCommunicationManager.isConnectorVisibleToClient(vaadinComponent)) {
            return false;
        }
        if (cubaComponent == null) {
            if (vaadinComponent instanceof HasValue && ((HasValue) vaadinComponent).isReadOnly()) {
                return false;
            }
        }
        if (!vaadinComponent.isEnabled()) {
            return false;
        }
        if (!vaadinComponent.isVisible()) {
            return false;
        }
        return true;
    }

    /**
     * Four kinds of table commands. A leading row number such as "3 open" selects the third row
     * and passes "open" on as remaining text. A signed offset moves the selection. The next-row
     * and previous-row phrases move it by one.
     */
    protected void registerTableCommands(Table table) {
        register(0, text -> {
            text = VoiceControlUtils.replaceWordNumbersByDigits(text, 1);
            Matcher rowNumMatcher = ROW_NUM_PATTERN.matcher(text);
            if (!rowNumMatcher.lookingAt()) {
                return NOT_HANDLED;
            }
            // Spoken row numbers are 1-based, so "0" becomes index -1 and selectTableRow rejects
            // it.
            if (!selectTableRow(table, Integer.parseInt(rowNumMatcher.group().trim()) - 1)) {
                return NOT_HANDLED;
            }
            return new VoiceCommandHandler.HandleVoiceCommandResult(text.substring(rowNumMatcher.end()));
        });
        // For "-1 edit", the selection moves one row back, wrapping around, and "edit" is left for
        // further handling.
        register(0, text -> {
            text = VoiceControlUtils.replaceWordNumbersByDigits(text, 1);
            Matcher rowNumMatcher = ROW_NUM_OFFSET_PATTERN.matcher(text);
            if (!rowNumMatcher.lookingAt()) {
                return NOT_HANDLED;
            }
            if (!offsetTableFocus(table, Integer.parseInt(rowNumMatcher.group().replaceAll("\\s", "")))) {
                return NOT_HANDLED;
            }
            return new VoiceCommandHandler.HandleVoiceCommandResult(text.substring(rowNumMatcher.end()));
        });
        for (String nextTableRowActionName : standardActionNamesRepository.getNextTableRowActionNames()) {
            register(0, new SimpleVoiceAction(nextTableRowActionName, b -> {
                if (!offsetTableFocus(table, 1)) {
                    return NOT_HANDLED;
                }
                return new VoiceCommandHandler.HandleVoiceCommandResult(b);
            }));
        }
        for (String previousActionName : standardActionNamesRepository.getPrevTableRowActionNames()) {
            register(0, new SimpleVoiceAction(previousActionName, b -> {
                if (!offsetTableFocus(table, -1)) {
                    return NOT_HANDLED;
                }
                return new VoiceCommandHandler.HandleVoiceCommandResult(b);
            }));
        }
    }

    /**
     * Only entity-backed items are supported. With no current selection, the first row is selected
     * and the command counts as handled, whatever the offset.
     */
    protected boolean offsetTableFocus(Table table, int offset) {
        TableItems<Entity<?>> tableItems = table.getItems();
        if (!(tableItems instanceof EntityTableItems)) {
            return false;
        }
        //noinspection unchecked
        EntityTableItems<Entity<?>> castedItems = (EntityTableItems) tableItems;
        Entity<?> selectedItem = castedItems.getSelectedItem();
        if (selectedItem == null) {
            selectTableRow(table, 0);
            return true;
        }
        // Linear scan for the selected row's position in item-id order. If the id is not found, i
        // ends equal to the row count.
        int i = 0;
        Collection<?> itemIds = castedItems.getItemIds();
        for (Object itemId : itemIds) {
            if (itemId.equals(selectedItem.getId())) {
                break;
            }
            i++;
        }
        // Adding the size makes small negative offsets wrap. With 5 rows: index 4 and offset +1
        // give (4+1+5)%5 = 0; index 0 and offset -1 give 4. An offset of -7 from index 0 gives -2,
        // which selectTableRow rejects.
        return selectTableRow(table, (i + offset + itemIds.size()) % itemIds.size());
    }

    /**
     * The index counts rows in getItemIds order. The row must also be among the Vaadin
     * AbstractSelect's item ids. On success the row is scrolled into view, selected and focused,
     * and the method returns true.
     */
    protected boolean selectTableRow(Table table, int rowIdx) {
        TableItems<Entity<?>> tableItems = table.getItems();
        if (tableItems == null) {
            return false;
        }
        Object[] tableIds = tableItems.getItemIds().toArray();
        if (rowIdx < 0 || tableIds.length <= rowIdx) {
            return false;
        }
        Entity<?> selectedItem = tableItems.getItem(tableIds[rowIdx]);
        if (selectedItem == null) {
            return false;
        }
        if (!((com.vaadin.v7.ui.AbstractSelect) vaadinComponent).getItemIds().contains(selectedItem.getId())) {
            return false;
        }
        table.scrollTo(selectedItem);
        table.setSelected(selectedItem);
        table.focus();
        return true;
    }

    /**
     * Vaadin-level tab sheets: each non-blank tab name becomes an action that selects its tab.
     * Exact matching is at priority 0 and phonetic matching at -1000. Tabs are re-read on every
     * command.
     */
    protected void registerHasTabSheetBehaviourCommands(HasTabSheetBehaviour hasTabSheetBehaviour) {
        for (Pair<Integer, Boolean> priorityPhoneticEnabledPair : Arrays.asList(
                new Pair<>(0, false), //unambiguous commands
                new Pair<>(-1000, true) //otherwise
        )) {
            register(priorityPhoneticEnabledPair.getFirst(), t -> {
                TabSheetBehaviour tabSheetBehaviour = hasTabSheetBehaviour.getTabSheetBehaviour();
                VoiceActionsRegistry voiceActionsRegistry = (VoiceActionsRegistry) AppBeans.get("ts_VoiceActionsRegistry");
                Iterator<com.vaadin.ui.Component> it = tabSheetBehaviour.getTabComponents();
                while (it.hasNext()) {
                    com.vaadin.ui.Component tabComponent = it.next();
                    String tabName = tabSheetBehaviour.getTab(tabComponent);
                    if (StringUtils.isBlank(tabName)) {
                        continue;
                    }
                    voiceActionsRegistry.register(0, new SimpleVoiceAction(tabName, c -> {
                        tabSheetBehaviour.setSelectedTab(tabComponent);
                    }).setPhoneticAlternativesEnabled(priorityPhoneticEnabledPair.getSecond()));
                }
                return voiceActionsRegistry.handleCommand(t);
            });
        }
    }

    /**
     * Uses priorities 10 and -990, each 10 above the generic tab-sheet pair. The Vaadin component
     * must be a ThesisTabSheet because of the cast below.
     */
    protected void registerTabSheetCommands(TabSheet tabSheet) {
        for (Pair<Integer, Boolean> priorityPhoneticEnabledPair : Arrays.asList(
                new Pair<>(10, false), //unambiguous commands
                new Pair<>(-990, true) //otherwise
        )) {
            register(priorityPhoneticEnabledPair.getFirst(), t -> {
                VoiceActionsRegistry voiceActionsRegistry = (VoiceActionsRegistry) AppBeans.get("ts_VoiceActionsRegistry");
                for (ThesisTabSheet.AdditionalInfoAction additionalInfoAction : ((ThesisTabSheet) vaadinComponent).getAdditionalInfoActions()) {
                    // Additional-info actions go into the delegated registry at -10, where tab
                    // actions use 0.
                    voiceActionsRegistry.register(-10, new SimpleVoiceAction(additionalInfoAction.getCaption(), c -> {
                        additionalInfoAction.actionPerformed();
                    }).setPhoneticAlternativesEnabled(priorityPhoneticEnabledPair.getSecond()));
                }
                for (TabSheet.Tab tab : tabSheet.getTabs()) {
                    // Hidden or disabled tabs are skipped. A tab's name is its caption, or its
                    // description when the caption is blank.
                    if (!tab.isVisible() || !tab.isEnabled()) {
                        continue;
                    }
                    String tabName = VoiceControlUtils.firstNotBlank(tab::getCaption, tab::getDescription);
                    if (StringUtils.isBlank(tabName)) {
                        continue;
                    }
                    voiceActionsRegistry.register(0, new SimpleVoiceAction(tabName, c -> {
                        tabSheet.setSelectedTab(tab);
                    }).setPhoneticAlternativesEnabled(priorityPhoneticEnabledPair.getSecond()));
                }
                return voiceActionsRegistry.handleCommand(t);
            });
        }
    }

    /**
     * Each visible, enabled popup action is reachable by its own caption (or description) and,
     * when a main command exists, as "main command + caption". Exact matching is at -10 and
     * phonetic at -1010. The check runs again on every command.
     */
    protected void registerPopupButtonCommands(PopupButton popupButton) {
        for (Pair<Integer, Boolean> priorityPhoneticEnabledPair : Arrays.asList(
                new Pair<>(-10, false), //unambiguous commands,
                new Pair<>(-1010, true) //otherwise
        )) {
            register(priorityPhoneticEnabledPair.getFirst(), t -> {
                if (!isComponentEnabled()) {
                    return NOT_HANDLED;
                }
                VoiceActionsRegistry voiceActionsRegistry = (VoiceActionsRegistry) AppBeans.get("ts_VoiceActionsRegistry");
                for (Action action : popupButton.getActions()) {
                    if (!action.isVisible() || !action.isEnabled()) {
                        continue;
                    }
                    String actionCommand = VoiceControlUtils.firstNotBlank(action::getCaption, action::getDescription);
                    // An action with neither a caption nor a description yields no voice command
                    // and is skipped.
                    if (actionCommand == null) {
                        continue;
                    }
                    voiceActionsRegistry.register(0, new SimpleVoiceAction(actionCommand, c -> {
                        action.actionPerform(popupButton);
                    }).setPhoneticAlternativesEnabled(priorityPhoneticEnabledPair.getSecond()));
                    String mainCommand = getMainComponentCommand();
                    if (mainCommand != null) {
                        voiceActionsRegistry.register(0, new SimpleVoiceAction(mainCommand + " " + actionCommand, c -> {
                            action.actionPerform(popupButton);
                        }).setPhoneticAlternativesEnabled(priorityPhoneticEnabledPair.getSecond()));
                    }
                }
                return voiceActionsRegistry.handleCommand(t);
            });
        }
    }

    protected void registerClearInputCommands() {
        // One clear action per clear phrase, at priority 200 through registerInputAction. It sets
        // null on the CUBA side when present, otherwise on the Vaadin side.
        for (String clearCommands : standardActionNamesRepository.getClearActionNames()) {
            registerInputAction(new SimpleVoiceAction(clearCommands, c -> {
                if (cubaComponent != null) {
                    // required fields are never cleared
                    if (cubaComponent instanceof Field && ((Field) cubaComponent).isRequired()) {
                        return;
                    }
                    ((com.telsaria.cuba.gui.components.HasValue) cubaComponent).setValue(null);
                } else {
                    ((com.vaadin.data.HasValue) vaadinComponent).setValue(null);
                }
            }));
        }
    }

    /**
     * Dictation is registered at 100, below the 200 used by the lookup and clear input actions. It
     * is wrapped in InputAction together with this component's connector id.
     */
    protected void registerValueFromTextCommand() {
        VoiceAction command = valueFromTextCommand != null ? valueFromTextCommand : this::setValueFromText;
        if (!hotkeyInputEnabled) {
            // The processing context is read when a command arrives, so the same registered action
            // accepts spoken input and rejects hotkey input.
            command = command.withAccessibilityCondition(() -> !VoiceControlManager.getProcessingCommandContext().byHotkey);
        }
        register(100, new InputAction(command, vaadinComponent.getConnectorId()));
    }

    /**
     * Only for picker fields. Each lookup phrase runs the first visible and enabled action among
     * "lookup" and "picker_lookup", then blurs voice focus. If neither is usable, the command is
     * NOT_HANDLED.
     */
    protected void registerPickerFieldInputCommands() {
        InstanceOfChain.when(cubaComponent).is(PickerField.class, pickerField -> {
            for (String lookup : standardActionNamesRepository.getLookupActionNames()) {
                registerInputAction(new SimpleVoiceAction(lookup, c -> {
                    for (String lookupId : Arrays.asList("lookup", "picker_lookup")) {
                        Action lookupAction = pickerField.getAction(lookupId);
                        if (lookupAction != null && lookupAction.isVisible() && lookupAction.isEnabled()) {
                            lookupAction.actionPerform(pickerField);
                            VoiceControlFocusManager.getInstance().blur();
                            return new VoiceCommandHandler.HandleVoiceCommandResult(c);
                        }
                    }
                    return NOT_HANDLED;
                }));
            }
        });
    }

    protected void registerInputAction(VoiceAction inputAction) {
        register(200, new InputAction(inputAction, vaadinComponent.getConnectorId()));
    }

    /**
     * Components with no CUBA side get commands only when some main command can be derived. The
     * window and tab-sheet handlers use their own phrases; only buttons use the derived command
     * itself.
     */
    protected void registerVaadinComponentCommands() {
        String mainComponentCommand = getMainComponentCommand();
        if (mainComponentCommand == null) {
            return;
        }
        InstanceOfChain.when(vaadinComponent)
                .is(Button.class, this::registerVaadinButtonCommands)
                .is(com.vaadin.ui.Window.class, this::registerVaadinWindowCommands)
                .is(HasTabSheetBehaviour.class, this::registerHasTabSheetBehaviourCommands);
    }

    /**
     * The close phrase is registered even for non-closable windows, but then it does not close
     * them.
     */
    protected void registerVaadinWindowCommands(com.vaadin.ui.Window window) {
        for (String close : standardActionNamesRepository.getCloseActionNames()) {
            register(0, new SimpleVoiceAction(close, c -> {
                if (window.isClosable()) {
                    window.close();
                }
            }));
        }
    }

    protected void registerVaadinButtonCommands(Button button) {
        register(0, new SimpleVoiceAction(getMainComponentCommand(), c -> {
            button.click();
        }));
    }

    /**
     * Writes dictated text into the component. If the component is not usable, voice focus is
     * dropped and the text is NOT_HANDLED.
     */
    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable", "RedundantSuppression"})
    @Nonnull
    protected VoiceCommandHandler.HandleVoiceCommandResult setValueFromText(String text) {
        if (!isComponentEnabled()) {
            VoiceControlFocusManager.getInstance().blur();
            return NOT_HANDLED;
        }
        String remainingText;
        Matcher stopInputMatcher = standardActionNamesRepository.getStopInputPattern().matcher(text);
        String inputText;
        // Text before the first stop-input match is the value, and text after it is remaining
        // text. For example, if the pattern matched W in "buy milk W close", the input is "buy
        // milk" and "close" stays for further commands; voice focus is also blurred. With no
        // match, the whole text is input and nothing remains.
        if (stopInputMatcher.find()) {
            remainingText = text.substring(stopInputMatcher.end());
            inputText = text.substring(0, stopInputMatcher.start()).trim();
            VoiceControlFocusManager.getInstance().blur();
            // A stop phrase with nothing before it only ends input and passes the rest on.
            if (StringUtils.isBlank(inputText)) {
                return new VoiceCommandHandler.HandleVoiceCommandResult(remainingText);
            }
        } else {
            remainingText = "";
            inputText = text;
        }
        // Capitalized text is used only for text areas, code editors, convertible fields and
        // Vaadin text fields. Option, checkbox, date and search matching use the raw input.
        String preparedForTextInput = inputCapitalizationEnabled ? VoiceControlUtils.capitalizeSentences(inputText) : inputText;
        // A branch that yields null (including the void branches) becomes a success carrying the
        // remaining text, while FAILURE is passed through. The supplier handles components whose
        // CUBA side matches none of the listed types, including a null CUBA component.
        return InstanceOfChain.<VoiceCommandHandler.HandleVoiceCommandResult>when(cubaComponent)
                .is(com.telsaria.cuba.gui.components.TextArea.class, textArea -> {
                    // Existing content is kept: with "A" already present and "b" dictated, the
                    // value becomes "A\nb". A blank raw value is replaced outright.
                    textArea.setValue(StringUtils.isBlank(textArea.getRawValue()) ?
                            preparedForTextInput :
                            textArea.getValue() + "\n" + preparedForTextInput);
                })
                .is(SourceCodeEditor.class, sourceCodeEditor -> {
                    sourceCodeEditor.setValue(StringUtils.isBlank(sourceCodeEditor.getRawValue()) ?
                            preparedForTextInput :
                            sourceCodeEditor.getValue() + "\n" + preparedForTextInput);
                })
                .is(CanConvertToModel.class, field -> {
                    try {
                        // A null conversion or any exception counts as FAILURE and leaves the
                        // value unchanged.
                        Object converted = field.convertToModel(preparedForTextInput);
                        if (converted != null) {
                            field.setValue(converted);
                            return null;
                        } else {
                            return FAILURE;
                        }
                    } catch (Exception ignore) {
                        return FAILURE;
                    }
                })
                .is(OptionsField.class, optionsField -> {
                    // Matches by 1-based number or by phonetic similarity to the option captions.
                    Object mostSuitableOption = getMostSuitableOption(optionsField, inputText);
                    if (mostSuitableOption != null) {
                        optionsField.setValue(mostSuitableOption);
                        return null;
                    }
                    return FAILURE;
                })
                .is(CheckBox.class, checkBox -> {
                    Boolean booleanValue = getBooleanValue(inputText);
                    if (booleanValue != null) {
                        checkBox.setValue(booleanValue);
                        return null;
                    } else {
                        return FAILURE;
                    }
                })
                .is(DateField.class, dateField -> {
                    @SuppressWarnings("rawtypes")
                    Date date = VoiceDatesParser.parseDate((Date) dateField.getValue(), inputText);
                    if (date != null) {
                        //noinspection unchecked
                        dateField.setValue(date);
                        return null;
                    } else {
                        return FAILURE;
                    }
                })
                .is(ThesisSearchField.class, searchField -> {
                    // Runs the search with the uncapitalized text and always counts as success.
                    searchField.executeSearch(inputText);
                })
                .is(PickerField.class, (PickerField pickerField) -> {
                    // picker fields don't accept text input
                    return FAILURE;
                })
                .mapResult(r -> r != null ? r : new VoiceCommandHandler.HandleVoiceCommandResult(remainingText), () -> {
                    // Vaadin-only path: text areas append on a new line, text fields are replaced,
                    // and selectable components with a list data provider take the best-matching
                    // item. Anything else is NOT_HANDLED.
                    return InstanceOfChain.<VoiceCommandHandler.HandleVoiceCommandResult>when(vaadinComponent)
                            .is(TextArea.class, textArea -> {
                                textArea.setValue(StringUtils.isBlank(textArea.getValue()) ?
                                        preparedForTextInput :
                                        textArea.getValue() + "\n" + preparedForTextInput);
                            })
                            .is(TextField.class, (TextField textField) -> textField.setValue(preparedForTextInput))
                            .is(HasItems.class, hasItems -> {
                                InstanceOfChain.when(hasItems)
                                        .is(HasValue.class, hasValue -> {
                                            InstanceOfChain.when(hasItems.getDataProvider())
                                                    .is(ListDataProvider.class, listDataProvider -> {
                                                        // Without a caption provider, items are keyed by
                                                        // metadataTools.format.
                                                        Map<String, Object> objectsByCaption = mapByCaption(listDataProvider.getItems(), null);
                                                        Object mostSuitableOption = getMostSuitableOption(inputText, objectsByCaption);
                                                        if (mostSuitableOption != null) {
                                                            hasValue.setValue(mostSuitableOption);
                                                            return null;
                                                        }
                                                        return FAILURE;
                                                    });
                                        });
                            })
                            .mapResult(r -> r != null ? r : new VoiceCommandHandler.HandleVoiceCommandResult(remainingText),
                                    () -> NOT_HANDLED);
                });
    }

    /**
     * Yes and no phrases are merged and scored together. The result is TRUE when the best phrase
     * is in the yes list, so a phrase in both lists counts as yes. It is null when nothing
     * qualifies.
     */
    protected Boolean getBooleanValue(String text) {
        Collection<String> yesOptions = standardActionNamesRepository.getYes();
        Collection<String> noOptions = standardActionNamesRepository.getNo();
        List<String> booleanOptions = new ArrayList<>(yesOptions);
        booleanOptions.addAll(noOptions);
        String mostSuitableOption = getMostSuitableOption(booleanOptions, text);
        if (mostSuitableOption != null) {
            return yesOptions.contains(mostSuitableOption);
        } else {
            return null;
        }
    }

    /**
     * A purely numeric command of up to six digits picks an option by 1-based position. With four
     * options, "2" gives the second, while "7" falls through to caption matching. The options
     * map's own keys are used when present, otherwise captions built by mapByCaption.
     */
    protected Object getMostSuitableOption(OptionsField<?, ?> component, String digitsCommand) {
        digitsCommand = VoiceControlUtils.replaceWordNumbersByDigits(digitsCommand);
        List<?> optionsList = getOptionsList(component);
        if (Pattern.compile("\\d{1,6}").matcher(digitsCommand).matches()) {
            int commandNumber = Integer.parseInt(digitsCommand);
            if (commandNumber > 0 && commandNumber <= optionsList.size()) {
                return optionsList.get(commandNumber - 1);
            }
        }
        Map<String, ?> optionsMap = component.getOptionsMap() != null ?
                component.getOptionsMap() :
                mapByCaption(optionsList, component.getOptionCaptionProvider());
        return getMostSuitableOption(digitsCommand, optionsMap);
    }

    /**
     * Sources are checked in this order: options object, options map, options list, datasource,
     * enum constants. With none set, the list is empty, so numeric and caption matching find
     * nothing.
     */
    protected List<?> getOptionsList(OptionsField<?, ?> component) {
        if (component.getOptions() != null) {
            return component.getOptions().getOptions().collect(Collectors.toList());
        } else if (component.getOptionsMap() != null) {
            return new ArrayList<>(component.getOptionsMap().values());
        } else if (component.getOptionsList() != null) {
            return component.getOptionsList();
        } else if (component.getOptionsDatasource() != null) {
            return new ArrayList<>(component.getOptionsDatasource().getItems());
        } else if (component.getOptionsEnum() != null) {
            return Arrays.asList(component.getOptionsEnum().getEnumConstants());
        }
        return Collections.emptyList();
    }

    /**
     * When two options share a caption, the later one overwrites the earlier in the map, so only
     * the last is reachable by voice.
     */
    protected Map<String, Object> mapByCaption(Collection<?> list, Function optionCaptionProvider) {
        if (optionCaptionProvider == null) {
            optionCaptionProvider = metadataTools::format;
        }
        Map<String, Object> objectsByCaption = new HashMap<>();
        //noinspection unchecked
        for (Object o : list) {
            objectsByCaption.put((String) optionCaptionProvider.apply(o), o);
        }
        return objectsByCaption;
    }

    /**
     * Maps the best-scoring caption back to the option object; null when no caption qualifies.
     */
    protected Object getMostSuitableOption(String command, Map<String, ?> formattedOptions) {
        String mostSuitableOption = getMostSuitableOption(formattedOptions.keySet(), command);
        if (mostSuitableOption == null) {
            return null;
        }
        return formattedOptions.get(mostSuitableOption);
    }

    /**
     * Scores each option against the spoken text with the phonetic scorer and keeps the highest.
     * An empty collection yields MINIMAL_SCORE. When thresholdReached() is true, null is returned;
     * otherwise the best score's text is returned.
     */
    protected String getMostSuitableOption(Collection<String> options, String candidate) {
        ScoringVoiceAction.Score bestScore = options.stream()
                .map(option -> phoneticScorer.scoreSubsequence(option, candidate))
                .max(Comparator.naturalOrder())
                .orElse(ScoringVoiceAction.Score.MINIMAL_SCORE);
        if (bestScore.thresholdReached()) {
            return null;
        }
        return bestScore.text;
    }

    /**
     * The first non-blank source wins. With the explicit command unset, the CUBA sources are tried
     * in order: caption, description, owned action's caption and description, related label, input
     * prompt, entity property caption from the value source, and lookup null-selection caption.
     * Then come the Vaadin caption and description, and in test mode the Vaadin id. The result is
     * null when all are blank.
     */
    protected String getMainComponentCommand() {
        if (componentCommand != null) {
            return componentCommand;
        }
        return VoiceControlUtils.firstNotBlank(
                () -> VoiceControlUtils.firstNotBlank(cubaComponent != null, () -> VoiceControlUtils.firstNotBlank(
                        cubaComponent instanceof com.telsaria.cuba.gui.components.Component.HasCaption,
                        () -> ((com.telsaria.cuba.gui.components.Component.HasCaption) cubaComponent).getCaption(),
                        () -> ((com.telsaria.cuba.gui.components.Component.HasCaption) cubaComponent).getDescription()
                ), () -> VoiceControlUtils.firstNotBlank(cubaComponent instanceof ActionOwner &&
                        ((ActionOwner) cubaComponent).getAction() != null, () -> ((ActionOwner) cubaComponent).getAction().getCaption(), () ->
                        ((ActionOwner) cubaComponent).getAction().getDescription()), () -> VoiceControlUtils.findComponentRelatedLabel(cubaComponent).map(Label::getRawValue).orElse(null),
                        () -> VoiceControlUtils.firstNotBlank(cubaComponent instanceof HasInputPrompt,
                                () -> ((HasInputPrompt) cubaComponent).getInputPrompt()),
                        () -> VoiceControlUtils.firstNotBlank(cubaComponent instanceof HasValueSource,
                                () -> (String) InstanceOfChain.when(((HasValueSource) cubaComponent).getValueSource())
                                        .is(EntityValueSource.class, valueSource -> {
                                            // The property caption comes from the last property in
                                            // the value source's path, via messageTools.
                                            MetaPropertyPath mpp = valueSource.getMetaPropertyPath();
                                            return messageTools.getPropertyCaption(mpp.getMetaProperty());
                                        })
                                        .result()),
                        () -> VoiceControlUtils.firstNotBlank(cubaComponent instanceof LookupField, () -> ((LookupField) cubaComponent).getNullSelectionCaption())),
                vaadinComponent::getCaption,
                vaadinComponent::getDescription,
                () -> VoiceControlUtils.firstNotBlank(ThesisAppUI.getCurrent().isTestMode(),
                        () -> vaadinComponent.getId()));
    }

    @Override
    public void setValueFromTextCommand(VoiceAction valueFromTextCommand) {
        this.valueFromTextCommand = valueFromTextCommand;
    }

    /**
     * Nothing is released on detach; the registration serves only the reference described on
     * preventGcCollectionWithLivingVaadinComponent.
     */
    @Override
    public void detach(ClientConnector.DetachEvent event) {

    }

    @Override
    public void attach(ClientConnector.AttachEvent event) {
        // Joins the registry the manager holds at attach time, so a re-attached component is
        // connected again.
        attach(VoiceControlManager.getInstance().getActionsRegistry());
    }

    @Override
    public boolean isInputCapitalizationEnabled() {
        return inputCapitalizationEnabled;
    }

    @Override
    public void setInputCapitalizationEnabled(boolean inputCapitalizationEnabled) {
        this.inputCapitalizationEnabled = inputCapitalizationEnabled;
    }

    /**
     * Read only by registerValueFromTextCommand, which runs once because of
     * standardCommandsRegistered, so later changes do not affect the registered handler.
     */
    @Override
    public void setHotkeyInputEnabled(boolean hotkeyInputEnabled) {
        this.hotkeyInputEnabled = hotkeyInputEnabled;
    }

    @Override
    public boolean isHotkeyInputEnabled() {
        return hotkeyInputEnabled;
    }
}
