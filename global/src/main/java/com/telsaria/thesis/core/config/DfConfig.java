/*
 * Holds document-flow defaults in the database config: a VAT rate and a barcode value.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;

@Source(type = SourceType.DATABASE)
public interface DfConfig extends Config {


    /**
     * The rate is kept as the text "18", not a number, and has no setter, so it changes only
     * through stored config.
     */
    @Default("18")
    @Property("docflow.defaultVatRate")
    String getDefaultVatRate();

    @Default("")
    @Property("docflow.barcodeDefault")
    String getBarcodeDefault();
    void setBarcodeDefault(String value);
}
