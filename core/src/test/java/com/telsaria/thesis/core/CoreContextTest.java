/*
 * Checks that the core tier starts on the test database by counting users in one transaction; the
 * count only has to exist and be zero or more.
 */
package com.telsaria.thesis.core;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreContextTest {

    @Test
    void coreContextStartsOnPostgres() {
        CoreTestContext.start();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        // The count is read through the delegate's query and cast from its single result to Long.
        Long users = persistence.callInTransaction(em ->
                (Long) em.getDelegate().createQuery("select count(u) from sec$User u").getSingleResult());
        assertNotNull(users);
        assertTrue(users >= 0);
    }
}
