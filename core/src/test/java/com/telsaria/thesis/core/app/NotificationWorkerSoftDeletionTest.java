/*
 * Checks that the notification worker stops listing and counting a card info once it is removed.
 * Also checks that committing and then changing a card info stamps it with the time and the admin
 * login. The core is started once per class; each test logs in as admin, so DataManager commits
 * run under that session. Each test builds its card info with newCardInfo before committing it.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.workflow.core.entity.CardInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The user's notifications (card infos) as the notification worker lists and counts them. */
class NotificationWorkerSoftDeletionTest {

    private UserSession session;

    @BeforeAll
    static void start() {
        // Started once for the class, unlike the per-test login below.
        CoreTestContext.start();
    }

    @BeforeEach
    void login() throws Exception {
        AuthenticationService authenticationService = AppBeans.get(AuthenticationService.NAME);
        session = authenticationService.login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
    }

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void aRemovedNotificationIsNoLongerListedNorCounted() {
        NotificationWorker worker = AppBeans.get(NotificationWorker.NAME);
        DataManager dataManager = AppBeans.get(DataManager.NAME);
        // The worker is asked for the admin user's id only.
        List<UUID> userIds = Collections.singletonList(session.getUser().getId());
        CardInfo cardInfo = newCardInfo();
        dataManager.commit(cardInfo);
        // The count is taken after the commit, so removing the same card info must lower it by
        // exactly one.
        long count = worker.getCurrentUserCardInfoCount(userIds);
        // The new card info must be listed before its removal; 0 and 0 are passed as the last two
        // arguments.
        assertTrue(ids(worker.loadCardInfos(userIds, 0, 0)).contains(cardInfo.getId()));

        dataManager.remove(cardInfo);

        // After removal the card info must be missing from the list.
        assertTrue(!ids(worker.loadCardInfos(userIds, 0, 0)).contains(cardInfo.getId()));
        assertEquals(count - 1, worker.getCurrentUserCardInfoCount(userIds));
    }

    @Test
    void aNotificationIsStampedWithTheTimeAndTheUserWhenStoredAndChanged() {
        NotificationWorker worker = AppBeans.get(NotificationWorker.NAME);
        CardInfo cardInfo = newCardInfo();
        AppBeans.<DataManager>get(DataManager.NAME).commit(cardInfo);

        // The committed card info is picked out of the admin's list by id; orElseThrow fails the
        // test if it is not listed.
        CardInfo listed = worker.loadCardInfos(Collections.singletonList(session.getUser().getId()), 0, 0).stream()
                .filter(ci -> ci.getId().equals(cardInfo.getId())).findFirst().orElseThrow();
        assertNotNull(listed.getCreateTs());
        // createdBy holds the login of the session's user.
        assertEquals("admin", listed.getCreatedBy());

        // Changing the description makes the second commit an update, which must set the update
        // stamps.
        listed.setDescription(listed.getDescription() + " (read)");
        AppBeans.<DataManager>get(DataManager.NAME).commit(listed);
        // Reloaded by id, so the stamps checked are the stored ones.
        CardInfo updated = AppBeans.<DataManager>get(DataManager.NAME)
                .load(new LoadContext<>(CardInfo.class).setId(cardInfo.getId()));
        assertNotNull(updated.getUpdateTs());
        assertEquals("admin", updated.getUpdatedBy());
    }

    private CardInfo newCardInfo() {
        CardInfo cardInfo = new CardInfo();
        cardInfo.setUser(session.getUser());
        cardInfo.setType(1);
        // The random suffix keeps descriptions distinct between runs.
        cardInfo.setDescription("Notification " + UUID.randomUUID());
        return cardInfo;
    }

    private static List<UUID> ids(List<CardInfo> cardInfos) {
        return cardInfos.stream().map(CardInfo::getId).collect(java.util.stream.Collectors.toList());
    }
}
