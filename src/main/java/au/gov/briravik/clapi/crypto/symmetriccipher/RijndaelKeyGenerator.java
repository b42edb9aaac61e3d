package au.gov.briravik.clapi.crypto.symmetriccipher;

public final class RijndaelKeyGenerator
extends KeyGeneratorBase    {

    public RijndaelKeyGenerator() {
        // Keys default to 128 bits, and isValidSize accepts no other size, even though the factory
        // also builds 192- and 256-bit keys.
        super( "AES", 128 );
    }

    @Override
    protected boolean isWeak( byte[] keyToCheckForWeakness ) {
        // Rijndael aka AES has no weak keys.
        return false;
    }

    @Override
    protected boolean isValidSize( int theKeyBitLength ) {

        // Only 128 bit keys are accepted.
        return theKeyBitLength == 128;
    }
}
