/*
 * Verifies, inspects and merges CAdES signatures using the CryptoPro CAdES library and Bouncy
 * Castle types. verifyCAdESSignature checks a detached signature against its data, and for XLT1
 * signers it also requires one valid signature timestamp and one CAdES-C timestamp.
 * generateAttachedSignatureWithAllSigners reads several detached signatures from XML and gathers
 * their signer infos and certificates. It writes an attached container holding the data and
 * certificates, then puts the gathered signers into a second temp file and returns that file's
 * path. The other methods build cert paths, compute GOST digests by OID and stream data into a
 * signature in 1 MB chunks.
 */
package com.telsaria.thesis.cryptopro.global.cryptopro;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.thesis.cryptopro.global.OpenDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.dom4j.Document;
import org.dom4j.Element;

import ru.CryptoPro.CAdES.CAdESSignature;
import ru.CryptoPro.CAdES.CAdESSigner;
import ru.CryptoPro.CAdES.CAdESSignerXLT1;

public class CryptoProHelper {

    private static Log log = LogFactory.getLog(CryptoProHelper.class);

    static {
        // These JVM-wide properties turn on CRL distribution point lookups in the Sun and IBM
        // certificate path validators; the static block runs once at class load, so it takes
        // effect before any verification here.
        System.setProperty("com.sun.security.enableCRLDP", "true");
        System.setProperty("com.ibm.security.enableCRLDP", "true");
    }

    /**
     * Метод для проверки подписи
     * @param cadesCms - контейнер с подписью
     * @param data - подписанные данные
     * @throws Exception - в случае если подпись не прошла валидацию или цепочка невалидна
     */
    public static void verifyCAdESSignature(InputStream cadesCms,
                                            InputStream data) throws Exception {
        // A null certificate collection leaves chain building to whatever the signature container
        // and library provide.
        verifyCAdESSignature(cadesCms, data, null);
    }

    /**
     * Метод для проверки подписи
     * @param cadesCms контейнер с подписью
     * @param data подписанные данные
     * @param certificates - список сертификатов, по которым строится цепочка
     * @throws Exception случае если цепочка невалидна
     */
    public static void verifyCAdESSignature(InputStream cadesCms,
                                            InputStream data,
                                            Collection<Certificate> certificates) throws Exception {
        // The data stream is read as the detached content the CMS covers; a mismatch or bad
        // signature surfaces as an exception from the constructor or from verify.
        CAdESSignature cadesSignature = new CAdESSignature(cadesCms, data, null);
        cadesSignature.verify(certificates);
        CAdESSigner[] signers = cadesSignature.getCAdESSignerInfos();

        // Only CAdES-X Long Type 1 signers get the extra timestamp checks; other signer types pass
        // once verify has succeeded.
        for (int i = 0; i < signers.length; i++) {
            CAdESSigner signer = signers[i];
            if (signer instanceof CAdESSignerXLT1) {
                CAdESSignerXLT1 cAdESSignerXLT1 = (CAdESSignerXLT1) signer;
                System.out.println("Check timestamps #" + i + ":");

                // The earliest valid token is required, so a signer whose timestamps all fail
                // validation is rejected here even if the lists below are non-empty.
                TimeStampToken signTimestamp = cAdESSignerXLT1.getEarliestValidSignatureTimeStampToken();
                if (signTimestamp == null) {
                    throw new Exception("Signature timestamp is null");
                }

                TimeStampToken cdsCTimestamp = cAdESSignerXLT1.getEarliestValidCAdESCTimeStampToken();
                if (cdsCTimestamp == null) {
                    throw new Exception("CAdES-C timestamp is null");
                }

                List<TimeStampToken> signatureTimeStampTokens = cAdESSignerXLT1.getSignatureTimestampTokens();
                if (signatureTimeStampTokens == null) {
                    throw new Exception("Signature timestamp list is null");
                }
                int sz = signatureTimeStampTokens.size();
                // Any count other than one throws, including zero, although the message mentions
                // only "more than 1".
                if (sz != 1) {
                    throw new Exception("It is weird... Size of signature timestamp list is more than 1 (" + sz + ")");
                }

                List<TimeStampToken> cadesCTimeStampTokens = cAdESSignerXLT1.getCAdESCTimestampTokens();
                if (cadesCTimeStampTokens == null) {
                    throw new Exception("CAdES-C timestamp list is null");
                }
                // The same exactly-one rule applies to the CAdES-C timestamps, so a signer with
                // two archive stamps fails.
                sz = cadesCTimeStampTokens.size();
                if (sz != 1) {
                    throw new Exception("It is weird... Size of CAdES-C timestamp list is more than 1 (" + sz + ")");
                }

            }
        }
    }

