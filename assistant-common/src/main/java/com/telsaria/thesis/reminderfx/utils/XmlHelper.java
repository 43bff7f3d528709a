/*
 * Persists notification cards and per-user card lists as UTF-8 XML files through JAXB, with one
 * save and one read method per type. The no-argument overloads resolve a fixed file name under the
 * directory from LogWriter.getFilePath(). Saving wraps the object in a JAXBElement with an
 * explicit root name and pretty-prints it. Reading unmarshals the whole file and returns its inner
 * list. Failures are logged rather than thrown, so a read falls back to an empty list and a failed
 * save leaves only a log entry.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.LogWriter;
import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.data.Cards;
import com.telsaria.thesis.reminderfx.data.UserCards;
import com.telsaria.thesis.reminderfx.data.UserCardsXmlList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class XmlHelper {

    private static Logger log = LogManager.getLogger(XmlHelper.class);

    /**
     * Default file name for the Cards document; the user-card list uses the next constant. Both
     * are appended to LogWriter.getFilePath() by plain concatenation, with no separator inserted.
     */
    public static final String FILE_FOR_SAVE_NOTIFICATION = "allNotification.xml";
    public static final String FILE_FOR_USER_NOTIFICATIONS = "alreadyLoadedNotificationStatuses.xml";

    public static void saveToXml(String path, Cards cards) {
        PrintWriter out = null;
        try {
            // Opening the PrintWriter creates or truncates the file before the context is built,
            // so a JAXB failure below leaves the file empty or partly written.
            out = new PrintWriter(path, "UTF-8");
            javax.xml.bind.JAXBContext context = javax.xml.bind.JAXBContext.
                    newInstance(Cards.class);
            javax.xml.bind.Marshaller m = context.createMarshaller();

            // for pretty-print XML in JAXB
            m.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // The XML root element is named cards by this QName, not by anything on the Cards
            // class.
            JAXBElement<Cards> jaxbElement = new JAXBElement<>(new QName("cards"), Cards.class, cards);
            m.marshal(jaxbElement, out);
        } catch (javax.xml.bind.JAXBException | FileNotFoundException |
                UnsupportedEncodingException ex) {
            log.error(ex.getMessage(), ex);
        }finally {
            // Closing flushes the PrintWriter; out stays null only when the constructor itself
            // failed.
            if (out != null) out.close();
        }
    }

    public static List<Card> readFromXml(String path) {
        Cards cards = null;
        try {
            JAXBContext context =
                    JAXBContext.newInstance(Cards.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();

            try (FileInputStream in = new FileInputStream(path);
                 InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
                // The whole file is read as UTF-8, matching the encoding saveToXml writes, and the
                // stream and reader close when the block exits.
                cards = (Cards) unmarshaller.unmarshal(reader);
            }
        } catch (JAXBException | UnsupportedEncodingException ex) {
            log.error(ex.getMessage(), ex);
        } catch(FileNotFoundException e) {
            // A missing file is logged only at debug level and yields an empty list, while parse
            // and other IO errors are logged at error level.
            log.debug(e.getMessage(), e);
            return new ArrayList<>();
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }
        // cards stays null after any caught failure, and the caller then gets a new empty
        // ArrayList instead of null, so no file and an unreadable file look the same.
        return cards == null ? new ArrayList<Card>() : cards.getRecordList();
    }

    public static List<UserCards> readUserCardsFromXml(String path) {
        UserCardsXmlList userCardsList = null;
        try {
            JAXBContext context =
                    JAXBContext.newInstance(UserCardsXmlList.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();

            try (FileInputStream in = new FileInputStream(path);
                 InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
                userCardsList = (UserCardsXmlList) unmarshaller.unmarshal(reader);
            }
        } catch (JAXBException | UnsupportedEncodingException ex) {
            log.error(ex.getMessage(), ex);
        } catch(FileNotFoundException e) {
            log.debug(e.getMessage(), e);
            return new ArrayList<>();
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }
        // Same fallback as readFromXml: a failed read gives an empty list rather than null.
        return userCardsList == null ? new ArrayList<UserCards>() : userCardsList.getUserCardsList();
    }

    public static void saveUserCardsToXml(String path, UserCardsXmlList userCardsList) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(path, "UTF-8");
            javax.xml.bind.JAXBContext context = javax.xml.bind.JAXBContext.
                    newInstance(UserCardsXmlList.class);
            javax.xml.bind.Marshaller m = context.createMarshaller();

            // for pretty-print XML in JAXB
            m.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // The root element is named userCardsList here, the counterpart of cards in saveToXml.
            JAXBElement<UserCardsXmlList> jaxbElement = new JAXBElement<>(new QName("userCardsList"), UserCardsXmlList.class, userCardsList);
            m.marshal(jaxbElement, out);
        } catch (javax.xml.bind.JAXBException | FileNotFoundException |
                UnsupportedEncodingException ex) {
            log.error(ex.getMessage(), ex);
        }finally {
            if (out != null) out.close();
        }
    }

    public static List<Card> readFromXml() {
        // Reads from the same default path that the no-argument saveToXml writes to.
        return readFromXml(LogWriter.getFilePath() + FILE_FOR_SAVE_NOTIFICATION);
    }

    public static void saveToXml(Cards cards) throws JAXBException, FileNotFoundException {
        saveToXml(LogWriter.getFilePath() + FILE_FOR_SAVE_NOTIFICATION, cards);
    }

    public static List<UserCards> readUserCardsFromXml() {
        return readUserCardsFromXml(LogWriter.getFilePath() + FILE_FOR_USER_NOTIFICATIONS);
    }

    public static void saveUserCardsToXml(UserCardsXmlList userCardsList) throws JAXBException, FileNotFoundException {
        saveUserCardsToXml(LogWriter.getFilePath() + FILE_FOR_USER_NOTIFICATIONS, userCardsList);
    }
}
