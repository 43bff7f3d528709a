/*
 * Holds per-card appointment state for a screen: init loads the ids of the card's appointed card
 * roles, and the other methods check roles against that list. The prototype scope gives each
 * lookup its own instance, so the loaded ids belong to one card. When AppointmentPolicy forbids
 * editing, putAppointedRoles passes the appointed users to the caller through a parameter map.
 */
package com.telsaria.thesis.web.app.appointment;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.appointment.AppointmentService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(WebAppointments.NAME)
@Scope("prototype")
public class WebAppointments {

    public static final String NAME = "am_AppointmentTools";

    public static final String APPOINTED_USERS_PARAM = "appointedUsers";

    /**
     * Stays null until init runs. isCardRoleEditable treats null as "no appointments".
     */
    protected List<UUID> appointedCardRoleIds;

    @Inject
    protected AppointmentPolicy appointmentPolicy;

    public void init(Card card) {
        appointedCardRoleIds = AppBeans.get(AppointmentService.class).getAppointedCardRoles(card.getId());
    }

    /**
     * A role is editable unless its id is among the card's appointed roles.
     */
    public boolean isCardRoleEditable(CardRole cardRole) {
        return appointedCardRoleIds == null || !appointedCardRoleIds.contains(cardRole.getId());
    }

    /**
     * Expects init to have run first, because appointedCardRoleIds is read without a null check
     * once editing is forbidden.
     */
    public Map<String, Object> putAppointedRoles(Map<String, Object> params,
                                                 CollectionDatasource<CardRole, UUID> datasource,
                                                 String code) {
        if (!appointmentPolicy.isUpdatePermitted()) {
            List<User> appointedUsers = new ArrayList<>(appointedCardRoleIds.size());
            for (CardRole cardRole : datasource.getItems()) {
                // StringUtils.equals is null-safe, so a null code matches only card roles whose
                // code is also null.
                if (appointedCardRoleIds.contains(cardRole.getId()) &&
                        StringUtils.equals(cardRole.getCode(), code)) {
                    appointedUsers.add(cardRole.getUser());
                }
            }
            // A map is created only when the caller passed none. If editing is permitted, the
            // original params, possibly null, is returned unchanged.
            if (params == null)
                params = new HashMap<>();
            params.put(APPOINTED_USERS_PARAM, appointedUsers);
        }
        return params;
    }
}