    /**
     * Метод для объединения подписи из разных подписей
     * @param dataSource - данные
     * @param signaturesString - xml с контейнерами с подписью
     * @return - путь к файлу
     * @throws Exception - м.б. ошибки валидации
     */
    public static String generateAttachedSignatureWithAllSigners(
            OpenDataSource dataSource, String signaturesString)
            throws Exception {
        Configuration configuration = (Configuration) AppBeans.get(Configuration.NAME);
        String tempDirPath = configuration.getConfig(GlobalConfig.class).getTempDir();
        // The separator is appended so that the UUID file names below are created inside the
        // directory rather than beside it.
        if (!tempDirPath.endsWith(File.separator)) {
            tempDirPath += File.separator;
        }
        Collection<SignerInformation> existSignerInfos = new ArrayList<>();
        // The collection is raw because it mixes holders built here with objects returned by the
        // container's store, all of which feed the CollectionStore below; duplicate certificates
        // from several entries are kept as they are.
        Collection certificateStoreList = new ArrayList<>();

        // The XML is expected to have a root whose signatureEntry children each carry a Base64
        // signature element and a Base64 cert element.
        Document document = Dom4j.readDocument(signaturesString);
        Element rootElem = document.getRootElement();
        //для каждой подписи собираем SignerInfo и сертификаты (из элемента cert, иначе из контейнера подписи)
        for (Object element : rootElem.elements("signatureEntry")) {
            byte[] signature = Base64.decodeBase64(((Element) element).elementText("signature").trim().getBytes());
            // A new data stream is opened per entry because parsing a detached signature consumes
            // the data; it is closed even if parsing fails.
            InputStream entryDataStream = dataSource.getOpenDataStream();
            CAdESSignature cadesSignature;
            try {
                cadesSignature = new CAdESSignature(new ByteArrayInputStream(signature), entryDataStream, null);
            } finally {
                IOUtils.closeQuietly(entryDataStream);
            }
            for (CAdESSigner signer : cadesSignature.getCAdESSignerInfos()) {
                existSignerInfos.add(signer.getSignerInfo());
            }
            // An empty cert element makes decodeCertPath return null, so the certificates embedded
            // in that entry's own signature container are used instead.
            CertPath certPath = CryptoProHelper.decodeCertPath(((Element) element).elementText("cert").trim());
            if (certPath != null) {
                for (Certificate certificate : certPath.getCertificates()) {
                    certificateStoreList.add(new X509CertificateHolder(certificate.getEncoded()));
                }
            } else if (cadesSignature.getCertificateStore() != null) {
                // Passing a null selector to getMatches returns every certificate in the store.
                certificateStoreList.addAll(cadesSignature.getCertificateStore().getMatches(null));
            }
        }

        //создаем контейнер с данными и всеми сертификатами, но без подписантов
        File signatureNoSignersFile = new File(tempDirPath + UUID.randomUUID().toString() + ".sig");
        FileOutputStream attachedSignatureNoSignersOutputStream = new FileOutputStream(signatureNoSignersFile);

        // Per the comment above, false yields a container that embeds the data; the certificate
        // store must be set before open so that it is written into the output.
        CAdESSignature attachedSignature = new CAdESSignature(false);
        attachedSignature.setCertificateStore(new CollectionStore(certificateStoreList));
        attachedSignature.open(attachedSignatureNoSignersOutputStream);
        InputStream attachedDataStream = dataSource.getOpenDataStream();
        try {
            CryptoProHelper.cadesSignatureUpdate(attachedSignature, attachedDataStream);
        } finally {
            IOUtils.closeQuietly(attachedDataStream);
        }
        // Closing finishes the container, which still has no signers at this point.
        attachedSignature.close();

        //добавляем все подписи во вложенный контейнер
        File signatureWithAllSignersFile = new File(tempDirPath + UUID.randomUUID().toString() + ".sig");
        FileOutputStream signatureWithAllSignersStream = new FileOutputStream(signatureWithAllSignersFile);
        FileInputStream signatureNoSingersInputStream = null;
        try {
            signatureNoSingersInputStream = new FileInputStream(signatureNoSignersFile);

            // replaceSigners copies the data and certificates from the first file and writes them
            // with every collected signer info into the second file, so signers from all entries
            // end up in one attached signature.
            CAdESSignature.replaceSigners(signatureNoSingersInputStream, new SignerInformationStore(existSignerInfos), signatureWithAllSignersStream);
        } finally {
            IOUtils.closeQuietly(signatureWithAllSignersStream);
            IOUtils.closeQuietly(signatureNoSingersInputStream);
        }

        // The caller receives the path of the second temp file; both files are created under the
        // configured temp directory with random names.
        return signatureWithAllSignersFile.getAbsolutePath();
    }

