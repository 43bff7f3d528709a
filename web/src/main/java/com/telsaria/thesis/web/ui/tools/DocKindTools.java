/*
 * Supplies fixed lists of document kind ids to exclude in different screens and merges the general
 * list into a screen parameter map. getDisabledDocKinds is the base list, the template-creation
 * list extends it, and the unregistrable list stands on its own.
 */
package com.telsaria.thesis.web.ui.tools;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.app.ThesisConstants;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ManagedBean;

import org.apache.commons.collections.CollectionUtils;

@ManagedBean(DocKindTools.NAME)
@SuppressWarnings("unused")
public class DocKindTools {

    public static final String NAME = "thesis_DocKindTools";

    public static final String EXCL_KINDS_PARAM = "exclKinds";

    /**
     * Merges the disabled kinds into the list stored under exclKinds, creating that list when
     * absent. An existing value must be a mutable List of UUID, since it is changed in place. Ids
     * already present are not added again, so repeated calls leave the list unchanged.
     */
    public void addExcludedDocKindsParam(Map<String, Object> params) {
        List<UUID> disabledDocKinds = getDisabledDocKinds();

        if (CollectionUtils.isEmpty(disabledDocKinds)) {
            return;
        }

        List<UUID> exclKinds = (List<UUID>) params.get(EXCL_KINDS_PARAM);
        if (exclKinds == null) {
            exclKinds = Lists.newArrayList();
            params.put(EXCL_KINDS_PARAM, exclKinds);
        }

        for (UUID docKindId : disabledDocKinds) {
            if (!exclKinds.contains(docKindId)) {
                exclKinds.add(docKindId);
            }
        }
    }

    /**
     * Builds a new list of eleven ids on each call, so a caller may modify the result without
     * affecting later calls.
     */
    public List<UUID> getDisabledDocKinds() {
        return Lists.newArrayList(
                ThesisConstants.EDM_INCOME_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID
        );
    }

    /**
     * Concatenates the eleven disabled kinds with PACKAGE_DOC_STANDARD_DOC_KIND_ID into a new list
     * of twelve ids.
     */
    public List<UUID> getDisabledDocKindsForTemplateCreation() {
        return Stream.of(getDisabledDocKinds(),
                        Lists.newArrayList(
                                LegalDocConstants.PACKAGE_DOC_STANDARD_DOC_KIND_ID
                        ))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * A one-element list holding the same PACKAGE_DOC_STANDARD_DOC_KIND_ID that template creation
     * also excludes.
     */
    public List<UUID> getUnregistrableDocKinds() {
        return Lists.newArrayList(
                LegalDocConstants.PACKAGE_DOC_STANDARD_DOC_KIND_ID
        );
    }
}
