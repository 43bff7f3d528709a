/*
 * Turns an XML directory string into BankInfo records. The constructor parses the string into a
 * dom4j document once, and parse() walks every BICDirectoryEntry child of the root, converting
 * each one with the per-element parse. The document is the only state, so parse() can be called
 * repeatedly on the same input. An entry yields a record only if its first ParticipantInfo has a
 * PtType of 20 or 30. An entry missing the name or BIC attribute throws inside the per-element
 * parse, and the loop skips it.
 */
package com.telsaria.thesis.core.app.bankloader.parser;

import com.telsaria.thesis.core.app.bankloader.data.BankInfo;
import com.telsaria.thesis.core.app.bankloader.data.BankInfoAll;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class BankInfoParser {

    /**
     * Null when the constructor got a blank string; parse() tests this to decide whether to return
     * null.
     */
    private Document document;

    private final static String TAG_NAME = "NameP";
    private final static String TAG_BIC = "BIC";
    private final static String TAG_BIC_DIRECTORY_ENTRY = "BICDirectoryEntry";
    private final static String TAG_PARTICIPANT_INFO = "ParticipantInfo";
    private final static String TAG_PARENT_BIC = "PrntBIC";
    private final static String TAG_REGION = "Rgn";
    private final static String TAG_INDEX = "Ind";
    private final static String TAG_TYPE_SETTLEMENT = "Tnp";
    private final static String TAG_NAME_SETTLEMENT = "Nnp";
    private final static String TAG_ADDRESS = "Adr";
    private final static String TAG_PARTICIPANT_TYPE = "PtType";
    private final static String TAG_ACCOUNTS = "Accounts";
    private final static String TAG_ACCOUNT = "Account";
    private final static String TAG_ACCOUNT_TYPE = "RegulationAccountType";
    private final static String TAG_ACCOUNT_STATUS = "AccountStatus";

    /**
     * Only an Accounts element with exactly this type and the ACAC status supplies corAccount.
     */
    private final static String ACCOUNT_TYPE_CONST = "CRSA";
    private final static String ACCOUNT_STATUS_CONST = "ACAC";
    /**
     * Any other PtType value, or no PtType at all, makes the entry yield null rather than an
     * error.
     */
    private final static String PT_TYPE_20 = "20";
    private final static String PT_TYPE_30 = "30";

    public BankInfoParser(String xml) throws DocumentException, UnsupportedEncodingException {
        // Null, empty or whitespace-only input skips parsing entirely and leaves document null.
        if (StringUtils.isNotBlank(xml)) {
            SAXReader reader = new SAXReader();
            // external entities and DTDs are not resolved
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                throw new DocumentException(e);
            }
            // Malformed XML throws DocumentException here, so no parser object is left without a
            // usable document.
            document = reader.read(new StringReader(xml));
        }
    }

    public BankInfoAll parse() throws UnsupportedEncodingException {
        if (document != null) {
            Element root = document.getRootElement();
            BankInfoAll infoOnDay = new BankInfoAll();

            // Only direct children of the root with this name are visited; all other elements are
            // ignored.
            for (Iterator iter = root.elementIterator(TAG_BIC_DIRECTORY_ENTRY); iter.hasNext();) {
                Element bic = (Element) iter.next();
                try {
                    // Whatever the per-element parse returns, including null for an unlisted
                    // participant type, is handed to addInfo. An exception drops only that entry,
                    // and the loop continues.
                    infoOnDay.addInfo(parse(bic));
                } catch (IllegalArgumentException | ParseException ignored) {
                }
            }

            return infoOnDay;
        } else {
            // Separates the no-input case from input that has zero entries; the latter returns a
            // BankInfoAll on which addInfo was never called.
            return null;
        }
    }

    /**
     * Returns null for a null element, an entry without ParticipantInfo, or an unlisted PtType.
     * Throws IllegalArgumentException when NameP or the entry's BIC attribute is missing.
     */
    protected BankInfo parse(Element elem) throws ParseException {
        if (elem != null) {
            // The BIC is an attribute of the entry element itself, while the other fields come
            // from ParticipantInfo.
            Attribute bicAtr = elem.attribute(TAG_BIC);

            Iterator iter = elem.elementIterator(TAG_PARTICIPANT_INFO);
            // Only the first ParticipantInfo child is read; any further ones are ignored.
            if (iter.hasNext()) {
                Element participantInfo = (Element) iter.next();

                Attribute ptType = participantInfo.attribute(TAG_PARTICIPANT_TYPE);
                if (ptType != null && (PT_TYPE_20.equals(ptType.getText()) || PT_TYPE_30.equals(ptType.getText()))) {
                    Attribute nameAtr = participantInfo.attribute(TAG_NAME);
                    if (nameAtr != null && bicAtr != null) {
                        BankInfo info = new BankInfo();

                        info.setName(nameAtr.getText());
                        info.setBic(bicAtr.getText());

                        // Example: Ind="123456", Tnp="t", Nnp="Town", Adr="Main 1" gives "123456,
                        // t Town, Main 1". With only Adr present it gives "Main 1", and with none
                        // of the four it gives "".
                        StringBuilder address = new StringBuilder();
                        Attribute indexAtr = participantInfo.attribute(TAG_INDEX);
                        Attribute tnpAtr = participantInfo.attribute(TAG_TYPE_SETTLEMENT);
                        Attribute nnpAtr = participantInfo.attribute(TAG_NAME_SETTLEMENT);
                        Attribute adrAtr = participantInfo.attribute(TAG_ADDRESS);
                        address.append(indexAtr != null ? indexAtr.getText() + ", " : "");
                        address.append(tnpAtr != null ? tnpAtr.getText() + " " : "");
                        address.append(nnpAtr != null ? nnpAtr.getText() + ", " : "");
                        address.append(adrAtr != null ? adrAtr.getText() : "");
                        info.setAddress(address.toString());

                        Attribute rgnAtr = participantInfo.attribute(TAG_REGION);
                        // Region and parent BIC stay null when their attributes are absent.
                        if (rgnAtr != null) {
                            info.setRegion(rgnAtr.getText());
                        }

                        Attribute pivotBIC = participantInfo.attribute(TAG_PARENT_BIC);
                        if (pivotBIC != null) {
                            info.setParentBic(pivotBIC.getText());
                        }

                        // Looks at the Accounts children of the entry element, not of
                        // ParticipantInfo, and takes the first one that matches.
                        iter = elem.elementIterator(TAG_ACCOUNTS);
                        while (iter.hasNext()) {
                            Element accounts = (Element) iter.next();
                            Attribute accountAtr = accounts.attribute(TAG_ACCOUNT);
                            Attribute accTypeAtr = accounts.attribute(TAG_ACCOUNT_TYPE);
                            Attribute accStatusAtr = accounts.attribute(TAG_ACCOUNT_STATUS);

                            // All three attributes must be present, and both type and status must
                            // match exactly, case included; otherwise corAccount stays null.
                            if (accountAtr != null && accTypeAtr != null && ACCOUNT_TYPE_CONST.equals(accTypeAtr.getText())
                                    && accStatusAtr != null && ACCOUNT_STATUS_CONST.equals(accStatusAtr.getText())) {
                                info.setCorAccount(accountAtr.getText());
                                // The first matching Accounts element wins, so a later match
                                // cannot overwrite it.
                                break;
                            }
                        }

                        return info;
                    } else {
                        // parse() catches this and skips the entry instead of failing the whole
                        // document.
                        throw new IllegalArgumentException("Invalid element's format");
                    }
                } else {
                    // Unlisted participant types are filtered out by returning null, not by
                    // throwing.
                    return null;
                }
            }
        }
        return null;
    }
}
