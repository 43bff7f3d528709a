/*
 * Reads a signature's certificate path and exposes the end certificate's serial number, owner,
 * issuer and validity dates as display strings. The constructor picks that certificate with
 * getUserCertificate. As a side effect, that call parses every certificate's subject and issuer
 * names into the two RDN maps. The CN and name lookups then read those maps through getValue and
 * findPart. Each string getter returns an empty string rather than null when no certificate was
 * found.
 */
package com.telsaria.thesis.core.app.stamp;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.SignatureEntity;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;

public class SignatureCertificateImpl implements SignatureCertificate {
    private static final long serialVersionUID = -6652631969405222254L;

    /**
     * Matches a run of Cyrillic letters. parseDN uses it to choose which of the two DN formats it
     * splits.
     */
    private final Pattern pattern = Pattern.compile("[а-яА-Я]+");

    /**
     * Formats validity dates as two-digit day, two-digit month and four-digit year, separated by
     * dots.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private SignatureEntity signature;

    private String serialNumber;
    private String subject;
    private String subjectSN;
    private String issuer;
    private Date validAfter;
    private Date validBefore;

    /**
     * Maps each certificate to its parsed subject name, and the next map to its parsed issuer
     * name. Each value is a list of RDNs, and each RDN is a list of ATTR=value strings. Both are
     * filled in getUserCertificate and read by getValue, so lookups return null for any
     * certificate not parsed there.
     */
    protected Map<Certificate,ArrayList> certificateSubjectRDNMap = new HashMap<Certificate,ArrayList>();
    protected Map<Certificate,ArrayList> certificateIssuerRDNMap = new HashMap<Certificate,ArrayList>();

    public SignatureCertificateImpl(SignatureEntity signature) {
        this.signature = signature;

        // Must run before the CN and name lookups below, because it fills the RDN maps they read.
        // When it returns null, every field stays null and the string getters fall back to empty
        // strings.
        X509Certificate userCertificate = getUserCertificate();

        if (userCertificate != null) {
            // Serial number as a decimal string.
            serialNumber = String.valueOf(userCertificate.getSerialNumber());
            subject = getSubjectCN(userCertificate);
            subjectSN = getSubjectSN(userCertificate);
            issuer = getIssuerCN(userCertificate);
            validAfter = userCertificate.getNotBefore();
            validBefore = userCertificate.getNotAfter();
        }
    }

    @Override
    public String getNumber() {
        return serialNumber == null ? "" : serialNumber;
    }

    @Override
    public String getOwner() {
        // Prefers "surname given-name" from the subject and falls back to its CN. The replace
        // turns each backslash-backslash-quote sequence into a plain quote, so \\"Name\\" reads
        // "Name".
        String result = (subjectSN == null) ? (subject == null ? "" : subject) : subjectSN;
        result = result.replace("\\\\\"", "\"");

        return result;
    }

    @Override
    public User getUser() {
        return signature != null ? signature.getUser() : null;
    }

    @Override
    public Date getDate() {
        return signature != null ? signature.getDate() : null;
    }

    @Override
    public String getValidAfter() {
        return validAfter == null ? "" : dateFormat.format(validAfter);
    }

    @Override
    public String getValidBefore() {
        return validBefore == null ? "" : dateFormat.format(validBefore);
    }

    @Override
    public SignatureEntity getSignatureEntity() {
        return signature;
    }

    protected X509Certificate getUserCertificate() {
        List<? extends Certificate> certificateList = signature.getCertPath().getCertificates();

        // Returns null when the path holds no certificates.
        if (certificateList == null || certificateList.isEmpty()) {
            return null;
        }
        final Map<Certificate, String> certificateParentCNMap = new HashMap<Certificate, String>();
        for (Certificate certificate : certificateList) {
            ArrayList subjectDNArray = parseDN(((X509Certificate) certificate).getSubjectX500Principal());
            certificateSubjectRDNMap.put(certificate, subjectDNArray);

            ArrayList issuerRDNArray = parseDN(((X509Certificate) certificate).getIssuerX500Principal());
            certificateIssuerRDNMap.put(certificate, issuerRDNArray);
        }

        for (Certificate certificate : certificateList) {
            // Collects every issuer CN in the path, so the search below can tell which subjects
            // issued another certificate.
            certificateParentCNMap.put(certificate, getIssuerCN((X509Certificate) certificate));
        }

        // A single certificate is taken as the user's without any issuer check.
        if (certificateList.size() == 1) {
             return (X509Certificate) certificateList.get(0);
        }

        // Picks the first certificate whose subject CN is no certificate's issuer CN, that is, one
        // that signed nothing else in the path. Example: user CN=A issued by CN=B, and CA CN=B
        // issued by CN=Root; the issuer CNs are {B, Root}, so A is returned. A self-signed root is
        // excluded because its own CN is in the set. Guava's find throws NoSuchElementException if
        // every certificate is excluded.
        Certificate actualCertificate = Iterables.find(certificateList, new Predicate<Certificate>() {
            @Override
            public boolean apply(@Nullable Certificate certificate) {
                String CN = getSubjectCN((X509Certificate) certificate);
                return !certificateParentCNMap.containsValue(CN);
            }
        });

        return (X509Certificate) actualCertificate;
   }

    protected String getSubjectCN(X509Certificate certificate) {
        return getValue(certificate, certificateSubjectRDNMap, "CN");
    }

