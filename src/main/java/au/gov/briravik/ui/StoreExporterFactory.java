package au.gov.briravik.ui;

import java.awt.Component;
import java.io.File;

/**
 * Class to check the file that has been chosen to import.
 */
class StoreExporterFactory
{

  /**
   * Determines whether the selected file is a P12 or a CSIStore file.
   * @param p the parent component.
   * @param f the chosen file.
   *
   * @return an importer for the chosen file.
   */
  static CertificateImporter createStoreExporter(Component p, File f)
  {
    CertificateImporter importer;
    // The match ignores case. Any other name, including one with no extension, is handled by
    // P12FileImporter.
    String fileName = f.getName().toLowerCase();
    if (fileName.endsWith(".csistore"))
    {
      importer = new CsiStoreImporter(p, f);
    }
    else
    {
      importer = new P12FileImporter(p, f);
    }
    return importer;
  }
}
