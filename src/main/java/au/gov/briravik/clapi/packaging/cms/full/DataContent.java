/*
 * Holds plain data content as an ASN.1 OCTET STRING that is reached through Content's stream
 * interface. Readers use getInputStream or getByteArray; writers use getOutputStream and then
 * finish to complete the encoding.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataContent extends OctetString implements Content {

    public DataContent() {
        super();
        // The no-argument form is marked constructed, while the ByteArray form keeps whatever
        // OctetString sets by default.
        setConstructed();
    }

    public DataContent(final ByteArray byteArray) {
        super(byteArray);
    }

    public InputStream getInputStream() throws IOException {
        return super.getInputStream2();
    }

    public OutputStream getOutputStream() throws IOException {
        return super.getOutputStream2();
    }

    public void finish() throws IOException {
        try {
            finishEncoding();
        } catch (CoderException e) {
            // Coder failures are rethrown as BadMessageFormatException, carrying the coder's
            // message and the original as cause.
            throw new BadMessageFormatException(
                    "DataInternal.finish() : " + e.getMessage(), e);
        }
    }

    public ByteArray getByteArray() throws IOException {
        // Reads the whole content into memory in 10240 byte chunks until read returns -1, so
        // memory use grows with the size of the content.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final InputStream inputStream = getInputStream();
        final byte[] buffer = new byte[10240];
        int numRead;

        while (!((numRead = inputStream.read(buffer)) == -1)) {
            outputStream.write(buffer, 0, numRead);
        }
        outputStream.flush();
        outputStream.close();

        return new ByteArray(outputStream.toByteArray());
    }

}
