/*
 * Builds the JavaFX text blocks for reminder cards and notifications, plus a hyperlink status row,
 * and estimates how tall a list of notifications will be. Each text block goes through
 * truncateText, which caps it at a row count and ends it with a localized ellipsis. The comment
 * and state share a row budget, so any rows the comment does not use go to the state.
 * getHeigthQuickNotifTable repeats the layout of createVBoxInfoForNotification on reusable Text
 * nodes and adds up the heights without building the box.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.data.Card;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

import javax.swing.JFrame;

import org.apache.commons.lang.StringUtils;

public class ElementCreator {

    /**
     * Computed once when the class loads through ScalerHelper, so a scale change afterwards does
     * not affect these sizes.
     */
    private static double fontSize10 = ScalerHelper.scale(10);
    private static double fontSize14 = ScalerHelper.scale(14);


    /**
     * The header is bold and limited to 2 rows, the comment to 4 rows, and the state gets the
     * 5-row budget minus the comment's rows; for example, a 3-row comment leaves the state 2 rows.
     * A null header or state becomes an empty Text.
     */
    public static VBox createVBoxInfo(String header, String comment, String state, double wrappingWidth, boolean isNew) {
        AnchorPane anchorPane = new AnchorPane();
        VBox vBox = new VBox();
        vBox.setPadding(new Insets(fontSize10, 0, fontSize10, 0));
        if (isNew) {
            ImageView newNotificationImage = new ImageView(new Image(ElementCreator.class.getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/new_message.png")));
            ScalerHelper.scaleImageView(newNotificationImage);
            newNotificationImage.setCache(true);
            anchorPane.getChildren().add(newNotificationImage);
            newNotificationImage.setLayoutY(ScalerHelper.scale(4));
            // Both the badge and the header sit at x 0 in the anchor pane, and the six leading
            // spaces push the header text past the badge.
            header = header == null ? null : "      " + header;
        }

        Text infoHeader = new Text(header == null ? "" : header);
        infoHeader.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoHeader.setFont(Font.font("System", FontWeight.BOLD, fontSize14));
        infoHeader.setSmooth(false);
        infoHeader.setFontSmoothingType(FontSmoothingType.LCD);
        anchorPane.getChildren().add(infoHeader);
        // Wraps at wrappingWidth minus a scaled 15 right margin, as the comment and state do.
        truncateText(infoHeader, header, wrappingWidth, 2, (int) ScalerHelper.scale(15));
        infoHeader.setLayoutX(0);
        infoHeader.setLayoutY(ScalerHelper.scale(15));
        vBox.getChildren().add(anchorPane);

        int countUnusedRows = 5;
        if (StringUtils.isNotEmpty(comment)) {
            Text infoComment = new Text(comment);
            infoComment.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
            infoComment.setBoundsType(TextBoundsType.LOGICAL);
            infoComment.setFont(Font.font("System", fontSize14));
            infoComment.setSmooth(false);
            infoComment.setFontSmoothingType(FontSmoothingType.LCD);
            // truncateText returns at most 4 here, so the state always keeps at least 1 row.
            countUnusedRows -= truncateText(infoComment, comment, wrappingWidth, 4, (int) ScalerHelper.scale(15));
            vBox.getChildren().add(infoComment);
        }

        Text infoState = new Text(state == null ? "" : state);
        infoState.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoState.setBoundsType(TextBoundsType.LOGICAL);
        infoState.setFont(Font.font("System", fontSize14));
        infoState.setSmooth(false);
        infoState.setFontSmoothingType(FontSmoothingType.LCD);
        truncateText(infoState, state, wrappingWidth, countUnusedRows, (int) ScalerHelper.scale(15));

        // The preferred width is an unscaled 15 less than the wrapping width.
        vBox.setPrefWidth(wrappingWidth - 15);
        vBox.getChildren().add(infoState);

        return vBox;
    }

    /**
     * An empty or null comingDate produces an empty VBox that keeps only its padding and spacing.
     */
    public static VBox createVBoxDateCreator(String finishDate, String comingDate) {
        VBox vBox = new VBox();
        vBox.setSpacing(ScalerHelper.scale(5));
        vBox.setPadding(new Insets(fontSize10, 0, fontSize10, 0));

        if (StringUtils.isNotEmpty(comingDate)) {
            HBox hBoxUser = new HBox();
            hBoxUser.setSpacing(ScalerHelper.scale(5));
            ImageView dateImage = new ImageView(new Image(ElementCreator.class.getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/date.png")));
            ScalerHelper.scaleImageView(dateImage);
            dateImage.setCache(true);
            hBoxUser.getChildren().add(dateImage);

            Text commingDateText = new Text(comingDate);
            commingDateText.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
            commingDateText.setFont(Font.font("System", fontSize14));
            commingDateText.setSmooth(false);
            commingDateText.setFontSmoothingType(FontSmoothingType.LCD);
            hBoxUser.getChildren().add(commingDateText);

            vBox.getChildren().add(hBoxUser);
        }
        return vBox;
    }

    /**
     * Same scheme as createVBoxInfo at the 10 size and with no right margin: the date wraps at
     * full width, the header gets 2 rows, the comment 3, and the state the 4-row budget minus the
     * comment's rows.
     */
    public static VBox createVBoxInfoForNotification(String header, String comment, String state, String date, double wrappingWidth) {
        VBox vBox = new VBox();
        Text infoDate = new Text(date == null ? "" : date);
        infoDate.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoDate.setFont(Font.font("System", FontWeight.BOLD, fontSize10));
        infoDate.setSmooth(false);
        infoDate.setFontSmoothingType(FontSmoothingType.LCD);
        infoDate.setWrappingWidth(wrappingWidth);

        Text infoHeader = new Text(header == null ? "" : header);
        infoHeader.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoHeader.setFont(Font.font("System", FontWeight.BOLD, fontSize10));
        infoHeader.setSmooth(false);
        infoHeader.setFontSmoothingType(FontSmoothingType.LCD);
        truncateText(infoHeader, header, wrappingWidth, 2,0);

        vBox.getChildren().add(infoDate);
        vBox.getChildren().add(infoHeader);

        int countUnusedRows = 4;
        if (StringUtils.isNotEmpty(comment)) {
            Text infoComment = new Text(comment == null ? "" : comment);
            infoComment.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
            infoComment.setFont(Font.font("System", fontSize10));
            infoComment.setSmooth(false);
            infoComment.setFontSmoothingType(FontSmoothingType.LCD);
            countUnusedRows -= truncateText(infoComment, comment, wrappingWidth, 3,0);
            vBox.getChildren().add(infoComment);
        }

        Text infoState = new Text(state == null ? "" : state);
        infoState.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoState.setFont(Font.font("System", fontSize10));
        infoState.setSmooth(false);
        infoState.setFontSmoothingType(FontSmoothingType.LCD);
        truncateText(infoState, state, wrappingWidth, countUnusedRows,0);

        // Wider than the wrapping width by the scaled 10, with a scaled 5 of padding on each side.
        vBox.setPrefWidth(wrappingWidth + fontSize10);
        vBox.getChildren().add(infoState);
        vBox.setFocusTraversable(false);
        vBox.setPadding(new Insets(0, ScalerHelper.scale(5), 0, ScalerHelper.scale(5)));
        return vBox;
    }

    public static HBox createHiperlink(String link, boolean isServerAvailable, final String tooltipText) {
        HBox hbox = new HBox();
        Hyperlink hyperlink = null;
        if (StringUtils.isNotEmpty(link)) {
            hyperlink = new Hyperlink();
            // Shows only what follows the first "@"; for example, "a@b" shows "b". Without an "@",
            // indexOf gives -1 and the whole string is kept. A click opens the shown text, not the
            // full link.
            hyperlink.setText(link.substring(link.indexOf("@") + 1));
            hyperlink.setTextFill(isServerAvailable ? Color.MEDIUMSEAGREEN : Color.GREY);
            hyperlink.setStyle("-fx-text-fill:" + (isServerAvailable ? "mediumseagreen" : "grey") + "; -fx-font-family: System; -fx-font-size: " + (int) ScalerHelper.scale(12) + "px;");
            hyperlink.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    String uri = ((Hyperlink) actionEvent.getSource()).getText();
                    WriterController.getInstance().openUrl(uri, false);
                }
            });
        }
        if (hyperlink != null) {
            hbox.getChildren().add(hyperlink);
        }

        // When the server is available, a green label with the current time formatted by
        // FormatterHelper follows the link; otherwise the link alone is shown in grey.
        if (isServerAvailable) {
            Label label = new Label(" " + FormatterHelper.formatDate(Calendar.getInstance().getTime()));
            label.setTextFill(Color.MEDIUMSEAGREEN);
            label.setStyle("-fx-text-fill:mediumseagreen; -fx-font-family: System; -fx-font-size: " + (int) ScalerHelper.scale(12) + "px;");
            label.setAlignment(Pos.BOTTOM_LEFT);
            hbox.getChildren().add(label);
        }

        hbox.setAlignment(Pos.CENTER_LEFT);

        return hbox;
    }

    // Shortens the text to at most countRows lines ending with an ellipsis; returns the number of rows used
    protected static int truncateText(Text infoBody, String body, double wrappingWidth, int countRows, int marginRight) {
        // Turning wrapping off makes the layout bounds one line high and as wide as the full text,
        // which gives the single-row height and the unwrapped width.
        infoBody.setWrappingWidth(0);
        double width = infoBody.getLayoutBounds().getWidth();
        // Estimated number of lines the text would fill at the wrap width.
        double lineCount = width / (wrappingWidth - marginRight);
        double rowHeight = infoBody.getLayoutBounds().getHeight();

        infoBody.setWrappingWidth(wrappingWidth - marginRight);
        // The wrapped height divided by the single-row height is the row count; the text is cut
        // only when that count exceeds countRows.
        if (infoBody.getLayoutBounds().getHeight() / rowHeight > countRows) {
            // The first cut keeps the share of characters that fits countRows lines; for example,
            // 300 characters over 6 lines with countRows 4 keeps round(300 / 6 * 4) = 200.
            infoBody.setText(body.substring(0, (int) Math.round(body.length() / lineCount * (lineCount > countRows ? countRows : lineCount))));
            while (infoBody.getLayoutBounds().getHeight() / rowHeight > countRows) {
                // Then the text drops one character at a time until it fits within countRows.
                infoBody.setText(body.substring(0, infoBody.getText().length() - 1));
            }
            // Replaces the last three kept characters with the "threeDots" message, using the
            // locale from WriterController's config.
            infoBody.setText(body.substring(0, infoBody.getText().length() - 3) + ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                    new Locale(WriterController.getInstance().getReminderConfig().getLocale()), new UTF8Control()).getString("threeDots"));
            return countRows;
        }
        // When nothing is cut, returns the rows used, truncated to an int; for example, a height
        // of 45 with a row height of 15 gives 3.
        return (int) (infoBody.getLayoutBounds().getHeight() / rowHeight);
    }

    /**
     * Sums the wrapped heights of date, header, comment and state for each card, using the same
     * limits as createVBoxInfoForNotification.
     */
    public static double getHeigthQuickNotifTable(List<Card> cards, int wrappingWidth) {
        double result = 0;
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // The height of the default screen's display mode is the cap at which measuring stops.
        int heightScreen = (gd.getDisplayMode().getHeight());

        Text infoDate = new Text();
        infoDate.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoDate.setFont(Font.font("System", FontWeight.BOLD, fontSize10));
        infoDate.setSmooth(false);
        infoDate.setFontSmoothingType(FontSmoothingType.LCD);
        infoDate.setWrappingWidth(wrappingWidth);

        Text infoHeader = new Text();
        infoHeader.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoHeader.setFont(Font.font("System", FontWeight.BOLD, fontSize10));
        infoHeader.setSmooth(false);
        infoHeader.setFontSmoothingType(FontSmoothingType.LCD);

        Text infoComment = new Text();
        infoComment.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoComment.setFont(Font.font("System", fontSize10));
        infoComment.setSmooth(false);
        infoComment.setFontSmoothingType(FontSmoothingType.LCD);

        Text infoState = new Text();
        infoState.setFill(Color.web(ReminderConstants.TEXT_FILL_COLOR));
        infoState.setFont(Font.font("System", fontSize10));
        infoState.setSmooth(false);
        infoState.setFontSmoothingType(FontSmoothingType.LCD);

        for (Card card : cards) {
            infoDate.setText(card.getComingDate());
            result += infoDate.getLayoutBounds().getHeight();

            infoHeader.setText(card.getTheme());
            // setText comes first so that truncateText measures this card and not the previous
            // card's text.
            truncateText(infoHeader, card.getTheme(), wrappingWidth, 2,0);
            result += infoHeader.getLayoutBounds().getHeight();

            int countUnusedRows = 4;
            if (StringUtils.isNotEmpty(card.getCommentMsg())) {
                infoComment.setText(card.getCommentMsg());
                countUnusedRows -= truncateText(infoComment, card.getCommentMsg(), wrappingWidth, 3,0);
                result += infoComment.getLayoutBounds().getHeight();
            }

            infoState.setText(card.getStateMsg());
            truncateText(infoState, card.getStateMsg(), wrappingWidth, countUnusedRows,0);
            result += infoState.getLayoutBounds().getHeight();

            // Once the total passes the screen height, the remaining cards are not measured.
            if (result > heightScreen) {
                break;
            }
        }
        infoComment = null;
        infoDate = null;
        infoState = null;
        infoHeader = null;
        // Adds 2 plus 6 per card (7 on macOS) for every card, including any not measured after the
        // early stop; for example, 10 cards outside macOS add 62.
        return result + 2 + cards.size() * (OSValidator.isMac() ? 7 : 6);
    }

    public static JFrame createEmptyParentFrame(String windowHeader) {
        // Delegates to ComponentsHelper unchanged.
        return ComponentsHelper.createEmptyParentFrame(windowHeader);
    }
}
