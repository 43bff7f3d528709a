/*
 * Each public operation has its own path. loadBanks downloads the directory, unzips it when it is
 * an archive and decodes it with the charset its XML declaration names. It compares the text's MD5
 * hex digest with the saved one, parses it, writes the banks in one transaction and only then
 * saves the digest. loadRegions calls the SOAP operation, turns the returned DOM into one
 * name-to-text map per region and writes those maps in a transaction. Banks are linked only to
 * regions already stored, so loading regions first lets banks find theirs.
 */
package com.telsaria.thesis.core.app.bankloader;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.bankloader.data.BankInfo;
import com.telsaria.thesis.core.app.bankloader.data.BankInfoAll;
import com.telsaria.thesis.core.app.bankloader.parser.BankInfoParser;
import com.telsaria.thesis.core.app.bankloader.ws.CreditOrgInfoSoap;
import com.telsaria.thesis.core.app.bankloader.ws.RegionsEnumXMLResponse;
import com.telsaria.thesis.core.config.BankLoaderConfig;
import com.telsaria.thesis.core.entity.Bank;
import com.telsaria.thesis.core.entity.BankRegion;
import com.telsaria.thesis.core.global.ServerCbrIsNotAvailableException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the central bank's BIC directory and its regions into the banks and bank regions reference books.
 * The directory (an XML document, alone or zipped) is read from {@code df.bankInfoUri}; the regions come from the
 * central bank's credit organisations SOAP service ({@code CreditOrgInfoSoap.regionsEnumXML}) at the application
 * property {@code df.creditOrgInfoUri}. A bank is found by its BIC and a region by its code; what was loaded is
 * marked "uploaded from the central bank". The digest of the last directory loaded is kept in
 * {@code thesis.bankLoaderServiceLastVersion}: an unforced load of the same directory changes nothing.
 */
@Component("docflow_BankLoaderManager")
public class BankLoaderManager implements BankLoaderManagerMBean {

    /**
     * Sixty seconds, used separately as the connect and the read timeout by both the directory
     * download and the SOAP call.
     */
    protected static final int TIMEOUT_MS = 60000;
    protected static final String NAMESPACE = "http://web.cbr.ru/";
    /**
     * Captures the name in the declaration's encoding attribute, in single or double quotes, e.g.
     * encoding="UTF-8" gives UTF-8; only letters, digits, dot, underscore and hyphen can match.
     */
    protected static final Pattern XML_ENCODING = Pattern.compile("encoding=[\"']([A-Za-z0-9._-]+)[\"']");

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Configuration configuration;

    protected Log log = LogFactory.getLog(BankLoaderManager.class);

    @Override
    public String loadBanks(boolean force) throws ServerCbrIsNotAvailableException {
        BankLoaderConfig config = configuration.getConfig(BankLoaderConfig.class);
        // isNotTrue treats an unset (null) flag as off too, so loading runs only when the flag is
        // explicitly true.
        if (BooleanUtils.isNotTrue(config.getEnabledBankLoaderService())) {
            return "Bank loading is switched off (df.enabledBankLoaderService)";
        }
        String xml = readDirectory(config.getBankInfoUri());
        // The digest is taken over the decoded text, so the same XML delivered again, or zipped
        // again, compares equal.
        String version = DigestUtils.md5Hex(xml);
        // Checked before parsing, so an unchanged directory is never parsed; force skips the
        // check, but the digest is still saved afterwards.
        if (!force && version.equals(config.getBankLoaderServiceLastVersion())) {
            return "The bank directory has not changed since the last load";
        }
        BankInfoAll infos;
        try {
            infos = new BankInfoParser(xml).parse();
        } catch (Exception e) {
            log.error("The bank directory can't be read", e);
            throw new ServerCbrIsNotAvailableException();
        }
        if (infos == null) {
            throw new ServerCbrIsNotAvailableException();
        }
        // All reads and changes happen in one transaction; counts[0] is the number of created
        // banks and counts[1] the number of updated ones.
        int[] counts = persistence.callInTransaction(em -> storeBanks(em, infos.getInfos()));
        // Saved only after the transaction has returned, so a failed store keeps the old digest
        // and the same directory is not skipped next time.
        config.setBankLoaderServiceLastVersion(version);
        String report = String.format("Banks loaded: %d new, %d updated", counts[0], counts[1]);
        log.info(report);
        return report;
    }