    /**
     * Builds a CertPath from every certificate in the container's store, in store order,
     * converting each holder through the Bouncy Castle provider. Any failure, including a
     * container with no store or a missing provider, is logged at debug level and yields null.
     */
    public static CertPath getCertPath(InputStream cadesCms, InputStream data) {
        try {
            CAdESSignature cadesSignature = new CAdESSignature(cadesCms, data, null);

            List<Certificate> certList = new LinkedList<>();
            for (Object holder : cadesSignature.getCertificateStore().getMatches(null)) {
                certList.add(new JcaX509CertificateConverter()
                        .setProvider("BC").getCertificate((X509CertificateHolder) holder));
            }

            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            return certFactory.generateCertPath(certList);
        } catch (Exception e) {
            log.debug("Exception while building cert path", e);
            return null;
        }
    }

    /**
     * Looks up the algorithm name for an OID, reads the whole stream through a DigestInputStream
     * and returns the hash, for example "1.2.643.7.1.1.1.1" selects GOST3411_2012_256. An unknown
     * OID throws a RuntimeException before the try block. A missing provider or read error returns
     * null. The caller's stream is closed in every case, because closing the wrapper closes it.
     */
    public static byte[] digest(InputStream inputStream, String hashAlgorithmValue) {
        String algorithmName = getHashAlgorithmName(hashAlgorithmValue);

        DigestInputStream digestStream = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithmName);
            digestStream = new DigestInputStream(inputStream, digest);
            //InputStream real read operation
            byte[] buffer = new byte[1024];
            // The loop body is empty because DigestInputStream updates the digest as a side effect
            // of each read.
            while (digestStream.read(buffer) != -1) {
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException|IOException e) {
            log.debug("Exception while calculating digest", e);
            return null;
        } finally {
            IOUtils.closeQuietly(digestStream);
        }
    }

    /**
     * Throws rather than returning null so that digest never calls MessageDigest with an unknown
     * name.
     */
    protected static String getHashAlgorithmName(String algorithmValue) {
        HashAlgorithm hashAlgorithm = HashAlgorithm.fromValue(algorithmValue);
        if (hashAlgorithm == null) {
            throw new RuntimeException("Wrong hash algorithm value");
        }

        return hashAlgorithm.getName();
    }

    /**
     * Feeds the stream into an already opened signature in chunks of up to 1 MB until end of
     * stream; the caller must close the signature afterwards. A 2.5 MB input gives three update
     * calls of 1 MB, 1 MB and 0.5 MB.
     */
    protected static void cadesSignatureUpdate(CAdESSignature cAdESSignature, InputStream dataStream) throws Exception {
        int buffer_size = 1048576; // 1 MB
        byte[] buffer = new byte[buffer_size];
        int read;
        while ((read = dataStream.read(buffer, 0, buffer_size)) > 0) {
            cAdESSignature.update(buffer, 0, read);
        }
    }

    /**
     * Returns null for null or empty input and for bytes the X.509 factory cannot parse, which
     * lets the caller fall back to other certificates. The path is read in the factory's default
     * CertPath encoding.
     */
    protected static CertPath decodeCertPath(String certPathBase64) {
        if (certPathBase64 == null || certPathBase64.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.decodeBase64(certPathBase64.getBytes());

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return certFactory.generateCertPath(bis);
        } catch (CertificateException e) {
            return null;
        }
    }


}
