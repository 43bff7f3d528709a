/*
 * Scales JavaFX layout sizes for high-DPI screens by one shared factor. init sets that factor to
 * the screen's DPI divided by a standard DPI (72 on Mac, 96 elsewhere), and fixes it at 1 on Mac.
 * Until init runs, nothing is scaled. Each scale method returns at once when the factor is not
 * above 1, and otherwise multiplies only sizes already set to a positive value. scalePane walks a
 * pane tree, scaling nested panes, grid constraints, padding, spacing and controls. Sizes are
 * changed in place, so scaling the same node twice compounds.
 */
package com.telsaria.thesis.reminder.ui.utils;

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
     * Set once when the class loads, from the OS check.
     */
    private static double standartDPI;
    private static double currentDPI;
    /**
     * Zero until init runs, which isNotScaling treats as no scaling.
     */
    private static double multiplier;

    static {
        standartDPI = OSValidator.isMac() ? 72.0 : 96.0;
    }

    public static void init(double currentDPI) {
        // A DPI below the standard is raised to it, so the factor never drops below 1. Example:
        // 144 DPI on Windows gives 1.5, and 72 DPI is raised to 96, giving 1.0.
        ScalerHelper.currentDPI = currentDPI > standartDPI ? currentDPI : standartDPI;
        ScalerHelper.multiplier = OSValidator.isMac() ? 1 : ScalerHelper.currentDPI / ScalerHelper.standartDPI;
    }

    public static double getStandartDPI() {
        return standartDPI;
    }

    public static double getCurrentDPI() {
        return currentDPI;
    }

    public static  double getMultiplier() {
        return multiplier;
    }

    public static  double scale(double size) {
        // A plain multiply with no rounding: with a factor of 1.25, 20 becomes 25.
        return size * multiplier;
    }

    public static void scaleGrid(GridPane gridLayout) {
        if(isNotScaling()) {
            return;
        }

        // Constraints left at their default, at the computed-size value -1, or at any other
        // non-positive value are skipped, so only sizes set explicitly grow.
        for (Object constraint: gridLayout.getRowConstraints() ) {
            RowConstraints rowConstraints = (RowConstraints) constraint;
            if (rowConstraints.getMaxHeight() > 0) {
                rowConstraints.setMaxHeight(scale(rowConstraints.getMaxHeight()));
            }
            if (rowConstraints.getMinHeight() > 0) {
                rowConstraints.setMinHeight(scale(rowConstraints.getMinHeight()));
            }
            if (rowConstraints.getPrefHeight() > 0) {
                rowConstraints.setPrefHeight(scale(rowConstraints.getPrefHeight()));
            }
        }

        for (Object constraint: gridLayout.getColumnConstraints() ) {
            ColumnConstraints columnConstraints = (ColumnConstraints) constraint;
            if (columnConstraints.getMinWidth() > 0) {
                columnConstraints.setMinWidth(scale(columnConstraints.getMinWidth()));
            }
            if (columnConstraints.getMaxWidth() > 0) {
                columnConstraints.setMaxWidth(scale(columnConstraints.getMaxWidth()));
            }
            if (columnConstraints.getPrefWidth() > 0) {
                columnConstraints.setPrefWidth(scale(columnConstraints.getPrefWidth()));
            }

        }
    }

    public static  void scaleButton(Button button) {
        if (isNotScaling()) {
            return ;
        }
        // Buttons are scaled by transform rather than by size, so their layout bounds stay the
        // same while they draw larger about their centre.
        button.setScaleX(multiplier);
        button.setScaleY(multiplier);
    }

    public static  void scaleControl(Control control) {
        if (isNotScaling()) {
            return ;
        }
        // Same positive-only rule as for grid constraints, so a USE_PREF_SIZE or USE_COMPUTED_SIZE
        // setting is kept.
        if (control.getMinWidth()> 0) {
            control.setMinWidth(scale(control.getMinWidth()));
        }
        if (control.getMaxWidth() > 0) {
            control.setMaxWidth(scale(control.getMaxWidth()));
        }
        if (control.getPrefWidth() > 0) {
            control.setPrefWidth(scale(control.getPrefWidth()));
        }

        if (control.getMaxHeight() > 0) {
            control.setMaxHeight(scale(control.getMaxHeight()));
        }
        if (control.getMinHeight()> 0) {
            control.setMinHeight(scale(control.getMinHeight()));
        }
        if (control.getPrefHeight() > 0) {
            control.setPrefHeight(scale(control.getPrefHeight()));
        }
        // A TableView also has its column widths scaled.
        if (control instanceof TableView) {
            scaleTable((TableView) control);
        }
    }

    public static  void scaleLabeled(Labeled labeled) {
        if (isNotScaling()) {
            return ;
        }
        if (labeled.getMinWidth() > 0) {
            labeled.setMinWidth(scale(labeled.getMinWidth()));
        }
        if (labeled.getMaxWidth() > 0) {
            labeled.setMaxWidth(scale(labeled.getMaxWidth()));
        }
        if (labeled.getPrefWidth() > 0) {
            labeled.setPrefWidth(scale(labeled.getPrefWidth()));
        }

        if (labeled.getMaxHeight() > 0) {
            labeled.setMaxHeight(scale(labeled.getMaxHeight()));
        }
        if (labeled.getMinHeight() > 0) {
            labeled.setMinHeight(scale(labeled.getMinHeight()));
        }
        if (labeled.getPrefHeight() > 0) {
            labeled.setPrefHeight(scale(labeled.getPrefHeight()));
        }
    }

    public static  void scaleTable(TableView table) {
        if (isNotScaling()) {
            return ;
        }
        // Only top-level columns are visited, and nested child columns are left alone.
        for (Object column : table.getColumns()) {
            TableColumn tableColumn = (TableColumn) column;
            if (tableColumn.getMinWidth() > 0) {
                tableColumn.setMinWidth(scale(tableColumn.getMinWidth()));
            }
            if (tableColumn.getMaxWidth() > 0) {
                tableColumn.setMaxWidth(scale(tableColumn.getMaxWidth()));
            }
            if (tableColumn.getPrefWidth() > 0) {
                tableColumn.setPrefWidth(scale(tableColumn.getPrefWidth()));
            }
        }
    }

    public static  void scalePane(Pane pane) {
        if (isNotScaling()) {
            return ;
        }

        if (pane.getMinWidth() > 0) {
            pane.setMinWidth(scale(pane.getMinWidth()));
        }
        if (pane.getMaxWidth() > 0) {
            pane.setMaxWidth(scale(pane.getMaxWidth()));
        }
        if (pane.getPrefWidth() > 0) {
            pane.setPrefWidth(scale(pane.getPrefWidth()));
        }
        if (pane.getMaxHeight() > 0) {
            pane.setMaxHeight(scale(pane.getMaxHeight()));
        }
        if (pane.getMinHeight() > 0) {
            pane.setMinHeight(scale(pane.getMinHeight()));
        }
        if (pane.getPrefHeight() > 0) {
            pane.setPrefHeight(scale(pane.getPrefHeight()));
        }
        // A GridPane also has its row and column constraints scaled, on top of the pane's own
        // sizes.
        if (pane instanceof GridPane) {
            scaleGrid((GridPane) pane);
        }

        // Negative padding sides are replaced by 0 before scaling. Example: padding 10,0,5,0 at a
        // factor of 1.5 becomes 15,0,7.5,0.
        pane.setPadding(new Insets(
                scale(pane.getPadding().getTop() > 0 ? pane.getPadding().getTop() : 0),
                scale(pane.getPadding().getRight() > 0 ? pane.getPadding().getRight() : 0),
                scale(pane.getPadding().getBottom() > 0 ? pane.getPadding().getBottom() : 0),
                scale(pane.getPadding().getLeft() > 0 ? pane.getPadding().getLeft() : 0)
        ));

        // Only a VBox or HBox with positive spacing is changed, and other pane types keep their
        // gaps.
        if (pane instanceof VBox && ((VBox) pane).getSpacing() > 0) {
            ((VBox) pane).setSpacing(scale(((VBox) pane).getSpacing()));
        } else if (pane instanceof HBox && ((HBox) pane).getSpacing() > 0) {
            ((HBox) pane).setSpacing(scale(((HBox) pane).getSpacing()));
        }

        // Recurses into child panes. A ScrollPane is skipped, and its content is not reached
        // either.
        for (Object node : pane.getChildren()) {
            if (node instanceof Pane) {
                scalePane((Pane) node);
            } else if (node instanceof Control) {
                if (node instanceof ScrollPane) continue;
                scaleControl((Control) node);
            } else if (node instanceof Labeled) {
                scaleLabeled((Labeled) node);
            }
        }
    }

    public static  void scaleImageView(ImageView imageView) {
        if (isNotScaling()) {
            return ;
        }else{
            // Like buttons, image views grow by transform and keep their layout bounds.
            imageView.setScaleX(multiplier);
            imageView.setScaleY(multiplier);
        }
    }

    private static boolean isNotScaling() {
        // True when the factor is at most 1 within a small tolerance, including before init while
        // it is still 0.
        return multiplier - 1.0 <= 0.00000000001;
    }
}
