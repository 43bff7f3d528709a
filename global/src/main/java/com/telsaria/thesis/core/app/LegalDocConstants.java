/*
 * Holds fixed UUIDs of document kinds and numerators for legal documents, along with version
 * prefix strings and a package size limit.
 */
package com.telsaria.thesis.core.app;

import java.util.UUID;

import static com.telsaria.cuba.core.global.UuidProvider.fromString;

/**
 * Unique constants for LegalDocService and numerators
 */
public class LegalDocConstants {

    /**
     * Document kind ids, one per account document kind plus the standard package kind; each UUID
     * is parsed once when the class initializes.
     */
    public static final UUID ACCOUNT_DOC_ACT_DOC_KIND_ID = fromString("f147625a-4ea8-4507-956f-f07ed302a5f1");
    public static final UUID ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID = fromString("393c9da4-7d61-11ea-b4a2-b3c8deee0df1");
    public static final UUID ACCOUNT_DOC_WAYBILL_DOC_KIND_ID = fromString("512e83a3-d8c9-45f6-b0de-d1949a55bced");
    public static final UUID ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID = fromString("a36454de-7af4-11ea-b49f-8b8e95b826ef");
    public static final UUID ACCOUNT_DOC_BILL_DOC_KIND_ID = fromString("f808ab1c-e278-4034-b56b-30ac41cad9be");
    public static final UUID ACCOUNT_DOC_INVOICE_DOC_KIND_ID = fromString("0bfb4912-0207-49f9-83dd-3cd95f4be62a");
    public static final UUID ACCOUNT_DOC_UTD_DOC_KIND_ID = fromString("99ab3f33-a7d7-48cf-bc5d-855f266b4270");
    /**
     * UCD, UTD, invoice correction and their revised forms each have their own kind id and a
     * matching numerator id below.
     */
    public static final UUID ACCOUNT_DOC_UCD_DOC_KIND_ID = fromString("0297e7cc-7ef6-11ea-b4a6-ffeee2e4d9da");
    public static final UUID ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID = fromString("4352c89e-7efc-11ea-b4a9-d72a87bb998a");
    public static final UUID ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID = fromString("056c8218-7f0b-11ea-b4ab-1fb7e3bc68a7");
    public static final UUID ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID = fromString("0be2da52-7f0b-11ea-b4ac-af6db42f6aba");
    public static final UUID ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID = fromString("2a1b58a6-821b-11ea-b4b0-93beaa48ca30");
    public static final UUID ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID = fromString("339d687e-821b-11ea-b4b1-47b20498f935");
    /**
     * This package kind pairs with PACKAGE_DOC_NUMERATOR_ID below, whose name omits STANDARD.
     */
    public static final UUID PACKAGE_DOC_STANDARD_DOC_KIND_ID = fromString("c5877676-728a-11ea-a28d-73399f6f782d");

    /**
     * Numerator ids, named to pair with the document kinds above, plus one inbound EDM numerator
     * that has no matching kind here.
     */
    public static final UUID ACCOUNT_DOC_ACT_NUMERATOR_ID = fromString("2405864c-8875-4c59-8b35-b7ceb5727b2a");
    public static final UUID ACCOUNT_DOC_WAYBILL_NUMERATOR_ID = fromString("42aa9005-7171-4815-a426-fe1d65cc809f");
    public static final UUID ACCOUNT_DOC_UNIWAYBILL_NUMERATOR_ID = fromString("cc2a4374-7af4-11ea-b4a0-afa6b4c720cb");
    public static final UUID ACCOUNT_DOC_BILL_NUMERATOR_ID = fromString("6c4f01a3-f8a3-4104-b5c3-618cf8834c81");
    public static final UUID ACCOUNT_DOC_INVOICE_NUMERATOR_ID = fromString("8e3adb37-3f24-4076-b398-37fcd8c8e524");
    public static final UUID ACCOUNT_DOC_UTD_NUMERATOR_ID = fromString("531c2ce3-1eb4-4872-90cc-6ffcb962f4ed");
    public static final UUID ACCOUNT_DOC_TAKING_OVER_ACT_NUMERATOR_ID = fromString("9476e300-7d61-11ea-b4a4-cb9c3b01bd08");
    public static final UUID ACCOUNT_DOC_UCD_NUMERATOR_ID = fromString("3dc3abba-7ef6-11ea-b4a8-3731487d617e");
    public static final UUID ACCOUNT_DOC_REVISED_UTD_NUMERATOR_ID = fromString("4b472220-7efc-11ea-b4aa-577b6c6cba4c");
    public static final UUID ACCOUNT_DOC_INVOICE_CORRECTION_NUMERATOR_ID = fromString("115d6a4c-7f0b-11ea-b4ad-5384a9f45f2c");
    public static final UUID ACCOUNT_DOC_REVISED_INVOICE_NUMERATOR_ID = fromString("173832f8-7f0b-11ea-b4ae-cb349a0fcc12");
    public static final UUID ACCOUNT_DOC_REVISED_UCD_NUMERATOR_ID = fromString("3b929b30-821b-11ea-b4b2-8b9ae4b2cc1c");
    public static final UUID ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_NUMERATOR_ID = fromString("41db921c-821b-11ea-b4b3-bf570490fc57");
    public static final UUID PACKAGE_DOC_NUMERATOR_ID = fromString("e47fd434-7284-11ea-a28b-a72469a2978a");
    public static final UUID EDM_INBOUND_NUMERATOR_ID = fromString("50055f2a-e04a-45f3-8773-f9538a8d5200");

    /**
     * The prefix strings are compile-time constants, so code using them keeps its own copy until
     * recompiled. The UUID fields are read at run time instead.
     */
    public static final String XML_ACT_552_VERSION_PREFIX = "rezru";
    public static final String XML_TORG12_551_VERSION_PREFIX = "tovtorg";
    public static final String UTD_VERSION_PREFIX = "utd";
    public static final String UCD_VERSION_PREFIX = "ucd";

    /**
     * Declared as a long literal, so comparisons with long counts need no cast.
     */
    public static final long PACKAGE_DOC_DOCUMENT_COUNT_LIMIT = 30L;
}
