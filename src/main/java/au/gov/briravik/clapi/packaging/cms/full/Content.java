/*
 * Declares CMS content as an ASN.1 tagged object readable through streams or a byte array;
 * ContentInfo writes through getOutputStream and calls finish before finishing itself.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Content extends ASN1TaggedObject {

    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public ByteArray getByteArray() throws IOException;

    public void finish() throws IOException;
}
