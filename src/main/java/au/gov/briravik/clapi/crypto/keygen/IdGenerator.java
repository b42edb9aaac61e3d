package au.gov.briravik.clapi.crypto.keygen;

import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1Object;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ConstructedOf;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.UtcTime;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CertificationRequest;
import au.gov.briravik.clapi.certs.CertificationRequestInfo;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.CsiX509Certificate;
import au.gov.briravik.clapi.certs.Extension;
import au.gov.briravik.clapi.certs.Extensions;
import au.gov.briravik.clapi.certs.GeneralName;
import au.gov.briravik.clapi.certs.GeneralNames;
import au.gov.briravik.clapi.certs.Name;
import au.gov.briravik.clapi.certs.Time;
import au.gov.briravik.clapi.certs.Validity;
import au.gov.briravik.clapi.certs.extensions.KeyUsage;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attribute;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.InsertIdentity;
import au.gov.briravik.clapi.pkcs12.CertificateChain;
import au.gov.briravik.clapi.pkcs12.Pkcs12Exception;
import au.gov.briravik.clapi.pkcs12.Pkcs12Exporter;
import au.gov.briravik.clapi.pkcs12.Pkcs12Importer;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.exceptions.LoggedException;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.Providers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds one or two RSA identities for a single subject. It creates their signing requests, can
 * cache self-signed identities in the request cache folder, and later pairs the returned
 * certificates with the generated private keys to import or export them. generateRequests, or the
 * constructor that restores from a file, must run before import, export or persist.
 */
public class IdGenerator {

	// store a copy of the profiles in the order that they are passed in.
	private KeyProfile[] m_profiles = null;

	// these go into the all generated CertificationRequest objects
	private Name subject = null;
	private String email = null;
	private Extensions extns = null;
	
	/**
	 * Set only by generateRequests or by the restoring constructor. The import, export and
	 * self-signed paths all refuse to run while it is false.
	 */
	private boolean requestsGenerated = false;
    
    /**
     * Filled by the password dialog. It is kept so the String importIdentities overload asks the
     * user only once per instance.
     */
    private char[] m_importPassword = null;
    
    /**
     * Set only by the restoring constructor. The file is deleted once its identities have been
     * imported or exported.
     */
    private File m_persistantFile = null;
	
