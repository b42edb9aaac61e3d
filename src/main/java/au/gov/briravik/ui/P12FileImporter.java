/*
 * Imports identities from a password-protected PKCS #12 file in two phases that share state.
 * loadIdentities rejects .cer and .p7c names, asks for the file and key passwords, reads the
 * file's certificate chains into the identities field and returns the grouped leaf certificates as
 * sets. importCertificates then matches the chosen sets against those stored chains and inserts
 * the matching chains using the key password. It must therefore follow a successful loadIdentities
 * on the same instance.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateGrouper;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.InsertIdentity;
import au.gov.briravik.clapi.pkcs12.CertificateChain;
import au.gov.briravik.clapi.pkcs12.Pkcs12Exception;
import au.gov.briravik.clapi.pkcs12.Pkcs12Importer;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 *  An implementer of {@link CertificateImporter} that can import certificates
 *  in the PKCS 12 (P12) format.
 */
class P12FileImporter implements CertificateImporter
{
  //-----------------------------------------------------------------------------------
  private Component owner;
  private File file;

  /**
   * Filled by loadIdentities and read by importCertificates; keyPassword may be the same array as
   * password.
   */
  private char[] password;
  private char[] keyPassword;
  private Collection identities;


/**
 *  Constructor.
 *
 *  @param  parent  component to display modal messages and dialogs on
 *  @param  file    file to be imported
 */
  P12FileImporter( Component parent, File file)
  {
    if (parent    == null) throw new IllegalArgumentException
      ("ImporterFromP12File(Component,File,char[],char[]): Component is null.");
    if (file      == null) throw new IllegalArgumentException
      ("ImporterFromP12File(Component,File,char[],char[]): File is null.");

    owner = parent;
    this.file = file;
  }


  //-----------------------------------------------------------------------------------


  public Collection loadIdentities()
  {
    // load the certificates from P12 to a raw P12 certificate collection
    try
    {
      // The name check is case-insensitive and ignores surrounding spaces; a rejected file goes
      // through the Pkcs12Exception handler below, so the user sees the same invalid password
      // message.
      if (file.getName().toLowerCase().trim().endsWith(".cer")
      || file.getName().toLowerCase().trim().endsWith(".p7c"))
      {
        throw new Pkcs12Exception( "User attempted to import a certificate file " + file.getName());
      }

      //--- get the password + keypassword
      ImportP12PasswordDialog pwDialog = new ImportP12PasswordDialog( owner, file);
      // Cancelling the password dialog returns null, ending the import without an error message.
      if (!pwDialog.isConfirmed()) return null;

      this.password = pwDialog.getEnteredPassword();
      // Example: a file password of abc with an empty confirm field gives a key password of abc; a
      // confirm field of xyz gives a key password of xyz.
      boolean isSame = pwDialog.getPasswordConfirm().length == 0;
      keyPassword   = (isSame) ? password : pwDialog.getPasswordConfirm();

      //--- load the file from P12
      this.identities = new Pkcs12Importer( file.getPath(), new String( password)).getIdentities();
    }
    catch (Pkcs12Exception e)
    {
      Logs.log( CsiLogCategory.PKCS12_FILE,
             "A problem has occurred while attempting to load a PKCS #12 file [" + file.getPath() + "].", e);
      OptionDialogs.showMessage(owner, "Invalid password or corrupt file", "CSI - Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }

    // next, get the certificates into a CertificateCollection from the identities
    CertificateCollection intermediate = new CertificateCollection();
    for (Iterator iter = identities.iterator(); iter.hasNext(); )
    {
      CertificateChain chain = (CertificateChain) iter.next();
      // Only the first certificate of each chain is grouped; importCertificates matches chains by
      // this same element.
      CsiCertificate c = chain.getCertificates()[0];
      intermediate.addCertificate( c);
    }

    // finally, group the collection if appropriate
    return CertificateGrouper.getInstance().groupCertificates( intermediate);
  }

  //-----------------------------------------------------------------------------------


  public int importCertificates (Collection certificates)
  {
    if (certificates.size() == 0) return 0;

  // else import these
    Collection newCerts = new LinkedList();
    CertificateCollection selected = new CertificateCollection();
    for (Iterator iter = certificates.iterator(); iter.hasNext(); )
      selected.addAll( ((CertificateSet2) iter.next()).toCertificateCollection());

    // load certificates into a useful collection
    for (Iterator iter = identities.iterator(); iter.hasNext(); )
    {
      CertificateChain chain = (CertificateChain) iter.next();
      // Example: with chosen sets covering leaf certificates A and B, chains starting with A, B
      // and C yield only the A and B chains.
      if (selected.contains( chain.getCertificates()[0])) newCerts.add( chain);
    }
    // If no chain matches, nothing is inserted and 0 is returned; otherwise the count returned is
    // the number of sets given, not the number of chains inserted.
    if (newCerts.isEmpty()) return 0;
    InsertIdentity.insert( newCerts, new String( keyPassword));

    return certificates.size();
  }


}
