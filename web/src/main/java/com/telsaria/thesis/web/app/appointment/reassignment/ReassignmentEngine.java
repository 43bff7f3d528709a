/*
 * Moves appointments from one user to another. For each selected appointment info, every
 * appointment user pointing at the old user is switched to the new one and committed. The info is
 * then marked unselected.
 */
package com.telsaria.thesis.web.app.appointment.reassignment;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.appointment.Appointment;
import com.telsaria.thesis.core.entity.appointment.AppointmentUser;
import com.telsaria.thesis.core.entity.appointment.meta.AppointmentReassignmentInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(ReassignmentEngine.NAME)
public class ReassignmentEngine {

    public static final String NAME = "am_ReassignmentEngine";

    @Inject
    protected DataService dataService;

    public void doReassignment(List<AppointmentReassignmentInfo> infoList, User reassignFrom, User reassignTo)
            throws ReassignmentException {
        for (AppointmentReassignmentInfo info : infoList) {
            Appointment appointment = info.getAppointment();
            // Each appointment gets its own commit, so a failure partway leaves the earlier
            // appointments already reassigned.
            reassign(appointment, reassignFrom, reassignTo);

            // Clears the selection so the same info is not picked up again.
            info.setSelected(Boolean.FALSE);
        }
    }

    protected void reassign(Appointment appointment, User reassignFrom, User reassignTo) {
        Set<AppointmentUser> toCommit = new HashSet<>();

        List<AppointmentUser> appUsers = appointment.getAppointmentUsers();
        for (AppointmentUser appUser : appUsers) {
            // Users are matched by id rather than by object identity, so a separately loaded copy
            // of the same user still matches.
            if (reassignFrom.getId().equals(appUser.getUser().getId())) {
                appUser.setUser(reassignTo);

                toCommit.add(appUser);
            }
        }

        // The set holds only the changed appointment users, so only those are committed.
        CommitContext cc = new CommitContext(toCommit);
        dataService.commit(cc);
    }
}
