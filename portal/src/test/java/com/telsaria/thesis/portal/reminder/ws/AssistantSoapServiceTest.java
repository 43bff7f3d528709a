/*
 * Starts the portal's spring-ws servlet once for the whole class, using ws-spring.xml, and sends
 * it SOAP calls as the desktop assistant does. The call helper posts an empty request element and
 * reads back the response element's text. One test fetches the public key from GetPublicKey,
 * encrypts a password with it and checks that the EncryptWebService bean in the servlet's context
 * decrypts it back. The other sets cuba.passwordEncryptionModule and checks the crypt type that
 * GetCryptType reports for it.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.portal.ws.EncryptWebService;
import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import javax.crypto.Cipher;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The desktop assistant's SOAP service at /ws/assistant, as the portal's spring-ws servlet and ws-spring.xml serve it. */
class AssistantSoapServiceTest {

    static final String NS = "http://www.telsaria.com/schema/thesis/reminder";

    /**
     * Static because the servlet is started in a static BeforeAll method and shared by every test.
     */
    static ThesisMessageDispatcherServlet servlet;

    @BeforeAll
    static void startServlet() throws Exception {
        // ws-spring.xml ships in the jar under META-INF/resources, where the container finds /WEB-INF/ws/ws-spring.xml
        MockServletConfig config = new MockServletConfig(new MockServletContext("META-INF/resources"), "spring-ws");
        config.addInitParameter("contextConfigLocation", "/WEB-INF/ws/ws-spring.xml");
        // A spring-ws servlet parameter that rewrites WSDL location addresses to the host of the
        // incoming request.
        config.addInitParameter("transformWsdlLocations", "true");
        servlet = new ThesisMessageDispatcherServlet();
        servlet.init(config);
    }

    @AfterAll
    static void stopServlet() {
        servlet.destroy();
        // AppContext properties are set through static calls and so outlive this class. Clearing
        // the module property stops the second test's setting from reaching later tests.
        AppContext.setProperty("cuba.passwordEncryptionModule", null);
    }

    @Test
    void passwordEncryptedWithThePublicKeyTheServiceHandsOutIsReadByThePortal() throws Exception {
        String publicKey = call("GetPublicKey");
        // The service's text is Base64 of an X.509-encoded RSA public key.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The password is encrypted with RSA PKCS#1 padding and Base64-encoded before it goes to
        // decrypt.
        String encrypted = Base64.encodeBase64String(cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));

        EncryptWebService encryptService = servlet.getWebApplicationContext().getBean(EncryptWebService.class);
        assertEquals("s3cret", encryptService.decrypt(encrypted));
    }

    @Test
    void cryptTypeFollowsThePasswordEncryptionModule() throws Exception {
        // Each module name must map to its own type: Sha1 gives "SHA" and Md5 gives "MD5".
        AppContext.setProperty("cuba.passwordEncryptionModule", "cuba_Sha1EncryptionModule");
        assertEquals("SHA", call("GetCryptType"));
        AppContext.setProperty("cuba.passwordEncryptionModule", "cuba_Md5EncryptionModule");
        assertEquals("MD5", call("GetCryptType"));
    }

    /** Posts {@code <op>Request} to /ws/assistant and returns the text of {@code <op>Response}. */
    static String call(String op) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app-portal/ws/assistant");
        // The context path and servlet path are set as a container would split
        // "/app-portal/ws/assistant", so the servlet finds the endpoint under /ws/assistant.
        request.setContextPath("/app-portal");
        request.setServletPath("/ws/assistant");
        request.setContentType("text/xml; charset=utf-8");
        // SOAP 1.1 needs a SOAPAction header, and the quoted empty string names no particular
        // action.
        request.addHeader("SOAPAction", "\"\"");
        request.setContent(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<ns:" + op + "Request xmlns:ns=\"" + NS + "\"/></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);

        String body = response.getContentAsString();
        // The body is passed as the failure message, so a SOAP fault shows up in the test output.
        assertEquals(200, response.getStatus(), body);
        // Group 1 is an optional element prefix and group 2 an optional namespace prefix. Group 3
        // is the text up to the next "<". For example, `<ns2:GetCryptTypeResponse
        // xmlns:ns2="…reminder">SHA</…>` yields "SHA". The namespace must be declared on the
        // response element itself for the pattern to match.
        Matcher m = Pattern.compile("<(\\w+:)?" + op + "Response[^>]*xmlns(:\\w+)?=\"" + NS + "\"[^>]*>([^<]*)<").matcher(body);
        if (!m.find()) {
            throw new AssertionError("no " + op + "Response in " + body);
        }
        return m.group(3);
    }
}
