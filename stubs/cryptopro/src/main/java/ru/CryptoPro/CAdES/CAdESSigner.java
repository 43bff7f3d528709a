/*
 * Stand-in for the CryptoPro CAdES API class ru.CryptoPro.CAdES.CAdESSigner: one signer of a
 * container, over BouncyCastle's SignerInformation.
 */
package ru.CryptoPro.CAdES;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;

public class CAdESSigner {

    protected final SignerInformation signerInformation;

    protected CAdESSigner(SignerInformation signerInformation) {
        this.signerInformation = signerInformation;
    }

    /**
     * A signer whose unsigned attributes hold a CAdES-C timestamp is a CAdES-X Long Type 1 signer.
     */
    static CAdESSigner of(SignerInformation signerInformation) {
        AttributeTable unsigned = signerInformation.getUnsignedAttributes();
        if (unsigned != null && unsigned.get(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp) != null) {
            return new CAdESSignerXLT1(signerInformation);
        }
        return new CAdESSigner(signerInformation);
    }

    public SignerInformation getSignerInfo() {
        return signerInformation;
    }
}
