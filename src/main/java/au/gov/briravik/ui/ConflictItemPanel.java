package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.SoftCertTokenProxy;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 *  This panel appears as a listed item on the conflict resolution list. It shows
 *  one conflicting certificate set and lets the user choose whether to import
 *  the new version or keep the old one.
 */
class ConflictItemPanel extends JPanel
{
  //----------------------------------------------------------------------------------

  public CertificateSet2 certificate;

  private JRadioButton importNewButton;
  private JRadioButton keepOldButton;
    private ButtonGroup  group = new ButtonGroup();



  ConflictItemPanel( CertificateSet2 newCertificate)
  {
    // One column with any number of rows: the details panel on top, then the row of choices.
    super( new GridLayout( 0, 1));

    this.certificate = newCertificate;

    buildLayout();
  }


  //----------------------------------------------------------------------------------
  //  Get / Set Operations


/**
 *  If "Import new" is selected, removes the existing copy of the certificate set
 *  from the store.
 *
 *  @return  <code>true</code> if the new certificate should be imported,
 *           or <code>false</code> if the "Keep old" radio button is selected
 */
  boolean importIfSelected()
  {
    // Asking also acts: when "Import new" is selected, the stored copy is removed at once. Call
    // this once, and only after the user has confirmed.
    if (importNewButton.isSelected())
    {
      SoftCertTokenProxy.removeGroup( new ImportSession(), certificate);
      return true;
    }
    return false;
  }

  //----------------------------------------------------------------------------------
  //  Internal Layout Methods


  private void buildLayout()
  {
    setBorder( BorderFactory.createLineBorder( Color.GRAY, 1));


    // details of the conflicting certificate set
      add( new CertDetailsPanel( certificate));

    // choice between importing the new version and keeping the old one
      JPanel checkPanel = new JPanel( new GridLayout( 1, 2));
      importNewButton = new JRadioButton( "Import new");
      // "Import new" starts selected to match the dialog's default of using the new certificate.
      // The ButtonGroup keeps the two choices exclusive.
      importNewButton.setSelected(true);
      importNewButton.setBackground( Color.WHITE);
      group.add(importNewButton);
      keepOldButton = new JRadioButton( "Keep old");
      keepOldButton.setSelected(false);
      keepOldButton.setBackground( Color.WHITE);
      group.add(keepOldButton);

      checkPanel.add( importNewButton);
      checkPanel.add( keepOldButton);
    add( checkPanel);
  }


}
