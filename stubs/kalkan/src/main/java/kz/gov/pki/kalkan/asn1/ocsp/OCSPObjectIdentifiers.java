/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers.
 */
package kz.gov.pki.kalkan.asn1.ocsp;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

public interface OCSPObjectIdentifiers {

    DERObjectIdentifier id_pkix_ocsp_nonce = new DERObjectIdentifier(
            org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
}
