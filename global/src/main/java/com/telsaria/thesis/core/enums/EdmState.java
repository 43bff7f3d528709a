/*
 * Document exchange states: inbound ids 0 to 5, outbound ids 10 to 16 and 18, CANCELED at 17 and
 * UNDEFINED at 100. fromId finds the constant for a stored id.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum EdmState implements EnumClass<Integer> {
    INBOUND_FRESH(0),
    INBOUND_SIGNED(1),
    INBOUND_REFUSED(2),
    INBOUND_WAITING(3),
    INBOUND_FINISHED(4),
    INBOUND_INVALID_SIGNATURE(5),
    OUTBOUND_FRESH(10),
    /**
     * Id 18 sits out of numeric order, but the lookup goes by value rather than by position, so
     * the order of declaration does not affect it.
     */
    OUTBOUND_FORMALIZED_SENDING_PREPARATION(18),
    OUTBOUND_WAITING_TO_SEND(11),
    OUTBOUND_EDM_SENDING_RETRY(12),
    // last state check in which waiting to success response
    OUTBOUND_SENDING_STATE_CHECK(13),
    OUTBOUND_WAITING_EDM_OPERATOR_RESPONSE(14),
    OUTBOUND_INVALID_SIGNATURE(15),
    OUTBOUND_FINISHED(16),
    CANCELED(17),
    UNDEFINED(100);

    private final int id;

    EdmState(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public static EdmState fromId(Integer id) {
        // An unknown id such as 6, or null, returns null rather than UNDEFINED.
        for (EdmState edmState : values()) {
            if (edmState.getId().equals(id)) {
                return edmState;
            }
        }
        return null;
    }
}
