/*
 * Builds and verifies CMS signatures through the Kalkan JCE provider, which each public entry
 * point registers with Security before use. generateAttachedSignatureWithAllSigners merges the
 * signer infos and certificate chains of several detached signatures, given as XML, into one
 * attached signature file in the configured temp directory. verifyCMSSignature checks the chain's
 * validity dates, compares the chain's root with a JRE keystore entry, and asks an OCSP service
 * about the user certificate. It then verifies each signer cryptographically. getCertPath
 * completes a single-certificate chain by downloading issuers from Authority Information Access
 * links through generateCertificateFromUrl. Failures are logged and returned as "", false or null
 * instead of being thrown.
 */
package com.telsaria.thesis.cryptopro.global.kazakhstands;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.thesis.cryptopro.global.OpenDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERIA5String;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DEROutputStream;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.AccessDescription;
import kz.gov.pki.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.pki.kalkan.asn1.x509.GeneralName;
import kz.gov.pki.kalkan.asn1.x509.X509Extension;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.SignerId;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.ocsp.BasicOCSPResp;
import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.OCSPException;
import kz.gov.pki.kalkan.ocsp.OCSPReq;
import kz.gov.pki.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.kalkan.ocsp.RevokedStatus;
import kz.gov.pki.kalkan.ocsp.SingleResp;
import kz.gov.pki.kalkan.ocsp.UnknownStatus;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Class is used for Kazakhstan digital signatures generation and verification.
 */
public class KazakhstanDSHelper {

    protected static Log log = LogFactory.getLog(KazakhstanDSHelper.class);

    /**
     * Read once when the class loads; supplies the keystore password, the root aliases, the OCSP
     * URL and the HTTP method used below.
     */
    protected static KazakhstanDSConfig kazakhConf = AppBeans.get(Configuration.class)
            .getConfig(KazakhstanDSConfig.class);

    /**
     * Overwritten by every generateExtensions call; the nonce comparison in
     * isOcspCheckCompleteSuccessfully reads the nonce back from the encoded request, not from this
     * field.
     */
    protected static byte[] nonce;


