/*
 * Enlarges JavaFX layouts for screens above the standard DPI by multiplying their sizes by
 * currentDPI divided by standardDPI. init must run first: until then the multiplier is 0,
 * isNotScaling returns true, and every scale method does nothing. scalePane walks a node tree
 * recursively. It scales explicit sizes, padding and spacing, and hands grids to scaleGrid and
 * controls to scaleControl, which in turn passes tables to scaleTable. Buttons and image views are
 * enlarged through scale transforms instead of their sizes. Each call multiplies the current
 * values again, so scaling the same node twice compounds.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.OSValidator;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

public class ScalerHelper {

  /**
   * The baseline DPI is 72 on macOS and 96 elsewhere.
   */
  private static double standartDPI = OSValidator.isMac() ? 72d : 96d;
  private static double currentDPI;
  private static double multiplier;

  public static void init(double _currentDPI){
    // A DPI below the baseline is raised to it, so the multiplier is never below 1. For example,
    // 144 DPI on Windows gives 144 / 96 = 1.5. On macOS the multiplier is always 1.
    currentDPI = _currentDPI > standartDPI ? _currentDPI : standartDPI;
    multiplier = OSValidator.isMac() ? 1d : currentDPI / standartDPI;
  }


  public static double getStandartDPI(){
    return standartDPI;
  }

  public static double getCurrentDPI(){
    return currentDPI;
  }

  public static double getMultiplier(){
    return multiplier;
  }

  /**
   * With a multiplier of 1.5, scale(20) returns 30.
   */
  public static double scale(double size){
    return size * multiplier;
  }

  public static void scaleGrid(GridPane gridLayout){

    if (isNotScaling()) return;

    for (Object constraint : gridLayout.getRowConstraints()) {
      RowConstraints rowConstraints = (RowConstraints) constraint;
      // Only positive values are scaled. Zero and JavaFX's negative sentinels, such as
      // USE_COMPUTED_SIZE (-1) and USE_PREF_SIZE (negative infinity), are left as they are. The
      // same check appears in every method below.
      if (rowConstraints.getMaxHeight() > 0){
        rowConstraints.setMaxHeight(scale(rowConstraints.getMaxHeight()));
      }
      if (rowConstraints.getMinHeight() > 0){
        rowConstraints.setMinHeight(scale(rowConstraints.getMinHeight()));
      }
      if (rowConstraints.getPrefHeight() > 0){
        rowConstraints.setPrefHeight(scale(rowConstraints.getPrefHeight()));
      }
    }

    for (Object constraint : gridLayout.getColumnConstraints()) {
      ColumnConstraints columnConstraints = (ColumnConstraints) constraint;
      if (columnConstraints.getMinWidth() > 0){
        columnConstraints.setMinWidth(scale(columnConstraints.getMinWidth()));
      }
      if (columnConstraints.getMaxWidth() > 0){
        columnConstraints.setMaxWidth(scale(columnConstraints.getMaxWidth()));
      }
      if (columnConstraints.getPrefWidth() > 0){
        columnConstraints.setPrefWidth(scale(columnConstraints.getPrefWidth()));
      }
    }

  }

  public static void scaleButton(Button button){
    if (isNotScaling()) return;

    // A scale transform enlarges the button around its centre but does not change its layout
    // bounds, so the space it occupies in the layout stays the same.
    button.setScaleX(multiplier);
    button.setScaleY(multiplier);
  }

  public static void scaleControl(Control control){
    if (isNotScaling()) return;

    if (control.getMinWidth() > 0){
      control.setMinWidth(scale(control.getMinWidth()));
    }
    if (control.getMaxWidth() > 0){
      control.setMaxWidth(scale(control.getMaxWidth()));
    }
    if (control.getPrefWidth() > 0){
      control.setPrefWidth(scale(control.getPrefWidth()));
    }
    if (control.getMaxHeight() > 0){
      control.setMaxHeight(scale(control.getMaxHeight()));
    }
    if (control.getMinHeight() > 0){
      control.setMinHeight(scale(control.getMinHeight()));
    }
    if (control.getPrefHeight() > 0){
      control.setPrefHeight(scale(control.getPrefHeight()));
    }

    // For tables, the column widths are scaled as well as the table itself.
    if (control instanceof TableView){
      scaleTable((TableView) control);
    }
  }

  public static void scaleLabeled(Labeled labeled){
    if (isNotScaling()) return;

    if (labeled.getMinWidth() > 0){
      labeled.setMinWidth(scale(labeled.getMinWidth()));
    }
    if (labeled.getMaxWidth() > 0){
      labeled.setMaxWidth(scale(labeled.getMaxWidth()));
    }
    if (labeled.getPrefWidth() > 0){
      labeled.setPrefWidth(scale(labeled.getPrefWidth()));
    }
    if (labeled.getMaxHeight() > 0){
      labeled.setMaxHeight(scale(labeled.getMaxHeight()));
    }
    if (labeled.getMinHeight() > 0){
      labeled.setMinHeight(scale(labeled.getMinHeight()));
    }
    if (labeled.getPrefHeight() > 0){
      labeled.setPrefHeight(scale(labeled.getPrefHeight()));
    }
  }

  public static void scaleTable(TableView table){
    if (isNotScaling()) return;

    for (Object column : table.getColumns()) {
      TableColumn tableColumn = (TableColumn) column;
      if (tableColumn.getMinWidth() > 0){
        tableColumn.setMinWidth(scale(tableColumn.getMinWidth()));
      }
      if (tableColumn.getMaxWidth() > 0){
        tableColumn.setMaxWidth(scale(tableColumn.getMaxWidth()));
      }
      if (tableColumn.getPrefWidth() > 0){
        tableColumn.setPrefWidth(scale(tableColumn.getPrefWidth()));
      }
    }
  }

  public static void scalePane(Pane pane){
    if (isNotScaling()) return;

    if (pane.getMinWidth() > 0){
      pane.setMinWidth(scale(pane.getMinWidth()));
    }
    if (pane.getMaxWidth() > 0){
      pane.setMaxWidth(scale(pane.getMaxWidth()));
    }
    if (pane.getPrefWidth() > 0){
      pane.setPrefWidth(scale(pane.getPrefWidth()));
    }
    if (pane.getMaxHeight() > 0){
      pane.setMaxHeight(scale(pane.getMaxHeight()));
    }
    if (pane.getMinHeight() > 0){
      pane.setMinHeight(scale(pane.getMinHeight()));
    }
    if (pane.getPrefHeight() > 0){
      pane.setPrefHeight(scale(pane.getPrefHeight()));
    }

    if (pane instanceof GridPane){
      scaleGrid((GridPane) pane);
    }

    // Negative padding sides are treated as 0 before scaling. For example, a padding of 10 becomes
    // 15 at a multiplier of 1.5.
    pane.setPadding(new Insets(
        scale(pane.getPadding().getTop() > 0 ? pane.getPadding().getTop() : 0),
        scale(pane.getPadding().getRight() > 0 ? pane.getPadding().getRight() : 0),
        scale(pane.getPadding().getBottom() > 0 ? pane.getPadding().getBottom() : 0),
        scale(pane.getPadding().getLeft() > 0 ? pane.getPadding().getLeft() : 0))
    );
    // Spacing is scaled only for a VBox or HBox; other pane types have no spacing property here.
    if (pane instanceof VBox && ((VBox) pane).getSpacing() > 0) {
      ((VBox) pane).setSpacing(scale(((VBox) pane).getSpacing()));
    } else if (pane instanceof HBox && ((HBox) pane).getSpacing() > 0) {
      ((HBox) pane).setSpacing(scale(((HBox) pane).getSpacing()));
    }
    // Child panes are scaled recursively. Child controls other than ScrollPane are resized, while
    // a ScrollPane child is neither resized nor descended into.
    for (Object node : pane.getChildren()) {
      if (node instanceof Pane) {
        scalePane((Pane) node);
      } else if (node instanceof Control) {
        if (!(node instanceof ScrollPane)) {
          scaleControl((Control) node);
        }
      } else if (node instanceof Labeled) {
        scaleLabeled((Labeled) node);
      }
    }
  }

  public static void scaleImageView(ImageView imageView){
    if (isNotScaling()) return;

    imageView.setScaleX(multiplier);
    imageView.setScaleY(multiplier);
  }

  private static boolean isNotScaling(){
    // True when the multiplier is at most 1, allowing a tiny tolerance. This covers standard DPI,
    // macOS, and the state before init.
    return (multiplier-1) <= 1e-11d;
  }

}
