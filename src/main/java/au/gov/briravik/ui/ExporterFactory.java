package au.gov.briravik.ui;

import java.awt.Component;

class ExporterFactory
{
  /**
   * Returns instances of concrete Exporters.
   * @param parent the Component for the parent window.
   * @param formatSelected the file export format (one of the Exporter
   * constants).
   * @see Exporter
   */
  static Exporter getExporter(Component parent, int formatSelected)
  {
    Exporter exp = null;
    // Each known format creates one exporter. Any other value, including FORMAT_INVALID, throws,
    // so this method never returns null.
    switch(formatSelected)
    {
      case Exporter.FORMAT_CSI_STORE:
      {
        exp = new CertificateFileExporter(parent);
        break;
      }
      case Exporter.FORMAT_DER:
      {
        exp = new DerCertificateExporter(parent);
        break;
      }
      case Exporter.FORMAT_PKCS12:
      {
        exp = new Pkcs12FileExporter(parent);
        break;
      }
      default:
      {
        throw new IllegalArgumentException("ExporterFactory.getExporter(int): " +
          "invalid export format specified.");
      }
    }
    return exp;
  }
}
