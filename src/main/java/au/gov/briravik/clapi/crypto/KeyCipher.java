/*
 * Declares two key operations: protect turns a Key into a ByteArray, and recover returns bytes
 * from a shrouded key bag.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.pkcs12.bags.ShroudedKeyBag;
import au.gov.briravik.common.ByteArray;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;

public interface KeyCipher
{
  /**
   * Failure to recover is reported as UnrecoverableKeyException.
   */
  public byte []recover(ShroudedKeyBag shroudedKeyBag) throws UnrecoverableKeyException;
  /**
   * Failure to protect is reported as KeyStoreException.
   */
  public ByteArray protect(Key key) throws KeyStoreException;
}