	/** 
	 * Creates a new IdGenerator class.
	 *
     * <p>Objects of this class are containers used for creating a certificate
     * signing request(s) based on the data stored in this class.  
     * 
	 * @param profiles the profiles that contain the parameters to produce key 
     *                 pairs
	 * @param subject the subject name in this certificate request
     * @param email the e-mail address of the subject (if null then no e-mail
     *              address is entered).
	 */
	public IdGenerator( 
			KeyProfile[] profiles, 
			Name subject, 
			String email ) {
        
		// Rejects both a null array and an array holding a null profile.
		if ( hasNull(profiles) ) {
			throw new IllegalArgumentException(
                    "IdGenerator(KeyProfile[], Name, String) - " +
				    "KeyProfile[] is null.");
		}
        
		if ( profiles.length == 0 ) {
			throw new IllegalArgumentException(
                    "IdGenerator(KeyProfile[], Name, String) - " +
				    "KeyProfile[] is empty.");
		}
        
		// One or two profiles only, for example one signing and one enveloping profile.
		if ( profiles.length > 2 ) {
			throw new IllegalArgumentException(
                    "IdGenerator(KeyProfile[], Name, String) - " +
                    "KeyProfile[] contains more than two key pairs.");
		}
		
		if ( subject == null ) {
			throw new IllegalArgumentException(
                    "IdGenerator(KeyProfile[], Name, String) - " +
				    "Name is null.");
		}
        
		// Only requires an '@' after at least one character: "a@b" passes, "@b" and "ab" fail. A
		// null email means no subjectAltName is added.
		if ( ( ( email != null ) && ( email.indexOf("@") < 1 ) ) ) {
			throw new IllegalArgumentException(
                    "IdGenerator(KeyProfile[], Name, String) - " +
				    "String is not a valid email address.");
		}
		
		// The caller's array is kept by reference, so it should not be changed after construction.
		m_profiles = profiles;  
		this.subject = subject; 
		this.email = email;   
	}
    
    
    /**
     * This constructor is to be called after a previous attempt to create the
     * certificate signing request(s) when those request(s) where cached to 
     * disk.
     * 
     * @param fileName the local file to acquire the certificate signing
     *                 request(s) from.
     * @param password the default password offered when asking the user for
     *                 the password of the cached file.
     */
    public IdGenerator( String fileName, String password ) 
    	throws LoggedException, InvalidPasswordException, UserCancelledException {
        
        Pkcs12Importer importFile = null;
        Collection certChainCollection = null;

        // The name is resolved inside the request cache folder. This is the same folder where
        // persistIdentities writes, and it returns only the file name.
        m_persistantFile = new File( getRequestCacheFolder(), fileName );

        // Prompts for the file password at most three times; a cancel or three wrong entries ends
        // construction with an exception.
        importFile = openP12( m_persistantFile, password );
        certChainCollection = importFile.getIdentities();
        
        Collection profileCollection = new ArrayList();
        
        CsiCertificate cert = null;

		for ( Iterator chains = certChainCollection.iterator(); 
                chains.hasNext(); ) {
            
			CertificateChain chain = (CertificateChain) chains.next();
            
			// Index 0 is taken as the identity's own certificate. Its key usage and public key,
			// together with the stored private key, rebuild a profile.
			cert = chain.getCertificates()[0];
            
			KeyUsage keyUsage = new KeyUsage( cert.getKeyUsage() ); 

			RSAPrivateKey privateKey = 
                (RSAPrivateKey) chain.privateKey;
			
			RSAPublicKey publicKey = ( RSAPublicKey ) cert.getPublicKey();
			
			KeyProfile profile = new KeyProfile( keyUsage, privateKey, publicKey );
            
			profileCollection.add( profile );
		}
		
		//Now set the things we need
		if ( cert == null ) {
            String msg = "Could not retrieve from the stored request file: " + 
                m_persistantFile.getAbsolutePath();
            
            Logs.log(CsiLogCategory.ERROR, 
                    msg);
            
			throw new LoggedException( 
                    msg );
		}

		// Profile order follows the order in which the importer returns the identities.
		m_profiles = new KeyProfile[ profileCollection.size() ];

		m_profiles = (KeyProfile[]) profileCollection.toArray( m_profiles );


		//Due to the fact the identities are being retrieved from a previous 
        //requestor, certificate requests have already been generated.
        requestsGenerated = true;
    }
	
	/**
     * If the array supplied to this method is null, or if its occupants are 
     * null then this method will return true.  Else returns false.
     * 
     * @param array the array to be verified against null values 
     * @return <CODE>true</CODE> if null values is found inside the array, else
     *         <CODE>false</CODE>.
     */
	private static boolean hasNull( Object[] array ) {
		if ( array == null ) {
			return true;
		}
        
		for ( int i = 0; i < array.length; i++ ) {
			if ( array[i] == null ) {
				return true;
			}
		}
		return false;
	}
    
    /** 
     * Sets the extensions for this certificate generator to use to request for
     * all key pairs this object is called to generate after this call.
     * 
     * @param extns the extensions to put in the requests (e.g. KeyUsage,
     *              SubjectAltNames, etc.)
     */
    public void setExtensions(Extensions extns) {
        if (extns == null) {
            throw new IllegalArgumentException("IdGenerator.setExtensions(Extensions) - " +
                "The supplied Extensions is null.");
        }
        
        // Both null and an empty Extensions are refused.
        if (extns.countComponents() == 0) {
            throw new IllegalArgumentException("IdGenerator.setExtensions(Extensions) - " +
                "The supplied Extensions is empty.");
        }
        
        this.extns = extns;
    }
	
