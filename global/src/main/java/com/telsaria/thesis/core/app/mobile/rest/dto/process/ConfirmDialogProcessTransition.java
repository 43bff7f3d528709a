/*
 * A process transition that carries a confirmation dialog, built only through its one-argument
 * constructor.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import com.google.common.collect.Lists;

public class ConfirmDialogProcessTransition extends ProcessTransition {

    protected ConfirmDialog confirmDialog;

    /**
     * Clears success and form and starts with an empty handler list, while the inherited actionId
     * and removeCardFromAppFolder keep their parent defaults.
     */
    public ConfirmDialogProcessTransition(ConfirmDialog confirmDialog) {
        this.confirmDialog = confirmDialog;
        this.success = null;
        this.preConditionalHandlers = Lists.newArrayList();
        this.form = null;
    }

    public ConfirmDialog getConfirmDialog() {
        return confirmDialog;
    }

    public ConfirmDialogProcessTransition setConfirmDialog(ConfirmDialog confirmDialog) {
        this.confirmDialog = confirmDialog;
        return this;
    }
}
