/*
 * Adds the doc-kind test that DiadocSendingManager uses to choose a kind-specific builder.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import com.telsaria.thesis.core.entity.DocKind;

public interface DiadocTypedDocBuilder extends DiadocDocBuilder {

    boolean isApplicableTo(DocKind docKind);
}
