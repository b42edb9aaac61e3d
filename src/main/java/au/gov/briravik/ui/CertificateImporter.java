package au.gov.briravik.ui;

import java.util.Collection;

/**
 *  CertificateImporter is an interface created to provide a common set of methods
 *  that can be invoked upon various types of handler classes for the same
 *  operation.
 *  <P>
 *  Callers first invoke loadIdentities and then importCertificates.
 */
interface CertificateImporter
{

/**
 *  First phase of importing identities - displays any dialogs necessary
 *  (eg for passwords), parses the file and groups the loaded certificates.
 *  <P>
 *  The collection returned may be <code>null</code>, indicating unrecoverable problems
 *  (eg bad password), in which case the importing process can be halted.
 *
 *  @return collection of CertificateSets loaded from the file
 */
  Collection loadIdentities();

/**
 *  Second phase of importing identities - import the identities in the collection
 *  to the CSI store as appropriate.
 *
 *  @param  certificates  collection of CertificateSets to be imported into the store
 *
 *  @return the number of entries in the given collection.
 */
  int importCertificates (Collection certificates);

}