    @Override
    public String loadRegions() throws ServerCbrIsNotAvailableException {
        String url = AppContext.getProperty("df.creditOrgInfoUri");
        if (StringUtils.isBlank(url)) {
            return "No address of the central bank's service (df.creditOrgInfoUri)";
        }
        List<Map<String, String>> regions = new ArrayList<>();
        try {
            // The service is described by the WSDL resource bundled next to this class; only its
            // endpoint address is replaced by the configured URL below.
            CreditOrgInfoSoap port = Service.create(getClass().getResource("ws/CreditOrgInfo.wsdl"),
                    new QName(NAMESPACE, "CreditOrgInfo")).getPort(new QName(NAMESPACE, "CreditOrgInfoSoap"), CreditOrgInfoSoap.class);
            Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
            // Keys of the JAX-WS reference implementation; both get the same sixty seconds.
            requestContext.put("com.sun.xml.ws.connect.timeout", TIMEOUT_MS);
            requestContext.put("com.sun.xml.ws.request.timeout", TIMEOUT_MS);
            RegionsEnumXMLResponse.RegionsEnumXMLResult result = port.regionsEnumXML();
            // A null result yields no regions, so the store still runs and reports zero new and
            // zero updated; non-element content such as text is skipped.
            for (Object item : result == null ? new ArrayList<>() : result.getContent()) {
                if (item instanceof Element) {
                    collectRegions((Element) item, regions);
                }
            }
        } catch (WebServiceException e) {
            log.error("The central bank's service is not available at " + url, e);
            throw new ServerCbrIsNotAvailableException();
        }
        int[] counts = persistence.callInTransaction(em -> storeRegions(em, regions));
        String report = String.format("Regions loaded: %d new, %d updated", counts[0], counts[1]);
        log.info(report);
        return report;
    }

