/*
 * Shows a small dialog where the user picks either the caller's current year or the following
 * year. The caller passes the caption under TITLE and an Integer year under CURRENT_YEAR. After
 * the dialog closes with OK_CLOSE, the caller reads getOptionGroupValue to get FOR_CURRENT_YEAR or
 * FOR_NEXT_YEAR.
 */
package com.telsaria.thesis.web.ui.officefile;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.OptionsGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class ConfirmDialog extends AbstractWindow {

    @Inject
    protected OptionsGroup<Integer, Integer> optionsGroup;

    @Named("ok")
    protected Button okButton;

    public static final String TITLE = "title";
    public static final String OK_CLOSE = "okClose";
    public static final String CURRENT_YEAR = "currentYear";

    public static final Integer FOR_CURRENT_YEAR = 0;
    public static final Integer FOR_NEXT_YEAR = 1;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth(400);
        setCaption((String) params.get(TITLE));
        // CURRENT_YEAR must be present, because the addition on the next lines unboxes it and
        // throws NullPointerException when it is null.
        Integer currentYear = (Integer) params.get(CURRENT_YEAR);
        // LinkedHashMap keeps insertion order, so the current year is listed first: with
        // currentYear N the labels are N and N+1 followed by the localized word, mapped to 0 and
        // 1.
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put(currentYear + " " + getMessage("year"), FOR_CURRENT_YEAR);
        map.put((currentYear + 1) + " " + getMessage("year"), FOR_NEXT_YEAR);

        optionsGroup.setOptionsMap(map);
        optionsGroup.setValue(FOR_CURRENT_YEAR);
    }

    public Integer getOptionGroupValue() {
        return optionsGroup.getValue();
    }

    public void doOk() {
        close(OK_CLOSE);
    }

    public void doCancel() {
        close("close");
    }
}
