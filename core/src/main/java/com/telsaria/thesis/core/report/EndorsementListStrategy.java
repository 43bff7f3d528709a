/*
 * Per-document-type strategy that supplies the roles, assignments and role codes an endorsement
 * list report needs; implementations share the log field, which as an interface constant is static
 * and final.
 */
package com.telsaria.thesis.core.report;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface EndorsementListStrategy<T extends Doc> {

    Log log = LogFactory.getLog(EndorsementListStrategy.class);

    Collection<CardRole> getEndorsementCardRoles(T doc);

    Collection<Assignment> getAssignmentsOfLastEndorsement(T doc);

    boolean isAssignmentResultAvailable(List<CardRole> cardRoles, Assignment assignment);

    Collection<String> getFieldInfoRoleCodes();
}