    /** The directory's XML: the answer itself, or the first XML file of a zip archive. */
    protected String readDirectory(String uri) throws ServerCbrIsNotAvailableException {
        byte[] bytes;
        try {
            URLConnection connection = new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Only HTTP connections have a status to check; for other URL schemes the stream is
            // read directly. Any final status other than 200 fails the load.
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                bytes = IOUtils.toByteArray(in);
            }
            // A zip archive begins with the bytes 'P' 'K'; anything else, including input shorter
            // than two bytes, is taken as plain XML.
            if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
                bytes = unzipXml(bytes);
            }
        } catch (IOException e) {
            log.error("The bank directory is not available at " + uri, e);
            throw new ServerCbrIsNotAvailableException();
        }
        // Up to 200 bytes are read as ISO-8859-1, one char per byte, only to find the declaration;
        // a missing, unmatched or unsupported encoding falls back to UTF-8.
        String head = new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.ISO_8859_1);
        Matcher matcher = XML_ENCODING.matcher(head);
        Charset charset = matcher.find() && Charset.isSupported(matcher.group(1)) ? Charset.forName(matcher.group(1))
                : StandardCharsets.UTF_8;
        // the parser reads characters: the declaration's encoding has been applied
        return new String(bytes, charset).replaceFirst("^\\uFEFF", "");
    }

    /**
     * Returns the content of the first non-directory entry whose name ends in .xml in any letter
     * case, ignoring later entries; an archive without such an entry fails as an I/O error, which
     * readDirectory reports as unavailability.
     */
    protected byte[] unzipXml(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".xml")) {
                    // Reads only up to the end of the current entry, not the rest of the archive.
                    return IOUtils.toByteArray(in);
                }
            }
        }
        throw new IOException("No XML file in the bank directory's archive");
    }

    /** Each element with an RGID child is a region: its children's texts by lower-case name. */
    protected void collectRegions(Element element, List<Map<String, String>> regions) {
        Map<String, String> values = new HashMap<>();
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
                // getLocalName is null for nodes built without namespace awareness, so the node
                // name is used instead; when several children share a name the last one's text
                // wins, and blank texts are stored as null.
                values.put(StringUtils.defaultString(node.getLocalName(), node.getNodeName()).toLowerCase(),
                        StringUtils.trimToNull(node.getTextContent()));
            }
        }
        // The children of a region element are not searched further; any other element is searched
        // recursively. For example, a root holding two elements, each with RGID, NAME and CODE
        // children, yields two maps.
        if (values.containsKey("rgid")) {
            regions.add(values);
        } else {
            for (Element child : children) {
                collectRegions(child, regions);
            }
        }
    }

    /**
     * Matches regions by rgid against all stored ones; counts[0] is the number of created regions
     * and counts[1] the number of updated ones.
     */
    protected int[] storeRegions(EntityManager em, List<Map<String, String>> regions) {
        int[] counts = new int[2];
        Map<String, BankRegion> byRegId = new HashMap<>();
        for (BankRegion region : em.createQuery("select r from df$BankRegion r", BankRegion.class).getResultList()) {
            if (region.getRegId() != null) {
                byRegId.put(region.getRegId(), region);
            }
        }
        for (Map<String, String> values : regions) {
            BankRegion region = byRegId.get(values.get("rgid"));
            if (region == null) {
                region = metadata.create(BankRegion.class);
                region.setRegId(values.get("rgid"));
                em.persist(region);
                // Registered at once, so a later entry with the same rgid reuses this entity and
                // counts as an update instead of persisting a duplicate.
                byRegId.put(region.getRegId(), region);
                counts[0]++;
            } else {
                counts[1]++;
            }
            // Values are cut to 200, 9 and 9 characters; a missing child sets its field to null,
            // overwriting the stored value.
            region.setName(StringUtils.left(values.get("name"), 200));
            region.setCode(StringUtils.left(values.get("code"), 9));
            region.setOkato(StringUtils.left(values.get("okato"), 9));
            region.setUploadFromCbr(true);
        }
        return counts;
    }

    /** Banks created or updated by BIC, each with its region (by OKATO or code) and then its parent bank. */
    protected int[] storeBanks(EntityManager em, List<BankInfo> infos) {
        int[] counts = new int[2];
        // Copied into a mutable list because newly persisted banks are added to it for the later
        // lookups by BIC.
        List<Bank> banks = new ArrayList<>(em.createQuery("select b from df$Bank b", Bank.class).getResultList());
        Map<String, BankRegion> regions = new HashMap<>();
        for (BankRegion region : em.createQuery("select r from df$BankRegion r", BankRegion.class).getResultList()) {
            // A key that is the code of one region and the OKATO of another maps to the OKATO's
            // region, because codes use putIfAbsent and OKATOs use put: code "45" of A and OKATO
            // "45" of B give B. For equal codes the first region read wins; for equal OKATOs the
            // last wins.
            if (region.getCode() != null) {
                regions.putIfAbsent(region.getCode(), region);
            }
            if (region.getOkato() != null) {
                regions.put(region.getOkato(), region);
            }
        }
        for (BankInfo info : infos) {
            // A linear search for each entry, so the work grows with the number of stored banks
            // times the number of entries.
            Bank bank = CollectionUtils.find(banks, BankLoaderManagerUtils.createBankBicPredicate(info.getBic()));
            if (bank == null) {
                bank = metadata.create(Bank.class);
                bank.setBik(info.getBic());
                em.persist(bank);
                banks.add(bank);
                counts[0]++;
            } else {
                counts[1]++;
            }
            bank.setName(StringUtils.left(info.getName(), 200));
            bank.setAddress(StringUtils.left(info.getAddress(), 300));
            bank.setCorAccount(info.getCorAccount());
            // A region key that matches no stored region leaves the bank's current region
            // unchanged rather than clearing it.
            if (info.getRegion() != null && regions.containsKey(info.getRegion())) {
                bank.setBankRegion(regions.get(info.getRegion()));
            }
            bank.setUploadFromCbr(true);
        }
        // Parents are set in a second pass, once a bank exists for every entry, so a parent listed
        // after its branch is still found. The first pass guarantees the branch's bank is found. A
        // parent BIC matching no bank sets the parent to null, and an entry without a parent BIC
        // keeps its old parent.
        for (BankInfo info : infos) {
            if (info.getParentBic() != null) {
                Bank bank = CollectionUtils.find(banks, BankLoaderManagerUtils.createBankBicPredicate(info.getBic()));
                bank.setParentBank(CollectionUtils.find(banks, BankLoaderManagerUtils.createBankBicPredicate(info.getParentBic())));
            }
        }
        return counts;
    }
}
