/*
 * Starts the JavaFX platform, shows a text field styled with the OS theme stylesheet and asks for
 * its context menu, first in Russian and then in English. All UI work runs on the FX thread inside
 * Platform.startup, and the texts gathered there reach the test thread through a
 * CompletableFuture. Platform.startup throws if the platform is already running in this JVM, so
 * the test relies on being the first to start it.
 */
package com.telsaria.thesis.reminderfx.skins;

import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminderfx.utils.TemporalSettingsTool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Needs a display (Xvfb under CI).
 */
class LocalizedTextFieldSkinTest {

    @Test
    void theThemeGivesTextFieldsAMenuInTheChosenLanguageThatActs() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        // Set before the platform starts, so the skin built below reads Russian texts.
        TemporalSettingsTool.setLocale("ru");
        TemporalSettingsTool.setIsAlwaysOnTop(false);
        CompletableFuture<List<String>> result = new CompletableFuture<>();
        Platform.startup(() -> {
            try {
                TextField field = new TextField("hello world");
                Scene scene = new Scene(new VBox(field), 300, 100);
                scene.getStylesheets().add(ThemeHelper.getThemeByOS().toExternalForm());
                Stage stage = new Stage();
                stage.setScene(scene);
                stage.show();
                // getContextMenu is read right after this event, so the expected list relies on
                // the theme's skin setting the menu on the field when the request arrives.
                field.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 10, 10, false, null));
                ContextMenu menu = field.getContextMenu();
                List<String> texts = new ArrayList<>();
                for (MenuItem item : menu.getItems()) {
                    texts.add(item.getText());
                }
                // Firing Select All must leave the whole text, "hello world", selected; the null
                // in the expected list is the item without text.
                menu.getItems().get(texts.indexOf("Выделить всё")).fire();
                texts.add(field.getSelectedText());
                texts.add(menu.getSkin().getClass().getSimpleName());
                // English has no file of its own: the texts come from JavaFX's base bundle
                TemporalSettingsTool.setLocale("en");
                TextField english = new TextField();
                stage.setScene(new Scene(new VBox(english)));
                stage.getScene().getStylesheets().add(ThemeHelper.getThemeByOS().toExternalForm());
                // Builds the skin of the new field so the context menu request below finds it.
                english.applyCss();
                english.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 10, 10, false, null));
                texts.add(english.getContextMenu().getItems().get(0).getText());
                stage.hide();
                result.complete(texts);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Waits at most 30 seconds; an exception on the FX thread comes back here as an
        // ExecutionException.
        List<String> texts = result.get(30, TimeUnit.SECONDS);
        assertEquals("[Отменить, Повторить, Вырезать, Копировать, Вставить, Удалить, null, Выделить всё, hello world, ShadowContextMenuSkin, Undo]",
                texts.toString());
    }
}
