package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.BmpString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.StringTokenizer;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Pkcs12KeyDerivation {
    private ByteArray password = null;

    private ByteArray salt = null;

    private int iterationCount = 0;

    private MessageDigest digest = null;

    private int hashLength = 20;

    private int blockLength = 64;

    private int keyBits = -1;

    public Pkcs12KeyDerivation(String password, PBEParameterSpec spec, MessageDigest digest)
                        throws IOException, CoderException {
        this(password, spec, digest, false);
    }

    /**
     * @param twoByteHeader drop only the first two bytes of the encoding, however long its length header:
     *        the keys of the CSI store were always protected so, and stored keys must still open
     */
    public Pkcs12KeyDerivation(String password, PBEParameterSpec spec, MessageDigest digest, boolean twoByteHeader)
                        throws IOException, CoderException {
        // BMPString-encode the null-terminated password and drop the tag and length header
        BmpString bmpPassword = new BmpString(password+"\u0000");
        ByteArray encoded = bmpPassword.encode();
        int lengthByte = encoded.getBytes()[1]&255;
        int headerLength = twoByteHeader ? 2 : 2+((lengthByte&0x80) != 0 ? (lengthByte&0x7f) : 0);
        this.password = encoded.subbytes(headerLength, encoded.getLength());
        this.salt = new ByteArray(spec.getSalt());
        this.iterationCount = spec.getIterationCount();
        this.digest = digest;
    }

    public SecretKey deriveKey(Oid algorithm) {
        // JCA mapping has the form "<name>/<key bits>/<key algorithm>"
        StringTokenizer tokenizer = new StringTokenizer(Oids.getJCAMapping(algorithm), "/");
        tokenizer.nextToken();
        this.keyBits = Integer.parseInt(tokenizer.nextToken());
        String keyAlgorithm = tokenizer.nextToken();
        ByteArray keyBytes = deriveBytes(this.keyBits/8, 1);
        return new SecretKeySpec(keyBytes.getBytes(), keyAlgorithm);
    }

    public AlgorithmParameters deriveParameters(String algorithm)
                        throws NoSuchAlgorithmException,
                        InvalidParameterSpecException {
        ByteArray iv = deriveBytes(8, 2);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm);
        if (algorithm.equals("RC2")) {
            parameters.init(new RC2ParameterSpec(this.keyBits, iv.getBytes()));
        } else {
            parameters.init(new IvParameterSpec(iv.getBytes()));
        }
        return parameters;
    }

    public SecretKey deriveMacKey(int length, String algorithm) {
        ByteArray keyBytes = deriveBytes(length, 3);
        return (new SecretKeySpec(keyBytes.getBytes(), algorithm));
    }

    // PKCS#12 key derivation; id selects key material (1), IV (2) or MAC key (3)
    private ByteArray deriveBytes(int length, int id) {
        int passwordLength = this.password.getLength();
        int saltLength = this.salt.getLength();
        int outputLength = length;
        ByteArray diversifier = filled(this.blockLength, id);
        ByteArray saltBlock = repeatToLength(this.blockLength*ceilDiv(saltLength, this.blockLength), this.salt);
        ByteArray passwordBlock = repeatToLength(this.blockLength*ceilDiv(passwordLength, this.blockLength), this.password);
        ByteArray input = new ByteArray(saltBlock.getBytes());
        input.append(passwordBlock);
        int rounds = ceilDiv(outputLength, this.hashLength);
        ByteArray result = new ByteArray();
        ByteArray block;
        byte[] hash;
        int iteration;
        int round;
        for (round = 0; round < rounds; round++) {
            block = new ByteArray(diversifier.getBytes());
            block.append(input);
            hash = block.getBytes();
            for (iteration = 0; iteration < this.iterationCount; iteration++) {
                this.digest.reset();
                this.digest.update(hash);
                hash = this.digest.digest();
            }
            result.append(hash);
            if (result.getLength() >= outputLength) {
                break;
            }
            ByteArray hashBlock = repeatToLength(this.blockLength, new ByteArray(hash));
            int blockCount = ceilDiv(saltLength, this.blockLength)+ceilDiv(passwordLength, this.blockLength);
            input = addBlocks(input.getBytes(), hashBlock.getBytes(), blockCount, this.blockLength);
        }
        return (result.subbytes(0, outputLength));
    }

    // Replaces each block with (block + addend + 1) mod 2^(8*blockSize), big-endian
    public static ByteArray addBlocks(byte[] blocks, byte[] addend, int blockCount, int blockSize) {
        byte[] block = null;
        int blockIndex, byteIndex, carry;
        for (blockIndex = 0; blockIndex < blockCount; blockIndex++) {
            block = new byte[blockSize];
            System.arraycopy(blocks, blockIndex*blockSize, block, 0, blockSize);
            carry = 1;
            for (byteIndex = blockSize-1; byteIndex >= 0; byteIndex--) {
                carry = carry+(block[byteIndex]&255)+(addend[byteIndex]&255);
                block[byteIndex] = (byte) (carry%256);
                carry = carry/256;
            }

            System.arraycopy(block, 0, blocks, blockIndex*blockSize, blockSize);
        }

        return (new ByteArray(blocks));
    }

    private int ceilDiv(int dividend, int divisor) {
        return ((dividend+divisor-1)/divisor);
    }

    private ByteArray repeatToLength(int length, ByteArray source) {
        int remaining = length;
        ByteArray result = new ByteArray(remaining);
        while (remaining > source.getLength()) {
            result.append(source);
            remaining -= source.getLength();
        }

        if (remaining != 0) {
            result.append(source.subbytes(0, remaining));
        }

        return result;
    }

    private ByteArray filled(int length, int value) {
        ByteArray result = new ByteArray(length);
        for (int remaining = length; remaining-- > 0;) {
            result.append((byte) value);
        }

        return result;
    }
}
