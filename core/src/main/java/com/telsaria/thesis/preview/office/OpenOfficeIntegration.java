/*
 * Contract for running office tasks and for supplying a temporary directory path.
 */
package com.telsaria.thesis.preview.office;

import org.artofsolving.jodconverter.office.OfficeTask;

public interface OpenOfficeIntegration {

    String NAME = "df_OpenOfficeIntegration";

    void execute(OfficeTask task);

    String getTempDir();

}
