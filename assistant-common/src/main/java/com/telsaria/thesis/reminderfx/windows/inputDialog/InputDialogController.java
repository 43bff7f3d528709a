/*
 * Drives a dialog with a label, a combo box of choices and OK and Cancel buttons. initialize wires
 * the buttons and the click popup, and init must then be called to fill the choices, preselect a
 * default, set how entries read and scale the pane. OK copies the combo's value into selected and
 * closes the frame. Cancel only closes it, so getSelected returns null unless OK ran.
 */
package com.telsaria.thesis.reminderfx.windows.inputDialog;

import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.print.PrintService;
import javax.swing.JFrame;

/**
 * Contoller for Input Dialog window
 */
public class InputDialogController extends BaseController implements Initializable {

    @FXML
    protected BorderPane mainPane;

    @FXML
    protected Label label;

    @FXML
    protected Button okButton;

    @FXML
    protected ComboBox select;

    @FXML
    protected Button cancelButton;

    protected Object selected = null;
    protected ObservableList items;

    public void initialize(URL location, ResourceBundle resources) {
        okButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent actionEvent) {
                okAction();
            }
        });
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent actionEvent) {
                cancelAction();
            }
        });
        // The click opens a popup list of the same items through ComponentsHelper. It needs
        // setItFrame called first with a dialog whose parent is a JFrame, or the cast and call
        // fail.
        select.setOnMouseClicked(new EventHandler<Event>() {

            public void handle(Event t) {
                ComponentsHelper.showMacPopupList(select, items, (JFrame) itFrame.getParent(), true);
            }
        });
    }

    public void init(String labelName, List<Object> values, Object def) {
        label.setText(labelName);
        items = FXCollections.observableArrayList(values);
        select.setItems(items);
        // The default is matched by equals or by equal toString text. A default given as the
        // string "Office" picks an item whose toString is "Office". The first match wins, and a
        // null or unmatched default preselects nothing.
        Object defVal = null;
        if (def != null) {
            for (Object item : items) {
                if (item.equals(def) || item.toString().equals(def.toString())) {
                    defVal = item;
                    break;
                }
            }
        }
        select.setValue(defVal);
        // PrintService values show their getName, other values their toString, and null shows as
        // empty text. fromString returns null, so typed text never maps back to an item.
        select.setConverter(new StringConverter() {

            @Override
            public String toString(Object t) {
                if (t == null)
                    return "";
                if (t instanceof PrintService)
                    return ((PrintService) t).getName();
                else return t.toString();
            }

            @Override
            public Object fromString(String string) {
                return null;
            }
        });

        // List cells follow the same display rules as the converter, so the dropdown rows and the
        // shown value read alike.
        select.setCellFactory(new Callback<ListView, ListCell>() {

            @Override
            public ListCell call(ListView p) {
                final ListCell cell = new ListCell() {
                    @Override
                    protected void updateItem(Object t, boolean empty) {
                        super.updateItem(t, empty);
                        if (t == null) setText("");
                        else if (t instanceof PrintService) setText(((PrintService) t).getName());
                        else setText(t.toString());
                    }
                };
                return cell;
            }
        });
        ScalerHelper.scalePane(mainPane);
    }

    public Object getSelected() {
        return selected;
    }

    /**
     * This is the only place selected is set, and it may be null if no item was chosen.
     */
    public void okAction() {
        selected = select.getValue();
        removeFrame();
    }

    /**
     * Leaves selected as it is.
     */
    public void cancelAction() {
        removeFrame();
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public ComboBox getSelect() {
        return select;
    }
}
