/*
 * Adds archive and re-endorsement limits to the document rules for simple documents and contracts.
 * Starting also needs the archive constraint check to return NONE. Endorsed documents get the
 * Endorsement code excluded for most users.
 */
package com.telsaria.thesis.shared.workflow.action;

import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.shared.workflow.action.common.ProcessActionManagerUtils;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

@ManagedBean(DocProcessActionsManager.NAME)
public class DocProcessActionsManager<T extends Doc>
        extends DefaultDocProcessActionsManager<T> {

    public static final String NAME = "thesis_docProcessActionsManager";

    @Inject
    protected ThesisConfig thesisConfig;

    @Override
    public boolean isStartProcessEnabled(T card) {
        // The archive check runs only after every inherited start condition has passed.
        return super.isStartProcessEnabled(card) &&
                ProcessActionManagerUtils.checkArchiveConstraints(card) == ArchiveService.AccessToken.NONE;
    }

    @Override
    public List<String> getExcludedProcessCodes(T card) {
        List<String> excludedProcessCodes = super.getExcludedProcessCodes(card);
        if (BooleanUtils.isTrue(card.getEndorsed())) {
            // Endorsement stays available to administrators, and to everyone when the
            // re-endorsement setting is on. Otherwise an endorsed document cannot start it again.
            if (!userSessionTools.isCurrentUserAdministrator() && !thesisConfig.isReEndorsementAvailable()) {
                excludedProcessCodes.add("Endorsement");
            }
        }
        return excludedProcessCodes;
    }
}
