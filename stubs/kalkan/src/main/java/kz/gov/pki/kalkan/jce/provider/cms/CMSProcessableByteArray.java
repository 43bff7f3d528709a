/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSProcessableByteArray implements CMSProcessable {

    private final byte[] bytes;

    public CMSProcessableByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public Object getContent() {
        return bytes.clone();
    }
}
