package au.gov.briravik.ui;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Asks the user for a CSI store or PKCS#12 file to import.
 */
class ImportFileChooser
{
  private final Window parent;
  private final JFileChooser chooser = new JFileChooser();

  /**
   * @param parent the window the chooser is shown over.
   */
  ImportFileChooser(Window parent)
  {
    this.parent = parent;
    chooser.setDialogTitle("Import certificates");
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(false);
    FileNameExtensionFilter all =
      new FileNameExtensionFilter("Certificate files (*.csistore, *.p12, *.pfx)", "csistore", "p12", "pfx");
    // Added alongside the chooser's own accept-all filter, which stays available.
    chooser.addChoosableFileFilter(all);
    chooser.addChoosableFileFilter(new FileNameExtensionFilter("CSI store file (*.csistore)", "csistore"));
    chooser.addChoosableFileFilter(new FileNameExtensionFilter("PKCS#12 file (*.p12, *.pfx)", "p12", "pfx"));
    // The combined filter is the one shown first.
    chooser.setFileFilter(all);
  }

  /**
   * Shows the open dialog.
   * @return the chosen file, or null if cancelled.
   */
  File chooseFile()
  {
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
    {
      return null;
    }
    // Returned as chosen; neither the extension nor the file's existence is checked.
    return chooser.getSelectedFile();
  }
}
