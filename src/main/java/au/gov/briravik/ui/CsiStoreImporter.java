/*
 * Reads certificates from a CSI key store file and writes chosen certificate sets back to that
 * same file, as the CSI-format handler for the two-phase CertificateImporter contract.
 * loadIdentities reads the file, copies each CsiCertificate into a CertificateCollection and hands
 * it to CertificateGrouper. It returns the grouped sets, or null after an error has been logged
 * and shown to the user. importCertificates flattens the given sets into single certificates and
 * saves them in one call. The two methods share only the owner component and the file set at
 * construction.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateFileTransfer;
import au.gov.briravik.clapi.crypto.CertificateGrouper;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 *  An implementer of {@link CertificateImporter} that can import certificates
 *  in the CSI key store format.
 */
class CsiStoreImporter implements CertificateImporter
{
  //-----------------------------------------------------------------------------------
  private File file;
  /**
   * Parent for error dialogs; both it and the file are checked for null in the constructor, so the
   * methods use them without further checks.
   */
  private Component owner;


/**
 *  Constructor.
 *
 *  @param  parent  component to display messages and dialogs on
 */
  CsiStoreImporter (Component parent, File file)
  {
    if (parent  == null) throw new IllegalArgumentException
      ("ImporterFromP12File(Component,File): Component is null.");
    if (file    == null) throw new IllegalArgumentException
      ("ImporterFromP12File(Component,File): File is null.");

    owner = parent;
    this.file = file;
  }


  //-----------------------------------------------------------------------------------


  public Collection loadIdentities()
  {
    Collection identities = null;

    // first load the certificates from the file to a generic certificate collection
    try
    {
      // A new ImportSession is passed for each store call; an IOException or CertificateException
      // ends this phase with null, which callers treat as a halt.
      identities = CertificateFileTransfer.importCertificates( new ImportSession(), file);
    }
    catch (IOException e)
    {
      Logs.log( CsiLogCategory.IMPORTER, "ImporterFromCsiStore.getIdentities: IOException.", e);
      OptionDialogs.showMessage( owner,
          "An unexpected error occurred while importing the certificate(s).\n",
          "CSI - Error", JOptionPane.ERROR_MESSAGE);

      return null;
    }
    catch (CertificateException e)
    {
      Logs.log( CsiLogCategory.IMPORTER, "ImporterFromCsiStore.getIdentities: CertificateException.", e);
      OptionDialogs.showMessage( owner,
          "An unexpected error occurred while importing the certificate(s).\n",
          "CSI - Error", JOptionPane.ERROR_MESSAGE);

      return null;
    }

    // next, get the certificates into a CertificateCollection from the identities
    CertificateCollection intermediate = new CertificateCollection();
    // Each element is cast to CsiCertificate, so an element of any other type makes this loop
    // throw ClassCastException.
    for (Iterator iter = identities.iterator(); iter.hasNext(); )
    {
      CsiCertificate c = (CsiCertificate) iter.next();
      intermediate.addCertificate( c);
    }

    // finally, group the collection if appropriate
    return CertificateGrouper.getInstance().groupCertificates( intermediate);
  }

  //-----------------------------------------------------------------------------------


  public int importCertificates (Collection certificates)
  {
    int numImported = 0;

    // An empty selection returns 0 without touching the file.
    if (certificates.size() == 0) return numImported;

    try
    {
      Collection toSave = new LinkedList();

      // load certificates into a useful collection
      for (Iterator iter = certificates.iterator(); iter.hasNext(); )
      {
        CertificateSet2 set = (CertificateSet2) iter.next();
        // Sets are flattened: two sets of three certificates each give six entries in toSave,
        // saved in one call.
        for (Iterator setIter = set.toCertificateCollection().iterator(); setIter.hasNext(); )
        {
          toSave.add( setIter.next());
        }
      }
      CertificateFileTransfer.saveCertificates( new ImportSession(), toSave, file);
      // Set only after the save succeeds, so a failure leaves 0; the count is of sets, not
      // certificates, so the example above returns 2.
      numImported = certificates.size();
    }
    catch (IOException e)
    {
      Logs.log( CsiLogCategory.IMPORTER, "ImporterFromCsiStore.importThese: IOException.", e);
      OptionDialogs.showMessage( owner,
         "An unexpected error occurred while importing the certificate(s).\n",
         "CSI - Error", JOptionPane.ERROR_MESSAGE);
    }
    catch (CertificateException e)
    {
      Logs.log( CsiLogCategory.IMPORTER, "ImporterFromCsiStore.importThese: CertificateException.", e);
      OptionDialogs.showMessage( owner,
         "An unexpected error occurred while importing the certificate(s).\n",
         "CSI - Error", JOptionPane.ERROR_MESSAGE);
    }

    return numImported;
  }


}
