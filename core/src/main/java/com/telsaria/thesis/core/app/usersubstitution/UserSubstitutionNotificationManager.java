package com.telsaria.thesis.core.app.usersubstitution;

import com.telsaria.cuba.security.entity.UserSubstitution;

/**
 * Manager service to process user substitution related notifications
 * Makes scanning to check for expired substitutions, sends user notifications about expired substitution
 */
public interface UserSubstitutionNotificationManager {
    String NAME = "thesis_userSubstitutionManager";

    /**
     * Call to set tm$UserSubstitution.overdue field value and send user notifications about expired substitutions
     */
    void notifyAboutExpiredSubstitutions();

    /**
     * Call to send user notifications about substitution deletion
     *
     * @param userSubstitution substitution object to create notification for
     */
    void sendUserSubstitutionRemovedNotification(UserSubstitution userSubstitution);

    /**
     * Call to send user notifications if substitution end date was changed
     *
     * @param userSubstitution substitution object to create notification for
     */
    void sendUserSubstitutionTermUpdatedNotification(UserSubstitution userSubstitution);

    /**
     * Call to send user notifications if substitution created
     *
     * @param userSubstitution substitution object to create notification for
     */
    void sendUserSubstitutionCreatedNotification(UserSubstitution userSubstitution);

    /**
     * Each code forms part of the message keys used to build notification text.
     */
    enum UserSubstitutionNotificationType {
        CREATED("created"),
        TERM_EXPIRED("termExpired"),
        TERM_UPDATED("termUpdated"),
        REMOVED("removed"),
        ;

        /**
         * The code is the segment placed in "UserSubstitutionNotification.<code>.userMessage" and
         * ".substitutedUserMessage".
         */
        final String code;

        UserSubstitutionNotificationType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

}
