/*
 * Links a browser speech-recognition script, loaded through the JavaScript annotation, to
 * server-side handlers. The script calls the registered functions handleResult, handleHotkey and
 * focusChanged, whose JSON arguments become RecognitionResult, HotkeyResult or String values
 * passed to the consumers given at construction. getLocale is a round trip: the script asks, and
 * the server answers by calling the script's setLocale. Server code drives the script the other
 * way through callFunction, to resend command variants with a delay or to toggle, start or stop
 * recognition.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.global.UserSession;
import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.ui.JavaScriptFunction;

import elemental.json.JsonArray;
import elemental.json.impl.JreJsonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.sf.json.JSONException;

/**
 * A class that communicates between the browser and the Java code
 */
@JavaScript({"vaadin://resources/js/constantrecognition.js"})
public class ConstantRecognitionJavaScriptComponent extends AbstractJavaScriptExtension {

    // Registers the server functions the browser script calls. Every argument that can be JSON
    // null is checked first, because reading null as a string or boolean would fail.
    public ConstantRecognitionJavaScriptComponent(
            Consumer<RecognitionResult> resultsHandler,
            Consumer<HotkeyResult> hotkeyHandler,
            Consumer<String> focusChangedHandler) {
        // Expects argument 0 as an array of strings, argument 1 as a string or JSON null (kept as
        // null), and argument 2 as a boolean or JSON null (read as false).
        addFunction("handleResult", (JavaScriptFunction & Serializable) arguments -> {
            try {
                JsonArray resultsArray = arguments.getArray(0);
                List<String> recognitionResults = new ArrayList<>(resultsArray.length());
                for (int i = 0; i < resultsArray.length(); i++) {
                    recognitionResults.add(resultsArray.getString(i));
                }
                // An empty list of variants is dropped and resultsHandler is not called.
                if (!recognitionResults.isEmpty()) {
                    resultsHandler.accept(new RecognitionResult(
                            recognitionResults,
                            arguments.get(1) instanceof JreJsonNull ? null : arguments.getString(1),
                            arguments.get(2) instanceof JreJsonNull ? false : arguments.getBoolean(2)
                    ));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
        addFunction("getLocale", (JavaScriptFunction & Serializable) arguments -> {
            // The locale is read from the current session on every call, so a changed session
            // locale is sent on the next request.
            UserSession userSession = AppBeans.get(UserSession.class);
            Locale locale = userSession.getLocale();
            // Answers the browser by calling its setLocale function with the session locale, for
            // example "en_US".
            callFunction("setLocale", locale.toString());
        });
        // Argument 0 is read as a string without a null check; only argument 1 may be JSON null,
        // which is passed on as null.
        addFunction("handleHotkey", (JavaScriptFunction & Serializable) arguments ->
                hotkeyHandler.accept(new HotkeyResult(
                        arguments.getString(0),
                        arguments.get(1) instanceof JreJsonNull ? null : arguments.getString(1))
                ));
        // A JSON null focus value reaches the handler as Java null, so focusChangedHandler must
        // accept null.
        addFunction("focusChanged", (JavaScriptFunction & Serializable) arguments ->
                focusChangedHandler.accept(arguments.get(0) instanceof JreJsonNull ? null : arguments.getString(0)));
    }

    // Copies each JSON value into the array in the same order, without converting it to a plain
    // Java type.
    protected Object[] toArray(JsonArray arguments) {
        Object[] result = new Object[arguments.length()];
        for (int i = 0; i < arguments.length(); i++) {
            result[i] = arguments.get(i);
        }
        return result;
    }

    @Override
    public void extend(AbstractClientConnector target) {
        super.extend(target);
    }

    @SuppressWarnings("WeakerAccess")
    public void reSendResult(List<String> commandVariants, int delay) {
        // Builds the variants followed by the delay as the last argument; for example ["open",
        // "close"] with 500 gives ["open", "close", 500], and an empty list gives just [500].
        Object[] args = new Object[commandVariants.size() + 1];
        for (int i = 0; i < commandVariants.size(); i++) {
            args[i] = commandVariants.get(i);
        }
        args[args.length - 1] = delay;
        callFunction("reSendResult", args);
    }

    // Sends no arguments; whether recording starts or stops is decided by the browser script.
    public void toggleRec() {
        callFunction("toggleRec");
    }

    @SuppressWarnings("unused")
    public void startRec() {
        callFunction("startRec");
    }

    @SuppressWarnings("unused")
    public void stopRec() {
        callFunction("stopRec");
    }

}
