/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui;

import com.google.common.reflect.TypeToken;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.ComponentPalette;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.ListEditor;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.ResizableTextArea;
import com.telsaria.cuba.gui.components.RichTextArea;
import com.telsaria.cuba.gui.components.RowsCount;
import com.telsaria.cuba.gui.components.SearchField;
import com.telsaria.cuba.gui.components.SearchPickerField;
import com.telsaria.cuba.gui.components.SourceCodeEditor;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.mainwindow.AppMenu;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.gui.components.mainwindow.FoldersPane;
import com.telsaria.cuba.gui.components.mainwindow.FtsField;
import com.telsaria.cuba.gui.components.mainwindow.LogoutButton;
import com.telsaria.cuba.gui.components.mainwindow.UserIndicator;
import com.telsaria.cuba.web.gui.components.WebButton;
import com.telsaria.cuba.web.gui.components.WebButtonsPanel;
import com.telsaria.cuba.web.gui.components.WebDateField;
import com.telsaria.cuba.web.gui.components.WebEmbedded;
import com.telsaria.cuba.web.gui.components.WebFileUploadField;
import com.telsaria.cuba.web.gui.components.WebGroupTable;
import com.telsaria.cuba.web.gui.components.WebHBoxLayout;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.cuba.web.gui.components.WebListEditor;
import com.telsaria.cuba.web.gui.components.WebLookupField;
import com.telsaria.cuba.web.gui.components.WebLookupPickerField;
import com.telsaria.cuba.web.gui.components.WebPasswordField;
import com.telsaria.cuba.web.gui.components.WebPickerField;
import com.telsaria.cuba.web.gui.components.WebPopupButton;
import com.telsaria.cuba.web.gui.components.WebResizableTextArea;
import com.telsaria.cuba.web.gui.components.WebRichTextArea;
import com.telsaria.cuba.web.gui.components.WebRowsCount;
import com.telsaria.cuba.web.gui.components.WebSearchField;
import com.telsaria.cuba.web.gui.components.WebSearchPickerField;
import com.telsaria.cuba.web.gui.components.WebSourceCodeEditor;
import com.telsaria.cuba.web.gui.components.WebSplitPanel;
import com.telsaria.cuba.web.gui.components.WebTabSheet;
import com.telsaria.cuba.web.gui.components.WebTable;
import com.telsaria.cuba.web.gui.components.WebTextField;
import com.telsaria.cuba.web.gui.components.WebTimer;
import com.telsaria.cuba.web.gui.components.WebTokenList;
import com.telsaria.cuba.web.gui.components.WebTreeTable;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.cuba.web.gui.components.mainwindow.WebAppMenu;
import com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea;
import com.telsaria.cuba.web.gui.components.mainwindow.WebFoldersPane;
import com.telsaria.cuba.web.gui.components.mainwindow.WebFtsField;
import com.telsaria.cuba.web.gui.components.mainwindow.WebLogoutButton;
import com.telsaria.cuba.web.gui.components.mainwindow.WebUserIndicator;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * Makes the Vaadin implementation of a component by its XML name or interface: the framework's {@code Web*} class,
 * or the class an application palette registered under the name. A new component gets its beans injected and is
 * then initialized.
 */
public class WebUiComponents implements UiComponents {

    protected final Map<String, Class<? extends Component>> classes = new HashMap<>();