    /**
     * Here concatenating all DSs into one file as attached signatures.
     *
     * @param dataSource is the source data which has been signed
     * @param signaturesString represents digital signatures as string in XML
     * @return path to the file which contains concatenated digital signatures as attached signature
     */
    public static String generateAttachedSignatureWithAllSigners(OpenDataSource dataSource,
                                                                 String signaturesString) {
        try {
            // Security.addProvider returns -1 when a provider of that name is already installed,
            // so calling this on every invocation adds no duplicates.
            Provider provider = new KalkanProvider();
            Security.addProvider(provider);
            Configuration configuration = AppBeans.get("cuba_Configuration");
            String tempDirPath = configuration.getConfig(GlobalConfig.class).getTempDir();
            // A trailing separator is required because the file name is appended by plain string
            // concatenation.
            if (!tempDirPath.endsWith(File.separator)) {
                tempDirPath += File.separator;
            }
            CMSSignedData signedData = null;
            Collection<SignerInformation> existSignerInfos = new ArrayList<>();
            // Each signatureEntry child must hold a base64 signature element; trim drops
            // surrounding whitespace from the XML text before decoding.
            Document document = Dom4j.readDocument(signaturesString);
            Element rootElem = document.getRootElement();
            Collection certificateStoreList = new ArrayList();
            for (Object element : rootElem.elements("signatureEntry")) {
                byte[] signature = Base64.decodeBase64(((Element)element).elementText("signature").trim().getBytes());
                signedData = new CMSSignedData(signature);
                // Existing signer infos are copied unchanged, so their original signature values
                // are kept rather than re-signed.
                for (Object signer : signedData.getSignerInfos().getSigners()) {
                    existSignerInfos.add((SignerInformation) signer);
                }
                // Parses the signature again and may fetch issuer certificates over the network;
                // an entry whose path cannot be built still contributes its signers but no
                // certificates.
                CertPath certPath = getCertPath(signature);

                if (certPath != null) {
                    // Certificates shared by several entries are added once per entry, because the
                    // collection is a list.
                    certificateStoreList.addAll(certPath.getCertificates());
                }
            }
            CertStore completedCertStore = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(new ArrayList(certificateStoreList)),
                    provider.getName());

            File attachedSignatureAsFile = new File(tempDirPath + UUID.randomUUID().toString() + ".sig");

            CMSSignedDataGenerator signGenerator = new CMSSignedDataGenerator();
            signGenerator.addCertificatesAndCRLs(completedCertStore);
            signGenerator.addSigners(new SignerInformationStore(existSignerInfos));
            CMSSignedData attachedSignature;
            // The whole content is read into memory; the true flag encapsulates it, which is what
            // makes the result an attached signature.
            try (InputStream dataStream = dataSource.getOpenDataStream()) {
                attachedSignature = signGenerator
                        .generate(new CMSProcessableByteArray(IOUtils.toByteArray(dataStream)), true,
                                provider.getName());
            }

            // The encoded signature is read back as one ASN.1 object and written through
            // DEROutputStream, so the file holds its DER encoding.
            try (FileOutputStream out = new FileOutputStream(attachedSignatureAsFile);
                 ASN1InputStream asn1 = new ASN1InputStream(attachedSignature.getEncoded())) {
                DEROutputStream dos = new DEROutputStream(out);
                dos.writeObject(asn1.readObject());
                dos.flush();
                dos.close();
            }
            return attachedSignatureAsFile.getAbsolutePath();
        } catch (GeneralSecurityException | CMSException | IOException | FileStorageException e) {
            log.error("File generation failed", e);
        }
        // Reached only after a logged failure; callers have to treat an empty string as "no file".
        return "";
    }

    /**
     * This method doing full digital signature verification by calling methods for user certificate, NCA certificate,
     * CA certificate and OCSP checking.
     *
     * @param source is source file which is signed
     * @param certPath is user certification path
     * @param signature is current digital signature
     * @return true if all certificates are valid.
     */
    public static boolean verifyCMSSignature(InputStream source, CertPath certPath, byte[] signature) {
        try {
            Provider provider = new KalkanProvider();
            Security.addProvider(provider);

            // Detached verification: the signed content comes from source and only the signature
            // bytes come from signature.
            CMSSignedData signedData = new CMSSignedData(
                    new CMSProcessableByteArray(IOUtils.toByteArray(source)), signature);
            CertStore certs = signedData.getCertificatesAndCRLs("Collection", provider.getName());
            // A supplied certPath takes precedence over the embedded certificates. Either list is
            // indexed positionally below as user, issuing and root certificate, so its order
            // matters.
            List<Certificate> certList = new ArrayList<>(certPath != null
                    ? certPath.getCertificates() : certs.getCertificates(null));
            // At least three certificates are required. For example, a signature that embeds only
            // the user certificate, with a null certPath, gives size 1 and is rejected.
            boolean overAllResult = certList.size() > 2;

            if (overAllResult) {
                X509Certificate userCert = (X509Certificate) certList.get(0);
                X509Certificate ncaCert = (X509Certificate) certList.get(1);
                X509Certificate caCert = (X509Certificate) certList.get(2);

                //certificates validating by date
                for (Certificate certificate : certList) {
                    Date currentDate = new Date();
                    Date notBefore = ((X509Certificate) certificate).getNotBefore();
                    Date notAfter = ((X509Certificate) certificate).getNotAfter();
                    // A certificate passes only when notBefore <= now < notAfter; the equals test
                    // excludes the exact notAfter instant.
                    boolean isDateValid = !currentDate.before(notBefore) && !currentDate.after(notAfter)
                            && !currentDate.equals(notAfter);

                    if (!isDateValid) {
                        log.error(String.format("Certificate's date validate has not passed, " +
                                        "current date: %s and certificates not before: %s / not after: %s",
                                currentDate, notBefore, notAfter));
                        return false;
                    }
                }
                // Checks run from cheapest to most costly: dates, then the local root comparison,
                // then the OCSP network call, then signer verification. The first failure returns
                // without running the later ones.
                if (!isTrustedCertificateValid(caCert)) {
                    return false;
                }
                if (!isOcspCheckCompleteSuccessfully(userCert, ncaCert)) {
                    return false;
                }
                SignerInformationStore signersStore = signedData.getSignerInfos();

                for (Object o : signersStore.getSigners()) {
                    SignerInformation signer = (SignerInformation) o;
                    SignerId signerConstraints = signer.getSID();
                    // Matching certificates come from the signature's embedded store, not from
                    // certPath, even when certPath was supplied.
                    Collection certCollection = certs.getCertificates(signerConstraints);
                    Iterator certIt = certCollection.iterator();

                    while (certIt.hasNext()) {
                        X509Certificate certificate = (X509Certificate)certIt.next();
                        // The && short-circuits, so once one verification fails the remaining
                        // verify calls are skipped and false is kept.
                        overAllResult = overAllResult && signer.verify(certificate, provider.getName());
                    }
                }
                return overAllResult;
            } else {
                log.error("Certificates chain is not filled.");
                return false;
            }
        } catch (IOException | CertStoreException | NoSuchAlgorithmException |
                CertificateNotYetValidException | CertificateExpiredException |
                NoSuchProviderException | CMSException e) {
            log.error("Certificates validation failed", e);
        }
        return false;
    }

    /**
     * Find at JRE trusted certificate keystore Kazakhstan trusted root certificate and compare to the certificate which
     * is built by cert path to check if it's valid.
     *
     * @param caCert is a CA Root certificate which has been built by cert path.
     * @return true if it's valid, false if it's not
     */
    protected static boolean isTrustedCertificateValid(X509Certificate caCert) {
        try {
            // Points at the JRE's default cacerts file; replace converts only the literal suffix
            // to the platform separator.
            String filename = System.getProperty("java.home") +
                    "/lib/security/cacerts".replace('/', File.separatorChar);
            FileInputStream is = new FileInputStream(filename);
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = kazakhConf.getJreCertPathPassword();
            keystore.load(is, password.toCharArray());
            final String alias;

            // The alias is chosen from the root's signature algorithm name. GOST is tested before
            // RSA, and a name containing neither is rejected.
            if (caCert.getSigAlgName().contains("GOST")) {
                alias = kazakhConf.getRootGostAlias();
            } else {
                if (caCert.getSigAlgName().contains("RSA")) {
                    alias = kazakhConf.getRootRsaAlias();
                } else {
                    log.error("Unsupported Root Certificate's algorithm");
                    return false;
                }
            }
            if (keystore.containsAlias(alias)) {
                X509Certificate trustedCaCertificate = (X509Certificate) keystore.getCertificate(alias);
                // Certificate.equals compares the encoded forms, so the keystore entry must be
                // byte-identical to the root taken from the chain.
                if (!trustedCaCertificate.equals(caCert)) {
                    log.error(String.format("Trusted certificate with alias %s in JRE keystore " +
                            "isn't equals to trusted certificate built by TEZIS cert path.", alias));
                    return false;
                }
                return true;
            } else {
                log.error(String.format("JRE keystore does not contain Root Trusted Certificate with alias %s. " +
                        "Ask your System Administrator to add it", alias));
                return false;
            }
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            log.error("Trusted certificate validation failed", e);
        }
        return false;
    }

    /**
     * Building of the path of certificates from digital signature to root certificate
     * because of the fact that storage (certStore) does not have the full chain of certificates.
     *
     * @param signature is signature represented as byte array
     * @return certificates chain CertPath or null if any error has occured
     */
    public static CertPath getCertPath(byte[] signature) {
        try {
            Provider provider = new KalkanProvider();
            Security.addProvider(provider);
            CMSSignedData signedData = new CMSSignedData(signature);

            CertStore certs = signedData.getCertificatesAndCRLs("Collection", provider.getName());
            // A null selector returns every certificate embedded in the signature.
            List<Certificate> signedDataCertificates = new ArrayList<>(certs.getCertificates(null));

            //If certificate is only one, we should try to build it to get the full chain
            X509Certificate certFromUrl = null;
            // Only a lone certificate is extended. Two or more embedded certificates are returned
            // as they are, and zero gives an empty path.
            if (signedDataCertificates.size() == 1) {
                X509Certificate certificate = (X509Certificate) signedDataCertificates.get(0);
                do {
                    // getExtensionValue returns the extension wrapped in an OCTET STRING, hence
                    // two decoding steps: first the outer octet string, then the
                    // AuthorityInformationAccess inside it.
                    byte[] extensionValue = certificate.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());

                    DEROctetString oct = (DEROctetString) new ASN1InputStream(
                            new ByteArrayInputStream(extensionValue)
                    ).readObject();

                    AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                            new ASN1InputStream(oct.getOctets()).readObject());

                    //Find a proper access description and get info from it
                    AccessDescription[] accessDescriptions = aia.getAccessDescriptions();

                    // The label lets the loop stop at the first location of tag 6, the kind whose
                    // name is read as an IA5 string and used as a URL.
                    findCert:
                    for(AccessDescription accessDescription : accessDescriptions){
                        GeneralName generalName = accessDescription.getAccessLocation();

                        if (generalName.getTagNo() == 6) {
                            //And in the access description is a link to a certificate file
                            certFromUrl = generateCertificateFromUrl(DERIA5String.
                                    getInstance(generalName.getName()).getString());
                            // A failed download leaves certFromUrl null, so the certificate is not
                            // replaced and the check below ends the loop.
                            if (certFromUrl != null) {
                                certificate = certFromUrl;
                                signedDataCertificates.add(certificate);
                            }
                            //Only the first link is used
                            break findCert;
                        }
                    }
                    // The walk continues only while the newly fetched issuer carries its own AIA
                    // extension. For example, user → intermediate (has AIA) → root (no AIA) yields
                    // a list of three certificates.
                    if (certificate.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId()) != null
                            && certFromUrl != null) {
                        //The issuer certificate has a link too, so follow it
                        continue;
                    }
                    //No more links to follow
                    break;
                } while (true);
            }
            // The list order is preserved: the signed certificate first, then each downloaded
            // issuer. This matches the user/NCA/root indexing used by verifyCMSSignature.
            return CertificateFactory.getInstance("X.509").generateCertPath(signedDataCertificates);
        } catch (CertificateException | CMSException | NoSuchAlgorithmException | NoSuchProviderException
                | CertStoreException | IOException e) {
            log.error("Error while trying to build certification path", e);
        }
        return null;
    }


    /**
     * Generating a certificate from link.
     *
     * @param url is link to the certificate
     * @return generated from url X.509 certificate or a null if any error has occured
     */
    protected static X509Certificate generateCertificateFromUrl(String url) {
        try {
            URL kzGovernment = new URL(url);

            // openConnection does not connect; reading the header below performs the request, and
            // a Location header replaces the URL once, so only one redirect hop is followed.
            URLConnection connection = kzGovernment.openConnection();

            //Processing certificate's link redirection
            String redirect = connection.getHeaderField("Location");
            if (redirect != null) {
                kzGovernment = new URL(redirect);
            }
            ReadableByteChannel rbc = Channels.newChannel(kzGovernment.openStream());
            // The last path segment is appended after a random UUID, so the temp file keeps the
            // remote file's name and extension while avoiding clashes.
            String fileName = FilenameUtils.getName(kzGovernment.getPath());
            Configuration configuration = AppBeans.get("cuba_Configuration");
            String tempDirPath = configuration.getConfig(GlobalConfig.class).getTempDir();

            if (!tempDirPath.endsWith(File.separator)) {
                tempDirPath += File.separator;
            }
            String resultFileName = tempDirPath + UUID.randomUUID().toString() + fileName;
            FileOutputStream fos = new FileOutputStream(resultFileName);

            // Long.MAX_VALUE as the count makes transferFrom copy until the stream ends.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);

            // The certificate is parsed with the KALKAN provider from the downloaded file, not
            // from the network stream.
            return (X509Certificate) CertificateFactory.getInstance("X.509", "KALKAN")
                    .generateCertificate(new FileInputStream(resultFileName));
        } catch (CertificateException | FileNotFoundException | MalformedURLException | NoSuchProviderException e) {
            log.error(String.format("There has been an error during the certificate generation from the url %s",
                    url), e);
        } catch (IOException e) {
            log.error("Internet issues. Please, contact your system administrator for help", e);
        }
        return null;
    }

    /**
     * Making verification user certificate request to external OCSP service.
     *
     * @param cert - user certificate.
     * @param caCert - user certificate's issuer.
     * @return true if response status is correct.
     */
    protected static boolean isOcspCheckCompleteSuccessfully(X509Certificate cert, X509Certificate caCert) {
        String ocspUrl = kazakhConf.getOcspUrl();

        boolean result = false;  // Default value = false

        try {
            // The request identifies the user certificate by its serial number together with
            // issuer hashes computed with the GOST 34.311 algorithm.
            byte[] ocspReq = getOcspPackage(cert.getSerialNumber(), caCert, CertificateID.HASH_GOST34311);
            String b64Req = new String(Base64.encodeBase64(ocspReq));
            HttpURLConnection con;
            // Only the GET branch uses this URL, where the base64 request forms the last path
            // segment; it is built for POST too.
            String getUrl = ocspUrl + "/" + b64Req;
            String httpRequestMethod = kazakhConf.getHttpRequestMethod();
            // The configured method must be exactly "GET" or "POST", compared case-sensitively.
            // Any other value returns false before any network call.
            if ("GET".equals(httpRequestMethod)) {
                //Using GET request for the OCSP operation
                URL url = new URL(getUrl);
                con = (HttpURLConnection) url.openConnection();
            } else {
                if ("POST".equals(httpRequestMethod)) {
                    //Using POST request for the OCSP operation
                    URL url = new URL(ocspUrl);
                    con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setRequestMethod(httpRequestMethod);
                    con.setRequestProperty("Content-Type", "application/ocsp-request");
                    OutputStream os = con.getOutputStream();
                    os.write(ocspReq);
                    os.close();
                } else {
                    log.info("There is unsupported HTTP request method, unable to build OCSP request");
                    return false;
                }
            }

            InputStream in = con.getInputStream();
            OCSPResp response = new OCSPResp(in);
            in.close();

            // Only status 0 proceeds; any other status is thrown as OCSPException and ends as
            // false in the catch below.
            if (response.getStatus() == 0) {
                BasicOCSPResp brep = (BasicOCSPResp) response.getResponseObject();
                // The responder's signature is checked before any content of the response is used.
                if (!isOcspResponseSignatureValid(brep, caCert)) {
                    log.error("OCSP Response signature is not valid");
                    con.disconnect();
                    return false;
                }
                byte[] respNonceExt = brep.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());

                // The nonce comparison runs only when the responder echoes a nonce, so a response
                // without one is accepted. Both extensions are unwrapped one level, so the
                // compared bytes are the same inner encoding on each side. A nonce in the response
                // when the request had none gives reqExtV null and a mismatch.
                if (respNonceExt != null) {
                    ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
                    DERObject derObj = asn1In.readObject();
                    asn1In.close();
                    byte[] extV = DEROctetString.getInstance(derObj).getOctets();
                    byte[] reqNonceExt = new OCSPReq(ocspReq)
                            .getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
                    byte[] reqExtV = null;
                    if (reqNonceExt != null) {
                        asn1In = new ASN1InputStream(reqNonceExt);
                        reqExtV = DEROctetString.getInstance(asn1In.readObject()).getOctets();
                        asn1In.close();
                    }
                    if (!Arrays.equals(extV, reqExtV)) {
                        log.error("OCSP Response nonce does not match the request nonce");
                        con.disconnect();
                        return false;
                    }
                }

                SingleResp[] singleResps = brep.getResponses();
                // Only the first single response is read, matching the one certificate ID that
                // getOcspPackage puts in the request.
                SingleResp singleResp = singleResps[0];
                Object status = singleResp.getCertStatus();

                // A null status is the only outcome that sets result to true. Revoked and unknown
                // statuses leave it false, and any other status object also leaves it false.
                if (status == null) {
                    result = true;
                }

                if (status instanceof RevokedStatus) {
                    log.error("OCSP Response is REVOKED");
                    if (((RevokedStatus) status).hasRevocationReason()) {
                        log.error("Time: " + ((RevokedStatus) status).getRevocationTime());
                        log.error("Reason: " + ((RevokedStatus) status).getRevocationReason());
                    }
                    result = false;
                }

                if (status instanceof UnknownStatus) {
                    log.error("OCSP Response is UNKNOWN");
                    result = false;
                }
                con.disconnect();

            } else {
                throw new OCSPException("Unsuccessful request. Status: " + response.getStatus());
            }
            return result;

        } catch (Exception e) {
            log.error("OCSP check failed", e);
        }
        return false;
    }

    /**
     * Checks the OCSP response signature made either by the issuer itself or by an OCSP signing
     * certificate issued by it.
     */
    private static boolean isOcspResponseSignatureValid(BasicOCSPResp brep, X509Certificate caCert)
            throws Exception {
        // The response is first tried as signed directly by the issuer's key. An OCSPException
        // here is logged at debug level and falls through to the delegated responder certificates.
        try {
            if (brep.verify(caCert.getPublicKey(), "KALKAN")) {
                return true;
            }
        } catch (OCSPException e) {
            log.debug("OCSP Response is not signed by the issuer certificate", e);
        }
        X509Certificate[] responderCerts = brep.getCerts("KALKAN");
        if (responderCerts == null) {
            return false;
        }
        // A responder certificate is accepted only if its extended key usage lists the OID checked
        // below, it is signed by caCert, it is currently valid, and its key verifies the response.
        // The first candidate passing all four checks returns true.
        for (X509Certificate responderCert : responderCerts) {
            List<String> usages = responderCert.getExtendedKeyUsage();
            if (usages == null || !usages.contains("1.3.6.1.5.5.7.3.9")) {
                continue;
            }
            try {
                responderCert.verify(caCert.getPublicKey(), "KALKAN");
                responderCert.checkValidity();
                if (brep.verify(responderCert.getPublicKey(), "KALKAN")) {
                    return true;
                }
            } catch (GeneralSecurityException | OCSPException e) {
                log.debug("OCSP responder certificate is not accepted", e);
            }
        }
        return false;
    }

    /**
     * Constructing an OCSP request package for sending it to external OCSP service.
     *
     * @param serialNr - user certificate serial number.
     * @param cacert - user certificate's issuer.
     * @param hashAlg - CA certificate haching algorithm (e.g. GOST 34.311 or SHA-1).
     * @return OCSP request as a byte array.
     * @throws Exception - if the request cannot be built
     */
    protected static byte[] getOcspPackage(BigInteger serialNr, Certificate cacert, String hashAlg)
            throws Exception {
        // Builds a request for exactly one certificate ID and attaches a fresh nonce extension
        // each time.
        OCSPReqGenerator gen = new OCSPReqGenerator();
        // CertificateID hashes the issuer's name and key with hashAlg and pairs them with the
        // serial number.
        CertificateID certId = new CertificateID(hashAlg, (X509Certificate) cacert, serialNr, "KALKAN");
        gen.addRequest(certId);
        gen.setRequestExtensions(generateExtensions());
        OCSPReq req = gen.generate();
        return req.getEncoded();
    }

    /**
     * Generating crypto-random Nonce number for every request.
     * Nonce should be unique for every request to external OCSP service
     *
     * @return unique (crypto-secured) X509Extensions value
     */
    protected static X509Extensions generateExtensions() {
        // Eight random bytes are wrapped twice in octet strings. The inner one is the nonce value
        // and its encoding becomes the body of the non-critical extension, which is why the
        // response check unwraps exactly one level before comparing.
        SecureRandom sr = new SecureRandom();
        nonce = new byte[8];
        sr.nextBytes(nonce);
        Hashtable exts = new Hashtable();
        X509Extension nonceext = new X509Extension(false, new DEROctetString(new DEROctetString(nonce)));
        exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceext);
        return new X509Extensions(exts);
    }
}
