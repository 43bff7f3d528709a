/*
 * Manual end-to-end run of the reminder client against a live server. It builds a configuration,
 * initialises the ReminderWSClient singleton, then calls echo, login, permission checks,
 * notification and entity queries, document creation and upload, and version lookups in sequence,
 * printing each result to standard output. The session id returned by login is passed to most
 * later calls, and URLs returned by the document calls are opened in the desktop browser. The last
 * call, made after logout, takes no session id.
 */
package com.telsaria.thesis.reminder.ws;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.forNewReminder.ConfigWorker;
import com.telsaria.thesis.reminder.ws.generated.EntityType;
import com.telsaria.thesis.reminder.ws.generated.FieldType;
import com.telsaria.thesis.reminder.ws.generated.NotificationType;
import com.telsaria.thesis.reminder.ws.helpers.WebHelper;
import com.telsaria.thesis.reminder.ws.utils.FileUtils;
import com.telsaria.thesis.reminder.ws.utils.SecurityUtils;
import com.telsaria.thesis.reminder.ws.utils.ValueUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.springframework.ws.client.support.destination.Wsdl11DestinationProvider;

public class ReminderWsClientTest {
    private static Logger log = Logger.getLogger(ReminderWsClientTest.class);

    public static void main(String[] args) throws IOException, URISyntaxException {
        // Starts from a default Config and replaces it with the first stored entry if reading
        // succeeds and the list is non-empty; a JAXB failure is logged and the default is kept.
        Config config = new Config();
        try {
            List<Config> configList = ConfigWorker.readFromXml();
            if (!configList.isEmpty())
                config = configList.get(0);
        } catch (JAXBException e) {
            log.error(e.getMessage(), e);
        }
        // These fixed connection settings override whatever was read, so stored values for these
        // fields never apply.
        config.setUseWindowsLogin(true);
        config.setLogin("jdoe");
        config.setPassword("");
        //full url to webclient (app file of webclient deployment)
        config.setUrl("http://203.0.113.10:8080/app");
        config.setDomain("corp.example");
        // The config and destination provider are set before init runs, and every service call
        // below follows init.
        ReminderWSClient reminderWS = ReminderWSClient.getInstance();
        reminderWS.setConfig(config);
        reminderWS.setProvider(new Wsdl11DestinationProvider());
        reminderWS.init();

        String echo = reminderWS.echo("HelloWorld");
        System.out.println("-- Echo -- " + echo);

        // The user name is sent as domain, backslash, login. An empty password is sent as the
        // empty string; otherwise SHA1 of the password with the login as second argument is sent.
        // The locale comes from the client's reminder config and the client address from the local
        // host.
        String sessionId = reminderWS.login(config.getDomain() + "\\" + config.getLogin(), "".equals(config.getPassword()) ? "" : SecurityUtils.SHA1(config.getPassword(), config.getLogin()), reminderWS.getReminderConfig().getLocale(), InetAddress.getLocalHost().getHostAddress());
        System.out.println("-- Session id -- " + sessionId);

        // Each target is checked separately, giving one boolean per entity and action pair.
        String[] permittedTargets = new String[]{"df$SimpleDoc:create", "df$Contract:create", "tm$Task:create"};
        for (String target : permittedTargets) {
            boolean isPermitted = reminderWS.isPermittedEntity(sessionId, target);
            System.out.println(String.format("-- Permitted (%s) -- ", target) + isPermitted);
        }

        List<NotificationType> list = reminderWS.getInfo(sessionId);
        System.out.println("-- Notifications -- ");
        for (NotificationType notification : list) {
            System.out.println("-- Notification -- ");
            System.out.println("-- Id --" + notification.getId());
            System.out.println("-- Description --" + notification.getDescription());

            System.out.println("-- Date --" + notification.getDate().toString());
            if (notification.getUser() != null) {
                System.out.println("-- User login --" + notification.getUser().getLogin());
                System.out.println("-- User name --" + notification.getUser().getName());
            }
            if (notification.getCard() != null) {
                System.out.println("-- Card id --" + notification.getCard().getId());
                System.out.println("-- Card description --" + notification.getCard().getDescription());
                System.out.println("-- Card url --" + notification.getCard().getUrl());
            }
        }

        boolean isAd = reminderWS.getAuthType();
        System.out.println("-- AD -- " + isAd);

        String entityName = "tm$Task";
        // The condition map has one entry, deleteTs mapped to the string "null", and four
        // properties are requested for each tm$Task.
        Map<String, Object> conds = Collections.singletonMap("deleteTs", "null");
        List<String> props = Arrays.asList("id", "createTs", "createdBy", "taskName");
        List<EntityType> entityTypes = reminderWS.loadListEntity(sessionId, entityName, conds, props);

        System.out.println("-- List entity -- ");
        int count = 1;
        String entityId = null;
        for (EntityType entity : entityTypes) {
            // count starts at 1, so the first entity is printed and count becomes 2; on the second
            // entity the total is printed and the loop stops. With three entities, one is shown
            // followed by "Entities count 3 ..."; with a single entity the total is never printed.
            if (count >= 2) {
                System.out.println(String.format("-- Entities count %s ... -- ", entityTypes.size()));
                break;
            } else {
                count++;
            }
            System.out.println("-- Entity -- ");
            // entityId ends as the id of the only printed entity, the first in the list; it stays
            // null when the list is empty and is still passed to loadEntity.
            entityId = entity.getId();
            System.out.println("-- Id --" + entityId);
            System.out.println("-- Url --" + entity.getUrl());
            if (entity.getFields() != null && entity.getFields().getField() != null) {
                System.out.println("-- Fields -- ");
                for (FieldType fieldType : entity.getFields().getField()) {
                    System.out.println("-- Field -- ");
                    System.out.println("-- Name --" + fieldType.getName());
                    System.out.println("-- Type --" + fieldType.getType());
                    System.out.println("-- Value --" + ValueUtils.createValue(fieldType.getType(), fieldType.getValue()));
                }
            }
        }

        // Reloads the entity found above with only id and taskName, printed with the same
        // one-entity limit.
        entityTypes = reminderWS.loadEntity(sessionId, entityName, entityId, Arrays.asList("id", "taskName"));
        System.out.println("-- Test load entity -- ");
        count = 1;
        for (EntityType entity : entityTypes) {
            if (count >= 2) {
                System.out.println(String.format("-- Entities count %s ... -- ", entityTypes.size()));
                break;
            } else {
                count++;
            }
            System.out.println("-- Entity -- ");
            entityId = entity.getId();
            System.out.println("-- Id --" + entityId);
            System.out.println("-- Url --" + entity.getUrl());
            if (entity.getFields() != null && entity.getFields().getField() != null) {
                System.out.println("-- Fields -- ");
                for (FieldType fieldType : entity.getFields().getField()) {
                    System.out.println("-- Field -- ");
                    System.out.println("-- Name --" + fieldType.getName());
                    System.out.println("-- Type --" + fieldType.getType());
                    System.out.println("-- Value --" + ValueUtils.createValue(fieldType.getType(), fieldType.getValue()));
                }
            }
        }
        System.out.println("-- Test wscc -- ");
        Map<String, Object> filenameSourceMap = new HashMap<String, Object>();

        // The map mixes a document-kind entry holding a fixed identifier string with file entries
        // keyed by each file's bare name and holding File objects.
        filenameSourceMap.put("docKindId", "c40ea551-d399-4a11-b6be-347ca5f27837");
        List<String> files = Arrays.asList("d:\\1.doc");
        for (String fileFullName : files) {
            filenameSourceMap.put(FileUtils.getFileName(fileFullName), new File(fileFullName));
        }

        WebHelper webHelper = new WebHelper(config);
        // createSimpleDoc returns a URL that is opened as is, while the later upload results pass
        // through WebHelper.transformUrl first.
        String responseUrl = reminderWS.createSimpleDoc(sessionId, filenameSourceMap);

        // createCardFromEmail receives the same map, docKindId entry included; its result is not
        // kept.
        reminderWS.createCardFromEmail("tm$Task", "create", "", "", filenameSourceMap);
        System.out.println("-- Response url-- " + responseUrl);

        try {
            // Only URISyntaxException is caught here; an IOException from browsing propagates out
            // of main, which declares it.
            java.awt.Desktop.getDesktop().browse(new URI(responseUrl));
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }

        System.out.println("-- Test wsfuc -- ");
        // A fresh map without the docKindId entry is built for adding attachments to an existing
        // document.
        filenameSourceMap = new HashMap<String, Object>();
        files = Arrays.asList("d:\\1.doc");
        for (String fileFullName : files) {
            filenameSourceMap.put(FileUtils.getFileName(fileFullName), new File(fileFullName));
        }
        responseUrl = WebHelper.transformUrl(config, reminderWS.addAttachmentsInDoc(sessionId, filenameSourceMap));
        System.out.println("-- Response url-- " + responseUrl);

        try {
            java.awt.Desktop.getDesktop().browse(new URI(responseUrl));
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }

        System.out.println("-- Test edit -- ");
        // Uploads the file against a fixed document identifier with both boolean flags false, then
        // transforms the returned URL.
        responseUrl = WebHelper.transformUrl(config, reminderWS.sendFile(sessionId, "4bfc216b-e261-4aa6-9abf-f2bb3804b589", new File("d:\\1.doc"), false, false));
        System.out.println("-- Response url-- " + responseUrl);

        try {
            java.awt.Desktop.getDesktop().browse(new URI(responseUrl));
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }

        System.out.println("-- Test getVersions -- ");
        // Only the number of returned version maps is printed, despite the label.
        List<Map<String, String>> versions = reminderWS.getVersions("4bfc216b-e261-4aa6-9abf-f2bb3804b589");
        System.out.println("-- Response url-- " + versions.size());
        reminderWS.logout(sessionId);
        System.out.println("-- Logout -- ");

        System.out.println("-- Test getVersions -- ");
        // getVersionFile takes a fixed identifier and an extension but no session id, and it is
        // called after logout; the absolute path of the returned local file is printed.
        File file = reminderWS.getVersionFile("fed8c8bd-88ed-4ea1-9fa4-174c40c42845", "doc");
        System.out.println("-- Response url-- " + file.getAbsolutePath());

    }
}
