/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.util.ArrayList;
import java.util.Collection;

public class SignerInformationStore {

    private final Collection<SignerInformation> signers;

    public SignerInformationStore(Collection<SignerInformation> signers) {
        this.signers = new ArrayList<>(signers);
    }

    public Collection getSigners() {
        return new ArrayList<>(signers);
    }
}
