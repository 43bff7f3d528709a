/*
 * Declares setup steps for legal-document card types, references, endorsement and attachment
 * types, and deployment of both receiving processes.
 */
package com.telsaria.thesis.core.legaldocintegration;

public interface LegalDocInitializer {

    String NAME = "ts_LegalDocInitializer";

    void initLegalDocCardType();

    void initLegalDocReferences();

    void initEndorsementLegalDoc();

    void deployEdmReceivingProcess();

    void deployEdmPackageReceivingProcess();

    void initLegalDocAttachmentTypes();
}
