/*
 * Dialog that shows progress reported by its caller rather than by a task of its own. A static
 * show overload packs title, message, total and flags into a parameter map and opens the screen as
 * a dialog. init then reads that map, sets caption, text, cancel button and closeability, stores
 * the total and shows zero progress. The caller then calls showProgress with each processed amount
 * and calls close when done.
 */
package com.telsaria.thesis.gui.backgroundwork;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

/**
 * Dialog window that shows the progress of a work reported by its caller.
 */
public class DependentWorkProgressWindow<T extends Number> extends AbstractWindow {

    ////////////////////////////
    // Window components
    ////////////////////////////

    @Inject
    protected Label text;

    @Inject
    protected Label progressText;

    @Inject
    protected Button cancelButton;

    @Inject
    protected ProgressBar taskProgress;


    /**
     * Set from the cancelAllowed parameter; a missing or null value counts as false, which hides
     * the cancel button and makes the dialog not closeable.
     */
    protected boolean cancelAllowed = false;

    /**
     * Denominator of every progress fraction in showProgress, so it must be set before
     * showProgress is first called.
     */
    protected T totalProgress;
    /**
     * When true the label shows a rounded-up percentage; otherwise it shows the processed and
     * total values.
     */
    protected boolean percentProgress;

    @Override
    public void init(Map<String, Object> params) {
        String title = (String) params.get("title");
        if (title != null) {
            setCaption(title);
        }

        String message = (String) params.get("message");
        if (message != null) {
            text.setValue(message);
        }

        Boolean cancelAllowedNullable = (Boolean) params.get("cancelAllowed");
        cancelAllowed = BooleanUtils.isTrue(cancelAllowedNullable);

        Boolean percentProgressNullable = (Boolean) params.get("percentProgress");
        percentProgress = BooleanUtils.isTrue(percentProgressNullable);

        cancelButton.setVisible(cancelAllowed);

        getDialogOptions().setCloseable(cancelAllowed);

        // Unchecked cast; the value is whatever Number the caller passed to show.
        T total = (T) params.get("total");
        setTotal(total);
        // Starts the bar and label at zero before any progress is reported.
        showProgress(0);
    }

    /**
     * Closes the same way as close, with the action id close; no separate cancel outcome is
     * reported.
     */
    public void cancel() {
        close();
    }

    public void close() {
        close("close");
    }

    public void setTotal(T total) {
        this.totalProgress = total;
    }

    public void showProgress(Number processedValue) {
        // The bar takes the processed fraction, e.g. 30 of 120 gives 0.25.
        double value = processedValue.doubleValue() / totalProgress.doubleValue();
        taskProgress.setValue(value);

        if (!percentProgress) {
            progressText.setValue(formatMessage("backgroundWorkProgress.progressTextFormat",
                    processedValue, totalProgress));
        } else {
            // Rounds up, so 1 of 300 (0.33%) shows as 1 and 299 of 300 (99.67%) shows as 100.
            int percentValue = (int) Math.ceil(processedValue.doubleValue() * 100 / totalProgress.doubleValue());

            progressText.setValue(formatMessage("backgroundWorkProgress.progressPercentFormat",
                    percentValue));
        }
    }

    ////////////////////////////
    // Utils
    ////////////////////////////

    public static DependentWorkProgressWindow show(Frame ownerFrame,
                                                   @Nullable String title,
                                                   @Nullable String message,
                                                   Number total,
                                                   boolean cancelAllowed,
                                                   boolean percentProgress) {
        // Fails fast because the dialog can only be opened through an owner frame.
        if (ownerFrame == null) {
            throw new IllegalArgumentException("Dependent work-progress window without owner frame cannot be show");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("message", message);
        params.put("total", total);
        params.put("cancelAllowed", cancelAllowed);
        params.put("percentProgress", percentProgress);

        // Opens the screen registered as dependentWorkProgressWindow, whose init receives this
        // map.
        return (DependentWorkProgressWindow) ownerFrame.openWindow(
                "dependentWorkProgressWindow", WindowManager.OpenType.DIALOG, params);
    }

    /**
     * Defaults to count-style progress text rather than a percentage.
     */
    public static DependentWorkProgressWindow show(Frame ownerFrame,
                                                   @Nullable String title,
                                                   @Nullable String message,
                                                   Number total,
                                                   boolean cancelAllowed) {
        return show(ownerFrame, title, message, total, cancelAllowed, false);
    }

    public static DependentWorkProgressWindow show(Frame ownerFrame,
                                                   String title,
                                                   String message,
                                                   Number total) {
        return show(ownerFrame, title, message, total, false);
    }

    /**
     * Without a title or message the caption and text label keep their screen defaults.
     */
    public static DependentWorkProgressWindow show(Frame ownerFrame,
                                                   Number total,
                                                   boolean cancelAllowed) {
        return show(ownerFrame, null, null, total, cancelAllowed);
    }

    public static DependentWorkProgressWindow show(Frame ownerFrame,
                                                   Number total) {
        return show(ownerFrame, null, null, total, false);
    }
}
