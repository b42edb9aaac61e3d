package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;

/**
 *  A panel that lists ConflictItemPanels in one column, each of which shows
 *  a conflicting certificate set and the choice between importing the new
 *  version and keeping the old one.
 */
class ConflictListPanel extends JPanel
{
  //----------------------------------------------------------------------------------
  final private Collection items = new LinkedList();


/**
 *  Creates one <code>ConflictListPanel</code> with the given items.
 *
 *  @param  newCertificates  items that should be inserted to go through user conflict resolution
 */
  ConflictListPanel (Collection newCertificates)
  {
    // One column and one row per conflicting certificate set.
    super ( new GridLayout( 0, 1));

    setAlignmentX ( Component.LEFT_ALIGNMENT);


    addItems ( newCertificates);
  }


  //----------------------------------------------------------------------------------
  //  Get / Set Operations


/**
 *  Collects the certificate sets of all items for which the user chose to keep
 *  the old version. Items set to "Import new" have their old version removed.
 */
  Collection getKeptCertificates()
  {
    // Results keep the order in which the sets were passed to the constructor.
    Collection result = new LinkedList();

    for (Iterator iter = items.iterator(); iter.hasNext(); )
    {
      ConflictItemPanel item = (ConflictItemPanel) iter.next();
      // Each call removes the stored copy of every set marked "Import new", so a second call would
      // ask the store to remove them again.
      if (!item.importIfSelected( ))
      {
        result.add( item.certificate);
      }
    }
    return result;
  }

  //----------------------------------------------------------------------------------
  //  Internal Utilities for Building the List.


  private void addItems ( Collection certificates)
  {
    // Every element must be a CertificateSet2, or the cast throws ClassCastException. An empty
    // collection gives an empty list.
    for (Iterator iter = certificates.iterator(); iter.hasNext(); )
    {
      CertificateSet2 set = (CertificateSet2) iter.next();
      ConflictItemPanel item = new ConflictItemPanel( set);

      items.add( item);
      add( item);
    }
  }


}
