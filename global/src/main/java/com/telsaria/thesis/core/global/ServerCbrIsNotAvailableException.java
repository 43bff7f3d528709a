/*
 * Checked exception whose message comes from the localized message pack of this package.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
public class ServerCbrIsNotAvailableException extends Exception {

    /**
     * The message is looked up at construction, so the Messages bean must be available wherever
     * this is thrown.
     */
    public ServerCbrIsNotAvailableException() {
        super(AppBeans.get(Messages.class)
                .getMessage("com.telsaria.thesis.core.global", "ServerCbrIsNotAvailable"));
    }
}
