package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *  This class is used in instances when we import certificates and detect that
 *  newly importing certificates are already present.
 *  In this event, a dialog called ConflictResolutionDialog is produced. The
 *  dialog lists the conflicting certificates, and allows user to select
 *  the ones to import (remove the old one + keep the new one). Default action
 *  is to USE THE NEW certificate.
 */
class ConflictResolutionDialog extends BaseDialog
{
  //-------------------------------------------------------------------------------------

  private Collection         conflicts    = new LinkedList();

  private ReadOnlyTextArea   instructions = new ReadOnlyTextArea( "");
  private ConflictListPanel  conflictList;


/**
 *  Constructor.
 *
 *  @param  parent         parent component, for some of the GUI widgets to bind to
 *  @param  oldCertificates  collection of conflicting certificate sets to be displayed on the list
 */
  ConflictResolutionDialog (Component parent, Collection oldCertificates)
  {
    // Builds and shows the dialog. The store is not changed until getKeptCertificates is called.
    super( "Resolve certificate conflicts", "ResolveConflicts", parent);

    buildContent( oldCertificates);
  }

  //-------------------------------------------------------------------------------------


  /**
   *  Obtains the collection of certificate sets for which the user chose "Keep old".
   *  Sets for which "Import new" was chosen are not included.
   */
  Collection getKeptCertificates()
  {
    // Each call removes the old versions of sets marked "Import new" from the store. Call it once,
    // and only when the dialog was confirmed.
    return conflictList.getKeptCertificates();
  }

  //-------------------------------------------------------------------------------------

  void onOk()
  {
    // OK does no validation, because every item always has one of its two choices selected.
    confirmed = true;
    dispose();
  }

  void onCancel()
  {
    // Cancel does not set confirmed, and the store is untouched because removal happens only in
    // getKeptCertificates.
    dispose();
  }


  //-------------------------------------------------------------------------------------
  //  Messages.


  private void buildContent (Collection oldCertificates)
  {
    //--- instructions for the user
    ReadOnlyTextArea message = new ReadOnlyTextArea(
        "Some of the digital certificates being imported already exist in the CSI store.\n"+
        "\n"+
        "For each certificate, please choose whether to import the new version or keep the old version.\n");

    // put the entries onto a list, with a scrollpane
    conflictList = new ConflictListPanel( oldCertificates);
    JPanel listPanel = new JPanel();
      listPanel.setLayout ( new BorderLayout());
    JScrollPane scroll = new JScrollPane();
      scroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      scroll.setBorder ( BorderFactory.createEtchedBorder());
      scroll.getViewport().add( conflictList);
    listPanel.add( scroll, BorderLayout.CENTER);

    // Minimum, preferred and maximum are all 310x180, so a long list scrolls instead of growing
    // the dialog.
    Dimension scrollDim = new Dimension( 310, 180);
      scroll.setMinimumSize( scrollDim);
      scroll.setPreferredSize( scrollDim);
      scroll.setMaximumSize  ( scrollDim);

    // add the above components to the dialog
    addNorthComponent( message);
    addCenteredPanel ( listPanel);

    setMinimumSize ( 350, 360);
    // OK gets focus so the default "Import new" choices can be accepted straight away.
    focusOkButton();
    // Shown last, after the message and the list are added.
    showDialog();
  }

}
