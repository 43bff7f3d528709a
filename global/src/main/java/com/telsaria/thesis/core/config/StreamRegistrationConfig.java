/*
 * Collects settings for stream registration, read from the DATABASE source under
 * thesis.streamregistration keys. The four feature switches are boxed Booleans defaulting to
 * false, and the default office file, document kind, organization, addressee and attachment
 * numerator are stored as entity references with no default. A separate group tunes QR-code
 * reading: rotation counts, sub-image processing and an angle tolerance.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultDouble;
import com.telsaria.cuba.core.config.defaults.DefaultInteger;
import com.telsaria.cuba.core.config.defaults.DefaultString;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.Organization;

@Source(type = SourceType.DATABASE)
public interface StreamRegistrationConfig extends Config {
    @Property("thesis.streamregistration.streamRegistrationEnabled")
    @DefaultBoolean(false)
    Boolean getStreamRegistrationEnabled();
    void setStreamRegistrationEnabled(Boolean streamRegistrationEnabled);

    @Property("thesis.streamregistration.scannerDefault")
    @DefaultString("")
    String getScannerDefault();
    void setScannerDefault(String scannerDefault);

    @Property("thesis.streamregistration.transferDateReservationEnabled")
    @DefaultBoolean(false)
    Boolean getTransferDateReservationEnabled();
    void setTransferDateReservationEnabled(Boolean transferDateReservationEnabled);

    @Property("thesis.streamregistration.cleanScanAttachmentEnabled")
    @DefaultBoolean(false)
    Boolean getCleanScanAttachmentEnabled();
    void setCleanScanAttachmentEnabled(Boolean cleanScanAttachmentEnabled);

    @Property("thesis.streamregistration.attachmentTemplateNumerator")
    Numerator getAttachmentTemplateNumerator();
    void setAttachmentTemplateNumerator(Numerator attachmentTemplateNumerator);

    @Property("thesis.streamregistration.officeFileDefault")
    OfficeFile getOfficeFileDefault();
    void setOfficeFileDefault(OfficeFile officeFileDefault);

    @Property("thesis.streamregistration.docKindDefault")
    DocKind getDocKindDefault();
    void setDocKindDefault(DocKind docKindDefault);

    @Property("thesis.streamregistration.organizationDefault")
    Organization getOrganizationDefault();
    void setOrganizationDefault(Organization organizationDefault);

    @Property("thesis.streamregistration.recognitionEnabled")
    @DefaultBoolean(false)
    Boolean getRecognitionEnabled();
    void setRecognitionEnabled(Boolean recognitionEnabled);

    /**
     * The setter's parameter is named employee rather than after the property; its type still
     * matches the getter.
     */
    @Property("thesis.streamregistration.addresseeDefault")
    Employee getAddresseeDefault();
    void setAddresseeDefault(Employee employee);

    /**
     * The setter for this getter is declared after the two getters that follow, which have no
     * setters of their own, so of the three QR-code settings only this rotation count can be
     * changed through this interface.
     */
    @Property("thesis.streamregistration.numberRotationsQrCode")
    @DefaultInteger(2)
    Integer getNumberRotationsQrCode();
    @Property("thesis.streamregistration.useSubImagesProcessingQrCode")
    @DefaultBoolean(true)
    Boolean getUseSubImagesProcessingQrCode();
    @Property("thesis.streamregistration.numberRotationsSubQrCode")
    @DefaultInteger(0)
    Integer getNumberRotationsSubQrCode();
    void setNumberRotationsQrCode(Integer numberRotationsQrCode);

    /**
     * A boxed Double with a default of 5.0, the only floating-point setting in this interface.
     */
    @Property("thesis.streamregistration.angleErrorDegrees")
    @DefaultDouble(5.0)
    Double getAngleErrorDegrees();
    void setAngleErrorDegrees(Double angleErrorDegrees);
}
