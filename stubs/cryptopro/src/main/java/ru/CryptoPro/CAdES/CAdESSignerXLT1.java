/*
 * Stand-in for the CryptoPro CAdES API class ru.CryptoPro.CAdES.CAdESSignerXLT1: a CAdES-X Long
 * Type 1 signer and its timestamps, read with BouncyCastle's TSP classes.
 */
package ru.CryptoPro.CAdES;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

public class CAdESSignerXLT1 extends CAdESSigner {

    protected CAdESSignerXLT1(SignerInformation signerInformation) {
        super(signerInformation);
    }

    public List<TimeStampToken> getSignatureTimestampTokens() {
        return tokens(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
    }

    public List<TimeStampToken> getCAdESCTimestampTokens() {
        return tokens(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);
    }

    /**
     * The earliest signature timestamp that is signed by its TSA and stamps this signer's
     * signature value; null when there is none.
     */
    public TimeStampToken getEarliestValidSignatureTimeStampToken() {
        return earliestValid(getSignatureTimestampTokens(), signerInformation.getSignature());
    }

    /**
     * The earliest CAdES-C timestamp that is signed by its TSA; null when there is none.
     */
    public TimeStampToken getEarliestValidCAdESCTimeStampToken() {
        return earliestValid(getCAdESCTimestampTokens(), null);
    }

    private List<TimeStampToken> tokens(ASN1ObjectIdentifier type) {
        List<TimeStampToken> result = new ArrayList<>();
        AttributeTable unsigned = signerInformation.getUnsignedAttributes();
        if (unsigned == null) {
            return result;
        }
        for (Attribute attribute : unsigned.toASN1Structure().getAttributes()) {
            if (!attribute.getAttrType().equals(type)) {
                continue;
            }
            for (ASN1Encodable value : attribute.getAttributeValues()) {
                try {
                    result.add(new TimeStampToken(ContentInfo.getInstance(value)));
                } catch (Exception e) {
                    // not a readable timestamp token: left out of the list
                }
            }
        }
        return result;
    }

    private TimeStampToken earliestValid(List<TimeStampToken> tokens, byte[] stampedData) {
        TimeStampToken earliest = null;
        for (TimeStampToken token : tokens) {
            if (isValid(token, stampedData) && (earliest == null
                    || token.getTimeStampInfo().getGenTime().before(earliest.getTimeStampInfo().getGenTime()))) {
                earliest = token;
            }
        }
        return earliest;
    }

    @SuppressWarnings("unchecked")
    private boolean isValid(TimeStampToken token, byte[] stampedData) {
        try {
            if (stampedData != null) {
                MessageDigest digest = MessageDigest.getInstance(
                        token.getTimeStampInfo().getMessageImprintAlgOID().getId(),
                        BouncyCastleProvider.PROVIDER_NAME);
                if (!Arrays.equals(digest.digest(stampedData), token.getTimeStampInfo().getMessageImprintDigest())) {
                    return false;
                }
            }
            Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
            for (X509CertificateHolder cert : certs) {
                token.validate(new JcaSimpleSignerInfoVerifierBuilder()
                        .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(cert));
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