	/** 
	 * Generates key pairs and certificate signing requests for all the key
	 * profiles of this object.
	 * 
	 * @throws CertificateException if any errors occur during the generation
     *                              of certificate signing requests.
	 */
	public ByteArray[] generateRequests() 
        throws CertificateException, CoderException {
        
		// Requests are returned in profile order, one per profile.
		Collection requests = new LinkedList();
        
		for ( int i = 0; i < m_profiles.length; i++ ) {
            KeyProfile profile = m_profiles[ i ];
            
            // Every call generates fresh key pairs, so requests from an earlier call no longer
            // match the profiles' keys.
            profile.generateKeys();
            
            // One Extensions object is shared by all profiles and calls, including the one given
            // to setExtensions. keyUsage and subjectAltName are removed first so each request
            // carries only the current profile's values, without duplicates.
            if ( extns == null ) {
                extns = new Extensions();
            } else {
                extns.removeExtension( Oids.keyUsage );
                extns.removeExtension( Oids.subjectAltName );
            }
            
            if ( email != null ) {
                GeneralName gn = new GeneralName( email );
                
                ConstructedOf gns = new GeneralNames();
                
                gns.addComponent(gn);
                
                // Non-critical subjectAltName holding the email as its single GeneralName.
                Extension email = new Extension(
                        Oids.subjectAltName, false, gns );
                
                extns.addExtension( email );
            }
            
            if ( profile.getKeyUsage() != null ) {
                // keyUsage is marked critical.
                Extension keyUsageExt = new Extension(
                        Oids.keyUsage, true, profile.getKeyUsage() ); 
                
                extns.addExtension( keyUsageExt );
            }
    
            // The extensions travel inside the request as an extensionRequest attribute.
            Attribute attr = new Attribute(Oids.extensionRequest, extns );
            
            Attributes attrs = new Attributes( attr );
    
            try {
                CertificationRequestInfo cri = new CertificationRequestInfo(
                        subject, profile.getPublicKeyInfo(), attrs );
    
                // Each request is signed with its own profile's private key.
                CertificationRequest request = new CertificationRequest( 
                        cri, profile.getPrivateKey() );
                
                requests.add( request.encode() );
                
            } catch ( IOException e ) {
                // Only the text of the IOException is carried over, not the exception itself.
                throw new CertificateException(
                        "IdGenerator.generateRequests() - " + e.toString() );
            } 
	    }
		
		// Reached only when every profile produced a request; a failure partway leaves the flag
		// unchanged.
		requestsGenerated = true;
        
		return (ByteArray[]) requests.toArray( 
                new ByteArray[ requests.size() ] );
	}
	
	/** 
	 * Imports the certificates contained within certChain to the systems
     * certificate store.
     *
     * <p>The user is first to enter a new password to store the new identities
     * with.  This new password is kept by this instance for later imports.
     * 
     * <p>Upon a successful import of the identities, the certificate requests
     * are deleted from disk if they where saved.
     * 
     * <p>This method will implicitly perform a certificate store refresh upon
	 * successful import.
     * 
     * @param certChains the certificate chains to import
     * @param importPassword the password of the Pkcs#12 file
     * @throws LoggedException if any type of error occurs.
     * @throws UserCancelledException if the user cancelled an enter password dialog.
	 */
	public void importIdentities( 
			CertificateCollection certChains[],
			String importPassword  ) 
        throws LoggedException, UserCancelledException {
		
        if ( certChains == null ) {
            throw new IllegalArgumentException(
                    "IdGenerator.importAllButThese(CertificateCollection[], String)" +
                    " - The supplied CertificateCollection[] is null.");
        }
        
		if ( requestsGenerated == false ) {
			throw new IllegalStateException(
				"The method generateRequests() must be called first.");
		}
		
		// Throws if any chain is invalid, before anything is inserted.
		List chains = constructedIds( certChains );

	    if ( chains.size() > 0 ) {
	        // The dialog appears only on the first import for this instance, with importPassword
	        // as its default. Later calls reuse the stored password and ignore the argument.
	        if ( m_importPassword == null ) {
	            m_importPassword = getNewPassword( importPassword, true );
	        }
            
	        InsertIdentity.insert( chains, new String( m_importPassword ) );
	        
	        // Refreshing makes the newly inserted identities visible through the store.
	        CertificateStore.getInstance().refreshStore();
            
	        // The cached file is removed only after the insert has returned.
	        if ( m_persistantFile != null ) {
                //The file is no longer needed as the certificates have been
                //inserted into the system.
	            m_persistantFile.delete();
	        }
	        
	    } else {
	    	// An empty result means no returned certificate matched a generated key.
	    	throw new LoggedException(CsiLogCategory.ERROR,
	    	        "No certificates were imported by the " + 
                    "IdGenerator.importAllButThese() method. " +
	    	        "This indicates that this method was called with an invalid " +
	    	        "certificateChains parameter.");
	    }
	}
    