    public WebUiComponents() {
        classes.put(BoxLayout.VBOX, WebVBoxLayout.class);
        classes.put(BoxLayout.HBOX, WebHBoxLayout.class);
        classes.put(Label.NAME, WebLabel.class);
        classes.put(Button.NAME, WebButton.class);
        classes.put(ButtonsPanel.NAME, WebButtonsPanel.class);
        classes.put(TextField.NAME, WebTextField.class);
        classes.put(PasswordField.NAME, WebPasswordField.class);
        classes.put(RichTextArea.NAME, WebRichTextArea.class);
        classes.put(TextArea.NAME, WebResizableTextArea.class);
        classes.put(ResizableTextArea.NAME, WebResizableTextArea.class);
        classes.put(Table.NAME, WebTable.class);
        classes.put(GroupTable.NAME, WebGroupTable.class);
        classes.put(TreeTable.NAME, WebTreeTable.class);
        classes.put(DateField.NAME, WebDateField.class);
        classes.put(PickerField.NAME, WebPickerField.class);
        classes.put(LookupField.NAME, WebLookupField.class);
        classes.put(LookupPickerField.NAME, WebLookupPickerField.class);
        classes.put(SearchField.NAME, WebSearchField.class);
        classes.put(SearchPickerField.NAME, WebSearchPickerField.class);
        classes.put(TabSheet.NAME, WebTabSheet.class);
        classes.put(PopupButton.NAME, WebPopupButton.class);
        classes.put(RowsCount.NAME, WebRowsCount.class);
        classes.put(SplitPanel.NAME, WebSplitPanel.class);
        classes.put(FileUploadField.NAME, WebFileUploadField.class);
        classes.put(TokenList.NAME, WebTokenList.class);
        classes.put(Embedded.NAME, WebEmbedded.class);
        classes.put(Timer.NAME, WebTimer.class);
        classes.put(ListEditor.NAME, WebListEditor.class);
        classes.put(SourceCodeEditor.NAME, WebSourceCodeEditor.class);
        classes.put(AppWorkArea.NAME, WebAppWorkArea.class);
        classes.put(AppMenu.NAME, WebAppMenu.class);
        classes.put(FoldersPane.NAME, WebFoldersPane.class);
        classes.put(FtsField.NAME, WebFtsField.class);
        classes.put(LogoutButton.NAME, WebLogoutButton.class);
        classes.put(UserIndicator.NAME, WebUserIndicator.class);
        classes.put(com.telsaria.cuba.gui.components.CheckBox.NAME, com.telsaria.cuba.web.gui.components.WebCheckBox.class);
        classes.put(com.telsaria.cuba.gui.components.FlowBoxLayout.NAME, com.telsaria.cuba.web.gui.components.WebFlowBoxLayout.class);
        classes.put(com.telsaria.cuba.gui.components.ScrollBoxLayout.NAME, com.telsaria.cuba.web.gui.components.WebScrollBoxLayout.class);
        classes.put(com.telsaria.cuba.gui.components.mainwindow.NewWindowButton.NAME, com.telsaria.cuba.web.gui.components.mainwindow.WebNewWindowButton.class);
        classes.put(com.telsaria.cuba.gui.components.GroupBoxLayout.NAME, com.telsaria.cuba.web.gui.components.WebGroupBox.class);
        classes.put(com.telsaria.cuba.gui.components.GridLayout.NAME, com.telsaria.cuba.web.gui.components.WebGridLayout.class);
        classes.put(com.telsaria.cuba.gui.components.HtmlBoxLayout.NAME, com.telsaria.cuba.web.gui.components.WebHtmlBoxLayout.class);
        classes.put(com.telsaria.cuba.gui.components.LinkButton.NAME, com.telsaria.cuba.web.gui.components.WebLinkButton.class);
        classes.put(com.telsaria.cuba.gui.components.FieldGroup.NAME, com.telsaria.cuba.web.gui.components.WebFieldGroup.class);
        classes.put(com.telsaria.cuba.gui.components.OptionsGroup.NAME, com.telsaria.cuba.web.gui.components.WebOptionsGroup.class);
        classes.put(com.telsaria.cuba.gui.components.TimeField.NAME, com.telsaria.cuba.web.gui.components.WebTimeField.class);
        classes.put(com.telsaria.cuba.gui.components.CssLayout.NAME, com.telsaria.cuba.web.gui.components.WebCssLayout.class);
        classes.put(com.telsaria.cuba.gui.components.FileMultiUploadField.NAME, com.telsaria.cuba.web.gui.components.WebFileMultiUploadField.class);
        classes.put(com.telsaria.cuba.gui.components.Tree.NAME, com.telsaria.cuba.web.gui.components.WebTree.class);
        classes.put(com.telsaria.cuba.gui.components.ProgressBar.NAME, com.telsaria.cuba.web.gui.components.WebProgressBar.class);
        classes.put(com.telsaria.cuba.gui.components.Image.NAME, com.telsaria.cuba.web.gui.components.WebImage.class);
    }

    /** Registers (or replaces) the implementation of a component name. */
    public void register(String name, Class<? extends Component> componentClass) {
        classes.put(name, componentClass);
    }

    /** Registers the components of an application palette. */
    public void register(ComponentPalette palette) {
        classes.putAll(palette.getComponents());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Component> T create(String name) {
        Class<? extends Component> componentClass = classes.get(name);
        if (componentClass == null) {
            throw new IllegalArgumentException("No component is registered for " + name);
        }
        try {
            T component = (T) componentClass.getDeclaredConstructor().newInstance();
            ApplicationContext applicationContext = AppContext.getApplicationContext();
            if (applicationContext != null) {
                applicationContext.getAutowireCapableBeanFactory().autowireBean(component);
                // a component that overrides setBeanLocator without @Inject gets the bean locator too
                if (component instanceof com.telsaria.cuba.web.gui.components.WebAbstractComponent) {
                    ((com.telsaria.cuba.web.gui.components.WebAbstractComponent<?>) component).setBeanLocator(
                            applicationContext.getBean(com.telsaria.cuba.core.global.BeanLocator.NAME,
                                    com.telsaria.cuba.core.global.BeanLocator.class));
                }
            }
            if (component instanceof InitializingBean) {
                ((InitializingBean) component).afterPropertiesSet();
            }
            return component;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create component " + name, e);
        }
    }

    @Override
    public <T extends Component> T create(Class<T> type) {
        for (Map.Entry<String, Class<? extends Component>> entry : classes.entrySet()) {
            if (entry.getValue() == type) {
                return create(entry.getKey());
            }
        }
        try {
            return create((String) type.getField("NAME").get(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No component is registered for " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Component> T create(TypeToken<T> type) {
        return create((Class<T>) type.getRawType());
    }

    /** Registers (or replaces) the implementations of component names: the application's components of the screens' XML. */
    public void setComponents(Map<String, Class<? extends Component>> components) {
        classes.putAll(components);
    }
}
