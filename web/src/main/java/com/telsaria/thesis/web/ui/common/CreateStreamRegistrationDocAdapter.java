/*
 * A screen registered as streamRegistration that closes itself once shown, then runs
 * CreateStreamRegistrationDoc with empty parameters, so MODE becomes "stream".
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.Subscribe;
import com.telsaria.cuba.gui.screen.UiController;

import java.util.HashMap;

@UiController("streamRegistration")
public class CreateStreamRegistrationDocAdapter extends Screen {
    @Subscribe
    public void afterShow(AfterShowEvent event) {
        closeWithDefaultAction();

        new CreateStreamRegistrationDoc().accept(new HashMap<>());
    }
}
