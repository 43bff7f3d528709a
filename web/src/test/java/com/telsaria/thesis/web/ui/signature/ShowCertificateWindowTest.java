package com.telsaria.thesis.web.ui.signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The certificate window's DN parsing: a DN with Russian text is read in its RFC 1779 form, where a value holding a
 * comma is quoted.
 */
class ShowCertificateWindowTest {

    @Test
    void aQuotedOrganisationWithACommaStaysOneValue() {
        ShowCertificateWindow window = new ShowCertificateWindow();
        // the window's "matcherRussian" message
        window.pattern = Pattern.compile("[\u0430-\u044f\u0410-\u042f\u0451\u0401]");

        ArrayList<List> rdns = window.parseDN(new X500Principal("CN=Иванов, O=\"Рога, копыта\""));

        assertEquals(Arrays.asList(Collections.singletonList("CN=Иванов"), Collections.singletonList("O=Рога, копыта")),
                rdns);
        assertEquals("Рога, копыта", window.findPart(rdns, "O"));
    }
}
