/*
 * Static helpers around the CryptoPro CAdES API for checking and rebuilding CMS signatures over a
 * separate data byte array. Verification parses the CMS together with the data and verifies it. It
 * then requires each CAdES-X Long Type 1 signer to carry exactly one signature timestamp and one
 * CAdES-C timestamp. Attaching parses every signature entry from an XML string, collects their
 * signer infos, builds a fresh CMS from the data and swaps those signers in. The remaining helpers
 * stream data into a signature, build a certificate path from the embedded certificates and hash
 * bytes with GOST3411; the path and hash helpers return null on failure instead of throwing.
 */
package com.telsaria.thesis.cryptopro.global;

import com.telsaria.bali.util.Dom4j;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.dom4j.Document;
import org.dom4j.Element;

import ru.CryptoPro.CAdES.CAdESSignature;
import ru.CryptoPro.CAdES.CAdESSigner;
import ru.CryptoPro.CAdES.CAdESType;

public class CryptoProHelper {

    static {
        // These run once at class load, before any method here, and enable fetching CRLs from
        // certificate distribution points for the Sun and IBM providers.
        System.setProperty("com.sun.security.enableCRLDP", "true");
        System.setProperty("com.ibm.security.enableCRLDP", "true");
    }

    public static void verifyCAdESSignature(byte[] cadesCms, byte[] data) throws Exception {
        CAdESSignature cadesSignature = new CAdESSignature(cadesCms, data, null);
        // A failed verification propagates as an exception, so the timestamp checks below run only
        // on signatures that verified.
        cadesSignature.verify(null);

        CAdESSigner[] signers = cadesSignature.getCAdESSignerInfos();

        // Each CAdES-X Long Type 1 signer must carry exactly one signature and one CAdES-C timestamp.
        for (int i = 0; i < signers.length; i++) {
            CAdESSigner signer = signers[i];

            // Signers of any other CAdES type skip the timestamp checks entirely.
            if (signer.getSignatureType().equals(CAdESType.CAdES_X_Long_Type_1)) {
                System.out.println("Check timestamps #" + i + ":");
                TimeStampToken signTimestamp = signer.getSignatureTimestampToken();
                if (signTimestamp == null) {
                    throw new Exception("Signature timestamp is null");
                }
                TimeStampToken cdsCTimestamp = signer.getCAdESCTimestampToken();
                if (cdsCTimestamp == null) {
                    throw new Exception("CAdES-C timestamp is null");
                }

                Collection<TimeStampToken> signTimestampList = signer.getSignatureTimestampTokenList();
                if (signTimestampList == null) {
                    throw new Exception("Signature timestamp list is null");
                }

                // Any size other than 1 throws, so an empty list fails here as well as a list of
                // two or more.
                int sz = signTimestampList.size();
                if (sz != 1) {
                    throw new Exception("It is weird... Size of signature timestamp list is more than 1 (" + sz + ")");
                }

                Collection<TimeStampToken> cdsCTimestampList = signer.getCAdESCTimestampTokenList();
                if (cdsCTimestampList == null) {
                    throw new Exception("CAdES-C timestamp list is null");
                }

                sz = cdsCTimestampList.size();
                if (sz != 1) {
                    throw new Exception("It is weird... Size of CAdES-C timestamp list is more than 1 (" + sz + ")");
                }
            }
        }
    }

    /**
     * Expects an XML root with signatureEntry children, each holding Base64 CMS in a signature
     * element, all signed over the same data; zero entries give an empty signer store.
     */
    public static byte[] getAttachedSignature(byte[] data, String signaturesString) throws Exception {
        Collection<SignerInformation> existCAdESSignerInfos = new ArrayList<SignerInformation>();
        Document document = Dom4j.readDocument(signaturesString);
        Element rootElem = document.getRootElement();
        for (Object element : rootElem.elements("signatureEntry")) {
            // A missing signature element makes elementText return null, so trim throws a
            // NullPointerException here.
            byte[] signature = Base64.decodeBase64(((Element) element).elementText("signature").trim().getBytes());
            CAdESSignature cadesSignature = new CAdESSignature(signature, data, null);
            for (CAdESSigner signer : cadesSignature.getCAdESSignerInfos()) {
                existCAdESSignerInfos.add(signer.getSignerInfo());
            }
        }

        // The new signature streams the data into outSignatureStream, and close must follow the
        // update before the buffer holds the finished CMS.
        CAdESSignature cAdESSignature = new CAdESSignature(false);
        ByteArrayOutputStream outSignatureStream = new ByteArrayOutputStream();
        cAdESSignature.open(outSignatureStream);

        ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
        cadesSignatureUpdate(cAdESSignature, dataStream);

        cAdESSignature.close();

        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(outSignatureStream.toByteArray());
        ByteArrayOutputStream newCMSSignedDataBuffer = new ByteArrayOutputStream();

        // The structure just built is copied with its signers replaced by all signer infos
        // gathered from every entry above.
        CAdESSignature.replaceSigners(arrayInputStream, new SignerInformationStore(existCAdESSignerInfos),
                newCMSSignedDataBuffer);

        return newCMSSignedDataBuffer.toByteArray();
    }

    public static void cadesSignatureUpdate(CAdESSignature cAdESSignature,
                                      InputStream dataStream) throws Exception {
        // Data is read in 1 MiB chunks; the loop stops when read returns -1 or 0, and the stream
        // is left open for the caller.
        int buffer_size = 1024 * 1024;
        byte[] buffer = new byte[buffer_size];
        int read;
        while ((read = dataStream.read(buffer, 0, buffer_size)) > 0)
            cAdESSignature.update(buffer, 0, read);
    }

    public static CertPath getCertPath(byte[] cadesCms, byte[] data) {
        try {
            CAdESSignature cadesSignature = new CAdESSignature(cadesCms, data, null);

            List<Certificate> certList = new LinkedList<Certificate>();

            // A null selector matches every certificate in the store; conversion names the BC
            // provider, so it must be registered, and the list keeps store order as path order.
            for (Object holder : cadesSignature.getCertificateStore().getMatches(null)) {
                certList.add(new JcaX509CertificateConverter().setProvider("BC").getCertificate((X509CertificateHolder) holder));
            }

            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            CertPath certPath = certFactory.generateCertPath(certList);

            return certPath;
        } catch (Exception e) {
            // Any failure, from unparsable CMS to a missing provider, becomes a null result.
            return null;
        }
    }

    public static byte[] digest(byte[] array){
        try {
            // If no installed provider offers GOST3411, the caller gets null rather than an
            // exception.
            MessageDigest digest = MessageDigest.getInstance("GOST3411");
            digest.update(array);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
