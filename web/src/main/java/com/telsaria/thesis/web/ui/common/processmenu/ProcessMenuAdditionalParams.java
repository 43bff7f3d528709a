/*
 * Carries extra menu parameters unchanged from popup creation to the builders.
 */
package com.telsaria.thesis.web.ui.common.processmenu;

public class ProcessMenuAdditionalParams {

    public ProcessMenuAdditionalParams() {
    }
}