    /** 
     * Imports the certificates contained within certChain to the systems
     * certificate store.
     *
     * <p>This method will implicitly perform a certificate store refresh upon
     * successful import.
     * 
     * <p>Upon a successful import of the identities, the certificate requests
     * are deleted from disk if they where saved.
     * 
     * @param certChains the certificate chains to import
     * @param importPassword the password of the Pkcs#12 file
     * @throws LoggedException if any type of error occurs.
     */
    public void importIdentities( 
            CertificateCollection certChains[],
            char[] importPassword  ) throws LoggedException {
        
        if ( certChains == null ) {
            throw new IllegalArgumentException(
                    "IdGenerator.importAllButThese(CertificateCollection[], String)" +
                    " - The supplied CertificateCollection[] is null.");
        }
        
        if ( requestsGenerated == false ) {
            throw new IllegalStateException(
                "The method generateRequests() must be called first.");
        }
        
        // This overload uses the given password directly, with no dialog, and leaves
        // m_importPassword unchanged.
        List chains = constructedIds( certChains );

        if ( chains.size() > 0 ) {
            InsertIdentity.insert( chains, new String( importPassword ) );
            
            CertificateStore.getInstance().refreshStore();
            
            if ( m_persistantFile != null ) {
                //The file is no longer needed as the certificates have been
                //inserted into the system.
                m_persistantFile.delete();
            }
            
        } else {
            throw new LoggedException(CsiLogCategory.ERROR,
                    "No certificates were imported by the " + 
                    "IdGenerator.importAllButThese() method. " +
                    "This indicates that this method was called with an invalid " +
                    " certificateChains parameter.");
        }
    }

    /**
     * Saves the generated keys with their certificate chains to a Pkcs#12
     * stream.
     * 
     * <p>Upon successful completion of this method, any saved certificate 
     * requests will be deleted.
     * 
     * @param certChains the certificate chains to export
     * @param password the password to encrypt the new Pkcs#12 file with
     * @param outputStream the stream to write the identities to
     * @throws LoggedException if any type of error occurs.
     */
    public void exportAsPkcs12( 
            CertificateCollection certChains[],
            char[] password,
            OutputStream outputStream ) throws LoggedException {
        
        if ( certChains == null ) {
            throw new IllegalArgumentException(
                    "IdGenerator.importAllButThese(CertificateCollection[], String)" +
                    " - The supplied CertificateCollection[] is null.");
        }
        
        if ( requestsGenerated == false ) {
            throw new IllegalStateException(
                "The method generateRequests() must be called first.");
        }
        
        List chains = constructedIds( certChains );

        if ( chains.size() > 0 ) {
            // Writes only to the given stream; the system certificate store is not touched.
            Pkcs12Exporter.save( outputStream, new String( password ), chains );
            
            if ( m_persistantFile != null ) {
                //The file is no longer needed as the identities have been
                //exported.
                m_persistantFile.delete();
            }
            
        } else {
            throw new LoggedException(CsiLogCategory.ERROR,
                    "No certificates were exported by the " + 
                    "IdGenerator.exportAsPkcs12() method. " +
                    "This indicates that this method was called with an invalid " +
                    " certificateChains parameter.");
        }
    }
    
    /** 
     * This method constructs a list of <code>CertificateChain</code> objects.
     * The results of this method are used to import/export identities that 
     * the user retrieved from the CA's, by pairing each user certificate with
     * the generated private key that matches its public key.
     * 
     * @param certChains the certificate chains that where retrieved.
     * @return a newly allocated list of all the generated and retrieved key
     *         pairs.
     * @throws LoggedException if an unexpected error occurs during the
     *                         construction of the list.
     */
    private List constructedIds( CertificateCollection certChains[] ) throws LoggedException {
        if ( certChains == null ) {
            throw new IllegalArgumentException(
                    "IdGenerator.importAllButThese(CertificateCollection[], String)" +
                    " - The supplied CertificateCollection[] is null.");
        }
        
        if ( requestsGenerated == false ) {
            throw new IllegalStateException(
                "The method generateRequests() must be called first.");
        }
        
        final List chains = new ArrayList( certChains.length );
        
        for ( int i = 0; i < certChains.length; i++ ) {
            // A single invalid chain aborts the whole call; no partial list is returned.
            if ( !certChains[i].isCertificateChainValid() ) {
                throw new LoggedException( "The certificate chain number with index "
                        + i + " was not valid." );
            }

            // Index 0 is taken as the end-entity certificate whose key must match a profile.
            CsiCertificate userCert = certChains[i].getCertificate( 0 );
            
            // The certificate is compared with every profile. A match adds a chain of the
            // profile's private key, the user certificate, then the rest of the collection. Each
            // non-matching profile logs its own warning.
            for ( int j = 0; j < m_profiles.length; j++ ) {
                try {
                    // getPublicKeyInfo returns null while a profile has no keys. The resulting
                    // exception is caught below and reported as FATAL.
                    if ( userCert.getPublicKey().equals(
                            m_profiles[j].getPublicKeyInfo().getPublicKey() ) ) {
                        // As the public key of the user certificate matched the
                        // public key that was generated in this session.
                        
                        CertificateChain chain = 
                            new CertificateChain( m_profiles[j].getPrivateKey() );
                        //The user certificate should never be another CA
                        chain.addCertificate( certChains[i].getCertificate( 0 ) );
                        chain.addChain( certChains[i] );
                        
                        chains.add( chain );
                    } else {
                        Logs.log( CsiLogCategory.WARNING, "The user certificate " + 
                                userCert.getSubjectDN().toString() + 
                                " did not match any of the generated keys" +
                                " during IdGenerator.importAllButThese()." );
                    }
                } catch ( Exception e ) {
                    throw new LoggedException( CsiLogCategory.FATAL,
                            "An unexpected problem occured while attempting" + 
                            " to access the public key in the list of key" + 
                            " profiles.", e);
                }
            }
        }
        
        return chains;
    }
    
