/*
 * Checks, before registration starts, whether the document passed in is already registered. If it
 * is, it shows a warning and returns false; otherwise it returns true.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.Doc;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.BooleanUtils;

public class RegistrationStartWorker implements Callable<Boolean> {

    private Map<String, Object> params;

    public RegistrationStartWorker(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Boolean call() throws Exception {
        // The map must hold a Doc under "card". A null registered flag counts as not registered.
        Doc doc = (Doc) params.get("card");
        if (BooleanUtils.isTrue(doc.getRegistered())) {
            App.getInstance().getWindowManager().showNotification(AppBeans.get(Messages.class).getMessage(getClass(), "docAlreadyRegistered"), Frame.NotificationType.WARNING);
            return false;
        }
        return true;
    }
}
