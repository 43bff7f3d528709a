/*
 * Answers every GET or POST with a fixed SOAP envelope whose body reports the reminder version,
 * and ignores the request itself.
 */
package com.telsaria.thesis.web.sys;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet sending reminder version.
 */

public class UpdateOldToNewReminderServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        sendVersion(resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        sendVersion(resp);
    }

    /**
     * The content type and encoding are set before getWriter, as the servlet API requires for the
     * writer to use UTF-8. The returned flag is always true.
     */
    private boolean sendVersion(HttpServletResponse httpResponse) throws IOException {
        boolean success = true;
        httpResponse.setContentType("text/xml");
        httpResponse.setCharacterEncoding("UTF-8");
        httpResponse.getWriter().write("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "   <SOAP-ENV:Header/>\n" +
                "   <SOAP-ENV:Body>\n" +
                "      <GetReminderVersionResponse xmlns=\"http://www.telsaria.com/schema/thesis/reminder\">2.0.0.0</GetReminderVersionResponse>\n" +
                "   </SOAP-ENV:Body>\n" +
                "</SOAP-ENV:Envelope>");
        return success;
    }
}
