/*
 * Shows a certificate path as a tree of collapsible boxes. First, init parses each certificate's
 * subject and issuer names into RDN lists, which it keeps in two shared maps. It then orders the
 * chain from the end-entity certificate up to its root by matching issuer CN to subject CN, and
 * adds one indented box per certificate. The maps must be filled before any CN or name lookup,
 * because every display helper reads them rather than the certificate itself.
 */
package com.telsaria.thesis.web.ui.signature;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebGridLayout;
import com.telsaria.cuba.web.gui.components.WebGroupBox;
import com.telsaria.cuba.web.gui.components.WebHBoxLayout;
import com.telsaria.cuba.web.gui.components.WebLabel;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShowCertificateWindow extends AbstractWindow {
    @Inject
    protected ScrollBoxLayout certificatesBox;

    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected ComponentsFactory componentsFactory;

    protected Log log = LogFactory.getLog(ShowCertificateWindow.class);

    /**
     * Compiled in init from a localized message; parseDN tests it against the RFC 1779 form of a
     * name to choose which string form to split.
     */
    protected Pattern pattern;

    /**
     * Both maps are keyed by certificate and hold the RDN list built by parseDN; init fills them
     * for the whole path before any lookup.
     */
    protected Map<Certificate, ArrayList> certificateSubjectRDNMap = new HashMap<>();
    protected Map<Certificate, ArrayList> certificateIssuerRDNMap = new HashMap<>();

    @Override
    public void init(Map<String, Object> params) {
        // Compiled before the parsing loops, because parseDN reads it for every certificate.
        pattern = Pattern.compile(getMessage("matcherRussian"));

        super.init(params);
        CertPath certPath = (CertPath) params.get("certPath");
        if (certPath != null) {
            List<Certificate> certificateList = (List<Certificate>) certPath.getCertificates();
            List<Certificate> sortedCertificateList = new ArrayList<>();
            Map<String, Certificate> certificateCNMap = new HashMap<>();
            Map<Certificate, String> certificateParentCNMap = new HashMap<>();

            // First pass: parse every name up front so that the CN lookups in the next loop find
            // entries for all certificates.
            for (Certificate certificate : certificateList) {
                ArrayList subjectDNArray = parseDN(((X509Certificate) certificate).getSubjectX500Principal());
                certificateSubjectRDNMap.put(certificate, subjectDNArray);

                ArrayList issuerRDNArray = parseDN(((X509Certificate) certificate).getIssuerX500Principal());
                certificateIssuerRDNMap.put(certificate, issuerRDNArray);
            }

            for (Certificate certificate : certificateList) {

                // Keyed by subject CN, so if two certificates share a CN, only the later one stays
                // reachable in the walk below.
                certificateCNMap.put(getSubjectCN((X509Certificate) certificate), certificate);
                certificateParentCNMap.put(certificate, getIssuerCN((X509Certificate) certificate));
            }
            // The end-entity certificate is the one that issued no other certificate in the path
            Certificate actualCertificate = null;
            for (Certificate certificate : certificateList) {
                String CN = getSubjectCN((X509Certificate) certificate);
                // A certificate whose CN appears as no issuer CN is a leaf. Example: user issued
                // by CA1, CA1 by Root and Root by Root give issuer values {CA1, Root, Root}; only
                // user is absent, so it is chosen.
                if (!certificateParentCNMap.containsValue(CN)) {
                    actualCertificate = certificate;
                    break;
                }
            }
            // Falls back to the first listed certificate when every subject CN is also some issuer
            // CN.
            if (actualCertificate == null) {
                actualCertificate = certificateList.get(0);
            }
            // Walk up the chain from the end-entity certificate to the root (a self-signed one stops the walk)
            Certificate current = actualCertificate;
            Certificate prevCurrent;
            do {
                sortedCertificateList.add(current);
                prevCurrent = current;
                // The walk ends when the issuer CN matches no subject, or at a self-signed
                // certificate that maps back to itself; the example above yields user, CA1, Root.
                current = certificateCNMap.get(certificateParentCNMap.get(prevCurrent));
            } while (current != null && current != prevCurrent);

            int level = 0;
            for (Certificate certificate : sortedCertificateList) {
                // Level is the position in the sorted chain, 0 for the leaf; it drives both the
                // indentation and whether the box starts expanded.
                addCertificate(level++, (X509Certificate) certificate);
            }
            // A single certificate gets a shorter scroll box than a chain.
            certificatesBox.setHeight(certPath.getCertificates().size() == 1 ? "160px" : "300px");
        }
    }

    protected void addCertificate(int level, X509Certificate certificate) {
        WebHBoxLayout hBox = (WebHBoxLayout) componentsFactory.createComponent("hbox");
        hBox.setWidth("100%");

        Label emptyLabel = componentsFactory.createComponent(Label.class);
        // The spacer indents by 40px per level, e.g. 80px at level 2.
        emptyLabel.setWidth(level * 40 + "px");
        hBox.add(emptyLabel);

        // Levels 0 and 1 open expanded; deeper certificates start collapsed.
        ComponentContainer certificateInfo = generateCertificateInfo(certificate, (level > 1) ? false : true);
        hBox.add(certificateInfo);
        hBox.expand(certificateInfo);

        certificatesBox.add(hBox);
    }

    /**
     * Builds a collapsible group box captioned with the subject CN, holding a two-column grid of
     * caption and value rows in which column 1 takes the spare width.
     */
    protected ComponentContainer generateCertificateInfo(X509Certificate certificate, Boolean expanded) {
        WebGroupBox groupBox = (WebGroupBox) componentsFactory.createComponent("groupBox");
        groupBox.setCaption(getSubjectCN(certificate));
        groupBox.setCollapsable(true);
        groupBox.setExpanded(expanded);

        WebGridLayout gridLayout = (WebGridLayout) componentsFactory.createComponent("grid");
        gridLayout.setColumns(2);
        gridLayout.setSpacing(true);
        gridLayout.setWidth("100%");
        gridLayout.setColumnExpandRatio(1, 1);
        groupBox.add(gridLayout);

        insertRow(gridLayout, 0, getMessage("showCertificate.subject"), getName(certificate, certificateSubjectRDNMap));
        insertRow(gridLayout, 1, getMessage("showCertificate.issuer"), getName(certificate, certificateIssuerRDNMap));
        insertRow(gridLayout, 2, getMessage("showCertificate.fromDate"), getFormatDate(certificate.getNotBefore()));
        insertRow(gridLayout, 3, getMessage("showCertificate.tillDate"), getFormatDate(certificate.getNotAfter()));
        insertRow(gridLayout, 4, getMessage("showCertificate.algorithm"), certificate.getPublicKey().getAlgorithm());

        return (ComponentContainer) groupBox;
    }

    protected String getFormatDate(Date date) {
        // Uses the date-time format string for the current session locale, so the shown dates
        // follow the user's locale.
        String dateFormat = Datatypes.getFormatStrings(userSessionSource.getLocale()).getDateTimeFormat();
        return new SimpleDateFormat(dateFormat).format(date);
    }

    protected String getSubjectCN(X509Certificate certificate) {
        return getValue(certificate, certificateSubjectRDNMap, "CN");
    }

    protected String getIssuerCN(X509Certificate certificate) {
        return getValue(certificate, certificateIssuerRDNMap, "CN");
    }

    /**
     * Returns the value of the first RDN whose first part has the named type, or null when there
     * is none.
     */
    protected String getValue(X509Certificate certificate, Map<Certificate, ArrayList> certificateRDNMap, String name) {
        return findPart(certificateRDNMap.get(certificate), name);
    }

    protected String getName(X509Certificate certificate, Map<Certificate, ArrayList> certificateRDNMap) {
        String cn = findPart(certificateRDNMap.get(certificate), "CN");
        String email = findPart(certificateRDNMap.get(certificate), "EMAILADDRESS");
        // The email is appended only when present and not blank, e.g. CN A with email E gives "A,
        // E", and CN A alone gives "A".
        return cn + (StringUtils.isNotBlank(email) ? (", " + email) : "");
    }

    protected void insertRow(GridLayout gridLayout, int row, String caption, String value) {
        // The framework grid is unwrapped to the Vaadin GridLayout to reach insertRow, which adds
        // an empty row at the index and pushes later rows down; callers pass rows 0 to 4 in order,
        // so each call appends.
        com.vaadin.ui.GridLayout componentLayout = (com.vaadin.ui.GridLayout) WebComponentsHelper.unwrap(gridLayout);
        componentLayout.insertRow(row);

        WebLabel captionLabel = (WebLabel) componentsFactory.createComponent("label");
        captionLabel.setValue(caption);
        gridLayout.add(captionLabel, 0, row);

        WebLabel valueLabel = (WebLabel) componentsFactory.createComponent("label");
        valueLabel.setValue(value);
        valueLabel.setStyleName("thesis-bold");
        valueLabel.setWidth("100%");
        gridLayout.add(valueLabel, 1, row);
    }

    /**
     * Splits the name into RDNs on unquoted ',' and into parts on unquoted '+', returning one
     * inner list of "TYPE=value" strings per RDN; e.g. "CN=A+O=B,L=C" gives [[CN=A, O=B], [L=C]].
     */
    protected ArrayList<List> parseDN(X500Principal principal) throws IllegalArgumentException {

        Map<String, String> oidMap = new HashMap<>();
        // Maps these OIDs to keywords so the formatted names show EMAILADDRESS= and DC= rather
        // than dotted OIDs; getName searches for EMAILADDRESS by that keyword.
        oidMap.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
        oidMap.put("0.9.2342.19200300.100.1.25", "DC");

        String dnRFC2253 = principal.getName(X500Principal.RFC2253, oidMap);
        // Quoted values are kept whole here; the splitter below drops their quotes per part.
        String dnRFC1779 = principal.getName(X500Principal.RFC1779, oidMap);

        // RFC 1779 form keeps readable non-ASCII values, RFC 2253 form is used otherwise
        String dn;
        // The quotes around values are removed before matching, so the pattern sees the bare
        // values.
        java.util.regex.Matcher m = pattern.matcher(dnRFC1779.replaceAll("=\"", "=").replaceAll("\", ", ", "));
        if (m.find()) {
            dn = dnRFC1779;
        } else {
            dn = dnRFC2253;
        }

        int i = 0;
        char c = 0;
        int startIndex;
        int endIndex;

        ArrayList<String> nameValues = new ArrayList<String>();
        ArrayList<List> rdnNameArray = new ArrayList<List>();

        while (i < dn.length()) {
            startIndex = i;
            boolean quoted = false;

            while (i < dn.length()) {
                c = dn.charAt(i);

                // Separators inside a quoted value do not end the part.
                if ((c == ',' || c == '+') && !quoted) {
                    break;
                }

                if (c == '"') {
                    quoted = !quoted;
                }

                // A backslash skips the following character, so an escaped separator stays inside
                // the value.
                if (c == '\\') {
                    i++;
                }

                i++;
            }

            // Only a backslash as the last character can push i past the end.
            if (i > dn.length()) {
                throw new IllegalArgumentException("unterminated escape " + dn);
            }

            endIndex = i;

            if (nameValues != null) {
                nameValues.add(unquoteValue(dn.substring(startIndex, endIndex).trim()));
            }

            // A '+' keeps adding parts to the same RDN, while ',' or the end of the string closes
            // it; at the end, nameValues becomes null to mark proper termination.
            if (c != '+') {
                rdnNameArray.add(nameValues);
                if (i != dn.length()) {
                    nameValues = new ArrayList<String>();
                } else {
                    nameValues = null;
                }
            }
            i++;
        }

        // nameValues is still non-null when the name is empty or ends with a separator; e.g.
        // "CN=A," leaves a fresh empty list behind.
        if (nameValues != null) {
            throw new IllegalArgumentException("improperly terminated DN " + dn);
        }

        return rdnNameArray;
    }

    protected String unquoteValue(String part) {
        int eq = part.indexOf('=');
        // Strips the quotes around a value, e.g. CN="A, B" becomes CN=A, B; a part without '=' or
        // without both quotes is returned unchanged.
        if (eq >= 0 && part.length() > eq + 2 && part.charAt(eq + 1) == '"' && part.endsWith("\"")) {
            return part.substring(0, eq + 1) + part.substring(eq + 2, part.length() - 1);
        }
        return part;
    }

    protected String findPart(ArrayList rdnNameArray, String attributeID) {
        String retNamePart = null;
        String searchPart = attributeID + "=";
        for (Object aRdnNameArray : rdnNameArray) {
            ArrayList nameList = (ArrayList) aRdnNameArray;
            // Only the first part of each RDN is checked, so an attribute that follows a '+' in a
            // multi-valued RDN is not found; the first matching RDN wins.
            String namePart = (String) nameList.get(0);
            if (namePart.startsWith(searchPart)) {
                retNamePart = namePart.substring(searchPart.length());
                break;
            }
        }
        return retNamePart;
    }
}
