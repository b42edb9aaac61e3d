package au.gov.briravik.ui;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Asks the user where to save exported certificates. The file gets the
 * extension of the export format (see {@link Exporter}).
 */
class ExportFileChooser
{
  /** File extensions of the formats FORMAT_DER, FORMAT_PKCS12 and FORMAT_CSI_STORE. */
  private static final String[] EXTENSIONS = { "cer", "p12", "csistore" };
  /** Descriptions of the formats, in the same order. */
  private static final String[] DESCRIPTIONS =
  {
    "DER encoded certificate (*.cer)",
    "PKCS#12 file (*.p12)",
    "CSI store file (*.csistore)"
  };

  private final Window parent;
  private final String extension;
  private final JFileChooser chooser = new JFileChooser();

  /**
   * @param parent the window the chooser is shown over.
   * @param format one of the Exporter format constants.
   */
  ExportFileChooser(Window parent, int format)
  {
    // format indexes EXTENSIONS and DESCRIPTIONS, so only 0 to 2 are accepted.
    if (format < 0 || format >= EXTENSIONS.length)
    {
      throw new IllegalArgumentException("ExportFileChooser(Window,int): invalid export format specified.");
    }
    this.parent = parent;
    this.extension = EXTENSIONS[format];
    chooser.setDialogTitle("Export certificates");
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(false);
    chooser.setFileFilter(new FileNameExtensionFilter(DESCRIPTIONS[format], extension));
  }

  /**
   * Proposes a file name (without extension) in the current folder.
   * @param name the suggested name.
   */
  void setSuggestedName(String name)
  {
    // A null or blank name leaves the current selection unchanged.
    if (name != null && name.trim().length() > 0)
    {
      chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name.trim() + "." + extension));
    }
  }

  /**
   * Shows the save dialog.
   * @return the chosen file, with the format's extension, or null if cancelled.
   */
  File chooseFile()
  {
    if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
    {
      return null;
    }
    File file = chooser.getSelectedFile();
    if (file == null)
    {
      return null;
    }
    // The check ignores case: "report.CER" is kept, "report" becomes "report.cer" and "report.txt"
    // becomes "report.txt.cer".
    if (!file.getName().toLowerCase().endsWith("." + extension))
    {
      // getParentFile is null for a bare name; File then takes the name alone.
      file = new File(file.getParentFile(), file.getName() + "." + extension);
    }
    return file;
  }
}
