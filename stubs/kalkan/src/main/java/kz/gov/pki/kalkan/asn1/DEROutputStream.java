/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.DEROutputStream: writes objects in DER.
 */
package kz.gov.pki.kalkan.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DEROutputStream extends FilterOutputStream {

    public DEROutputStream(OutputStream os) {
        super(os);
    }

    public void writeObject(Object object) throws IOException {
        if (object == null) {
            throw new IOException("null object detected");
        }
        out.write(((DERObject) object).getEncoded());
    }
}
