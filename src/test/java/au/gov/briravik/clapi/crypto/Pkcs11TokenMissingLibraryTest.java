package au.gov.briravik.clapi.crypto;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.testutil.Pki;

import org.junit.jupiter.api.Test;

/**
 * The smart-card store enabled while the CSINative library cannot be loaded (a JVM of its own: the library name is
 * read once, when Pkcs11Token loads).
 */
class Pkcs11TokenMissingLibraryTest
{
	@Test
	void storeStillAnswersWithoutTheNativeLibrary() throws Exception
	{
		Pki.cleanHome();
		// This must be set before Pkcs11Token first loads in this JVM, because the library name is
		// read only then.
		System.setProperty("briravik.pkcs11.library", "NoSuchCSINative");
		CsiPreferences settings = CsiPreferences.getInstance();
		settings.setUsePkcs11Store(true);
		settings.setPkcs11LibraryNames(new String[] {"/usr/lib/softhsm/libsofthsm2.so"});

		// getInstance fails, yet a refresh of the store must still succeed and give a collection.
		assertThrows(TokenStoreException.class, Pkcs11Token::getInstance);
		CertificateStore.getInstance().refreshStore();
		assertNotNull(CertificateStore.getInstance().getCertificates());
	}
}