    /** 
     * Persist the new identities to disk, however the users identities are not
     * installed.
     *
     * <p>This method will only generate self-signed identities.  The user's
     * returned certificates can later be imported via importIdentities.
     * 
     * @param password the default password offered for securing the internal
     *                 entries of the Pkcs#12 keystore
     * @return the name of the file the identities were saved to
     * @throws LoggedException if the identities could not be externalized.
     */
    public String persistIdentities( String password ) 
        throws LoggedException, UserCancelledException {
        
        if ( password == null ) {
            throw new IllegalArgumentException(
                "IdGenerator.persistIdentities(String) - The supplied String is null.");
        }
        
        CertificateChain[] ids = null;
        
        try {
            // Requires generateRequests to have run first; otherwise IllegalStateException
            // propagates.
            ids = createSelfSignedIds();
        } catch ( IdGenerationException e ) {
            throw new LoggedException( e );
        }
        
        // Creates a new empty file with a name not used before in the cache folder.
        File file = getPersistFile();
        
        // Asks with confirmation. The password is kept in m_importPassword, so a later String
        // import reuses it without asking.
        char[] entryPassword = 
            getNewPassword( password, true );
        
        Pkcs12Exporter.save( file,
                new String( entryPassword ),
                Arrays.asList( ids ) );
        
        
        // Only the name is returned; the restoring constructor resolves it against the same
        // folder.
        return file.getName();
    }
    
    /** 
     * Gets the password to set the entry passwords of the external Pkcs#12 file
     * entries with.  This method is used by several methods within this class.
     * 
     * @param defaultPassword the default password to offer the user.
     * @param confirm if the password entry dialog should allow password
     *                confirmation.
     * @return the new password to be used by the client
     * @throws UserCancelledException if the user clicks cancel on the
     *                                password entry dialog.
     */
    private synchronized char[] getNewPassword( 
            String defaultPassword, boolean confirm ) throws UserCancelledException {
        
        // A cancel stores null here, so the next String import will show the dialog again.
        this.m_importPassword = PasswordDialog.requestPassword( confirm, defaultPassword );
        
        if ( m_importPassword == null ) {
            throw new UserCancelledException( "User cancelled during enter password dialog." );
        }
        
        return m_importPassword;
    }
    
    /** 
     * Opens the Pkcs#12 file whos location is supplied, prompting for its
     * password with an enter password dialog.  The user has three attempts
     * to enter the correct password.
     * 
     * @param file the Pkcs#12 file to load
     * @param initialPassword the default password offered in the enter
     *                        password dialog.
     * @return the importer of the opened Pkcs#12 file
     * @throws UserCancelledException if the enter password dialog is cancelled
     * @throws InvalidPasswordException if the user enters the wrong password
     *                                  3 times
     */
    private Pkcs12Importer openP12( 
            final File file, 
            final String initialPassword ) throws UserCancelledException,
            InvalidPasswordException {
        
        if ( file == null ) {
            throw new IllegalArgumentException(
                "IdGenerator.openP12(File, String) - The supplied File is null.");
        }
        
        int count = 0;
        
        while( true ) {
            // Each attempt shows the dialog without confirmation. A cancel at any attempt ends the
            // loop with UserCancelledException.
            char[] storePass = getNewPassword( initialPassword, false );
            
            try {
                return new Pkcs12Importer( file.getAbsolutePath(), new String( storePass ) );
            } catch( Pkcs12Exception e ) {
                Logs.log(CsiLogCategory.INFO,
                        "User entered incorrect password while attempting" + 
                        " to recover persistant keys from a previous key" + 
                        " generation session.", e);
                
                PasswordDialog.hasModalDialogOpen();
            }
            
            // The count rises only after a failed open: the third wrong password throws, and a
            // correct one returns before this point.
            if ( ++count >= 3 )
            {
                throw new InvalidPasswordException(
                    "User entered the wrong password 3 times.");
            }
        }
    }
    
