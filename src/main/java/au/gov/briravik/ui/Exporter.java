package au.gov.briravik.ui;

import java.io.File;
import java.util.Collection;

/**
 * The FORMAT constants are the values ExporterFactory accepts. Passing FORMAT_INVALID makes the
 * factory throw.
 */
interface Exporter
{
  /** An unsupported format was specified. */
  int FORMAT_INVALID = -1;
  /** DER format - binary ASN.1, no private keys. */
  int FORMAT_DER = 0;
  /** PKCS#12 format. */
  int FORMAT_PKCS12 = 1;
  /** CSI Store format. */
  int FORMAT_CSI_STORE = 2;

  /**
   * Exports the certificates to the specified file in a particular format.
   * @param exportables a Collection of CsiCertificate objects.
   * @param destination the destination location for export.
   */
  void export(Collection exportables, File destination);
}