    protected String getIssuerCN(X509Certificate certificate) {
        return getValue(certificate, certificateIssuerRDNMap, "CN");
    }

    protected String getSubjectSN(X509Certificate certificate) {
        String sn = getValue(certificate, certificateSubjectRDNMap, "SURNAME");
        String n = getValue(certificate, certificateSubjectRDNMap, "GIVENNAME");
        // Null only when both parts are blank; otherwise surname and given name are joined by one
        // space.
        if (StringUtils.isBlank(sn) && StringUtils.isBlank(n)) {
            return null;
        } else {
            return sn + " " + n;
        }
    }

    protected String getValue(X509Certificate certificate, Map<Certificate,ArrayList> certificateRDNMap, String name) {
        return findPart(certificateRDNMap.get(certificate), name);
    }

    /**
     * Returns the CN, followed by ", email" when an email attribute is present.
     */
    protected String getName(X509Certificate certificate, Map<Certificate,ArrayList> certificateRDNMap) {
        String cn = findPart(certificateRDNMap.get(certificate), "CN");
        String email = findPart(certificateRDNMap.get(certificate), "EMAILADDRESS");
        return cn + (StringUtils.isNotBlank(email) ? ", " + email : "");
    }

    protected ArrayList<List> parseDN(X500Principal principal) throws IllegalArgumentException {
        // Maps these OIDs to keywords, so the formatted names show SURNAME= rather than the dotted
        // OID. That keyword form is what findPart searches for.
        Map<String, String> oidMap = new HashMap<String, String>();
        oidMap.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
        oidMap.put("0.9.2342.19200300.100.1.25", "DC");
        oidMap.put("2.5.4.4", "SURNAME");
        oidMap.put("2.5.4.42", "GIVENNAME");

        String dnRFC2253 = principal.getName("RFC2253", oidMap);
        // Quoted values are kept whole here; the splitter below drops their quotes per part.
        String dnRFC1779 = principal.getName("RFC1779", oidMap);

        // Splits the RFC 1779 form when it contains Cyrillic letters, and the RFC 2253 form
        // otherwise.
        Matcher m = pattern.matcher(dnRFC1779);
        String dn = m.find() ? dnRFC1779 : dnRFC2253;

        int sIndex = 0;
        int eIndex = 0;
        char c = '\0';
        // nameValues holds the attributes of the RDN being built; rdnNameArray collects the
        // finished RDNs.
        ArrayList nameValues = new ArrayList();
        ArrayList rdnNameArray = new ArrayList();

        while (sIndex < dn.length()) {
            // split at the next unescaped ',' or '+' outside quotes
            boolean quoted = false;
            for (eIndex = sIndex; eIndex < dn.length(); eIndex++) {
                c = dn.charAt(eIndex);
                if ((c == ',' || c == '+') && !quoted) {
                    break;
                }
                if (c == '"') {
                    quoted = !quoted;
                }
                // A backslash makes the scan skip the next character, so an escaped separator or
                // quote neither ends the part nor toggles quoting.
                if (c == '\\') {
                    eIndex++;
                }
            }
            // Reached only when a backslash is the last character, because the skip then pushes
            // eIndex one past the end.
            if (eIndex > dn.length()) {
                throw new IllegalArgumentException("unterminated escape " + dn);
            }
            if (nameValues != null) {
                nameValues.add(unquoteValue(dn.substring(sIndex, eIndex).trim()));
            }
            // A '+' keeps the next attribute in the same multi-valued RDN; any other stop closes
            // the RDN. At the end of the string, c is the last character read, which closes the
            // final RDN and sets nameValues to null. Example: CN=Ivan+SURNAME=Petrov,O=Org gives
            // [[CN=Ivan, SURNAME=Petrov], [O=Org]].
            if (c != '+') {
                rdnNameArray.add(nameValues);
                if (eIndex != dn.length()) {
                    nameValues = new ArrayList();
                } else {
                    nameValues = null;
                }
            }
            sIndex = eIndex + 1;
        }

        // A DN that is empty or ends with a separator leaves an RDN open and is rejected here.
        if (nameValues != null) {
            throw new IllegalArgumentException("improperly terminated DN " + dn);
        }

        return rdnNameArray;
    }

    protected String unquoteValue(String part) {
        int eq = part.indexOf('=');
        // Drops the surrounding quotes from the value only. O="A, B" becomes O=A, B, and O=""
        // becomes O=. Parts without '=' or without both quotes are returned unchanged.
        if (eq >= 0 && part.length() > eq + 2 && part.charAt(eq + 1) == '"' && part.endsWith("\"")) {
            return part.substring(0, eq + 1) + part.substring(eq + 2, part.length() - 1);
        }
        return part;
    }

    protected String findPart(ArrayList rdnNameArray, String attributeID) {

        String retNamePart = null;
        String namePart = null;
        String searchPart = attributeID + "=";


        if (rdnNameArray != null) {
            for (Object aRdnNameArray : rdnNameArray) {
                ArrayList nameList = (ArrayList) aRdnNameArray;
                // Only the first attribute of each RDN is compared, so in [[CN=Ivan,
                // SURNAME=Petrov]] a search for SURNAME finds nothing. The prefix match is
                // case-sensitive, and the first matching RDN wins.
                namePart = (String) nameList.get(0);
                if (namePart.startsWith(searchPart)) {
                    retNamePart = namePart.substring(searchPart.length());
                    break;
                }
            }
        }

        // Null when no RDN matches or the list itself is null.
        return retNamePart;
    }
}