    /**
     * Gets a reference to the File that will store the persistant certificate
     * requests or self-signed identities.
     *
     * @return the File that will store the self-signed identities.
     */
    private File getPersistFile() throws LoggedException {
        //Find and return a storage file for the generated certificates
        File persistFolder = getRequestCacheFolder();

        int count = 0;
        
        File file = null;

        // Names are based on the subject's hash code, so requests for one subject land on
        // neighbouring names.
        int fileNameSuffix = subject.hashCode();
        
        do {
            // With a hash code of 1000 this tries "1095.csireq", then "1096.csireq", and so on, up
            // to the first name not yet present. The int sum can wrap to a negative number.
            file = new File( persistFolder, (count + 95 + fileNameSuffix) + ".csireq");
            
            count++;
        } while ( file.exists() );
        
        try {
            // createNewFile returns false if the file appeared after the exists check; that is
            // reported as an error, not retried.
            if ( !file.createNewFile() ) {
                throw new IOException(
                        "Could not create the file " + file.getAbsolutePath());
            }
        } catch( IOException e) {
            String msg = "Could not create the persistant file."; 
            
            Logs.log(CsiLogCategory.ERROR, 
                    msg, e );
            
            throw new LoggedException(
                    msg + " The originating error is " + e.getMessage(), 
                    e );
        }
        return file;
    }
    
    /**
     * Gets a reference to the folder that will store the persistant certificate
     * requests or self-signed identities.
     *
     * @return the folder to store the self signed identities.
     */
    private static File getRequestCacheFolder() throws LoggedException {
        //Find a storage area for the generated certificates
        File persistFolder = 
            CsiPreferences.getInstance().getCsiStoreFile().getParentFile();
        
        // Fixed subfolder next to the CSI store file. Both persisting and restoring use it.
        persistFolder = new File( persistFolder,
                "cachedCertRequests" );
        
        if ( !persistFolder.exists() ) {
            // mkdirs also creates missing parents; failure stops the caller with LoggedException.
            if ( !persistFolder.mkdirs() ) {
                String msg = "Could not create the persistant certificate " + 
                             "request folder.";
                
                Logs.log(CsiLogCategory.ERROR, 
                        msg);
                
                throw new LoggedException( 
                        msg );
            }
        }
        return persistFolder;
    }

