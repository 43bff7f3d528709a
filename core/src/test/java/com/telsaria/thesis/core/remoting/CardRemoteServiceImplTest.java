/*
 * Starts the core once for the class and checks that checkCardState, called with login admin and a
 * wrong password for a random card id, throws a RuntimeException.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.CoreTestContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertThrows;

class CardRemoteServiceImplTest {

    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    @Test
    void refusesACallerWithAWrongPassword() {
        CardRemoteService service = AppBeans.get(CardRemoteService.NAME);
        assertThrows(RuntimeException.class, () -> service.checkCardState("New", UUID.randomUUID(), "admin", "wrong"));
    }
}