    /**
     * Creates self-signed certificates for the key pairs held by the key
     * profiles, one identity per profile.
     * 
     * @return the self-signed identities
     */
    private CertificateChain[] createSelfSignedIds() throws IdGenerationException {
        Collection ids = new LinkedList();

        if ( !requestsGenerated ) {
            throw new IllegalStateException( "IdGenerator.createSelfSignedIds() : " +
                    "You must create request before trying to create " +
                    "self-signed ids." );
        }
        
        try {
            for ( int i = 0; i < m_profiles.length; i++ ) {

                KeyProfile profile = m_profiles[ i ];

                // Subject and issuer are decoded from the same encoding into separate Name
                // objects. Issuer equal to subject is what makes the certificate self-signed.
                ByteArray name = subject.encode();
                
                ASN1Object subjectName = new Name();
                
                subjectName.decode( name );
                
                ASN1Object issuer = new Name();

                issuer.decode( name );

                AlgorithmIdentifier sigAlgIdent = new AlgorithmIdentifier(
                        Oids.sha1WithRSAEncryption, new Null() );

                // This is the shared extns object, not a copy; the changes below stay on it.
                Extensions exts = extns;
                
                // remove and possibly replace the key usage extension
                exts.removeExtension(Oids.keyUsage);
                
                if (profile.getKeyUsage() != null) {
                    Extension keyUsage = new Extension(Oids.keyUsage, true, profile.getKeyUsage());                    
                    exts.addExtension(keyUsage); 
                }
    
                // Default version specifier of v3.
    			ASN1Default v3 = new ASN1Default( new ASN1Explicit(new Asn1Integer(2L), 0), 
                        BigInteger.valueOf(0));
                
                ASN1Sequence tbsCert = new ASN1Sequence();
                
                tbsCert.addComponent( v3 , "version" );
                
                tbsCert.addComponent( new Asn1Integer( System.currentTimeMillis()), "serialNumber" ); 
                
                // This must equal the outer algorithm added at the end, as X.509 requires matching
                // signature algorithms.
                tbsCert.addComponent( sigAlgIdent , "signatureAlgorithm" );
                
                tbsCert.addComponent( issuer , "issuer" );

                
                // ======      VALIDITY      =======
                Calendar notBeforeCal = Calendar.getInstance(
                	TimeZone.getTimeZone("UTC"));
                
                // Not-after is the same instant one calendar year after not-before.
                Calendar notAfterCal = (Calendar) notBeforeCal.clone();
                
                notAfterCal.set( Calendar.YEAR, 
                                  notBeforeCal.get(Calendar.YEAR) + 1 );

                UtcTime notBeforeTime =
                    new UtcTime( notBeforeCal );
                
                UtcTime notAfterTime =
                    new UtcTime( notAfterCal );

                Time notBefore = new Time( notBeforeTime );

                Time notAfter = new Time( notAfterTime );

                Validity validity = new Validity( notBefore, notAfter );
                
                tbsCert.addComponent( validity , "validity" );
                
                // ======   END OF VALIDITY  =======
                
                tbsCert.addComponent( subjectName , "subject" );
                
                tbsCert.addComponent( profile.getPublicKeyInfo() , "subjectPublicKeyInfo" );
                
                // the optional parts are wrapped with their context tag numbers
                tbsCert.addComponent( new Optional( 
                    new ASN1Implicit(new ASN1BitString(), 1), false ),
                        "issuerUniqueID");
                tbsCert.addComponent( new Optional( 
                        new ASN1Implicit(new ASN1BitString(), 2), false ),
                        "subjectUniqueID");
                tbsCert.addComponent( new Optional( 
                        new ASN1Explicit(exts, 3) ), 
                        "extensions");

                // These exact bytes are what gets signed; the TBS must not change after this
                // point.
                ByteArray tbsCertBytes = tbsCert.encode();
                
                Signature sig = 
                    Providers.getSignature("SHA1withRSA");

    	        sig.initSign( profile.getPrivateKey() );
    			sig.update( tbsCertBytes.getBytes() );
    			byte[] signature = sig.sign();

    			ASN1Sequence fullCert = new ASN1Sequence();
    			
    			// Outer order is tbsCertificate, signatureAlgorithm, signatureValue; the names
    			// "a", "b" and "c" are only labels.
    			fullCert.addComponent( tbsCert, "a" );
    			
    			fullCert.addComponent( new AlgorithmIdentifier(
                        Oids.sha1WithRSAEncryption, new Null() ), "b" );
    			
    			// The RSA signature fills whole bytes, so there are 0 unused bits.
    			ASN1BitString bitStr = new ASN1BitString( 
                        new ByteArray( signature ), 0);

    			fullCert.addComponent( bitStr, "c" );

                ByteArray encBytes = fullCert.encode();
    			
                CsiX509Certificate cert = new CsiX509Certificate();

                // Decoding and verifying against the profile's own public key confirms that both
                // the encoding and the signature are usable before the identity is kept.
                cert.decode( new ByteArrayInputStream( encBytes.getBytes() ) );
                
                cert.verify( profile.getPublicKeyInfo().getPublicKey() );

                CertificateChain chain = 
                    new CertificateChain( profile.getPrivateKey() );
                
                chain.addCertificate( new CsiCertificate( cert ) ); 
                
                ids.add( chain );
            }
                
        } catch ( Exception e ) {
            // Any failure for any profile discards all identities built so far.
            throw new IdGenerationException(
                    "IdGenerator.createSelfSignedIds()",
                    e );
        }

        return (CertificateChain[]) ids.toArray( 
                new CertificateChain[ ids.size() ] );
    }
    
}
