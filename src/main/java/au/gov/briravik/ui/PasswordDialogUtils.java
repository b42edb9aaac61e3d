package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.manager.HtmlLabel;
import au.gov.briravik.common.utils.OptionDialogs;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 *  Library methods used to populate and clear fields of dialogs, etc.
 */
class PasswordDialogUtils
{

/**
 *  Adds all line of error messages into the label and shows it in an error dialog.
 */
  static void showErrors ( Collection errors, HtmlLabel messageField)
  {
    // Lines are appended to the label's current text, so clearErrors must run first or earlier
    // messages repeat.
    for (Iterator iter = errors.iterator(); iter.hasNext(); )
    {
      MessageEntry msg = (MessageEntry) iter.next();
      messageField.setText ( messageField.getText() + msg.getMessageLine());
    }

    OptionDialogs.showMessage( messageField, "CSI - Error", JOptionPane.ERROR_MESSAGE);
  }


/**
 *  Clears the previously showed error messages
 */
  static void clearErrors( Collection errors, HtmlLabel messageField)
  {
    for (Iterator iter = errors.iterator(); iter.hasNext(); )
    {
      MessageEntry msg = (MessageEntry) iter.next();
    }

    // Resets the label and then empties the collection, so the next OK click starts with no
    // errors.
    messageField.setText( "");

    errors.clear();
  }

/**
 *  Returns a copy of the given password, or <code>null</code> if it is
 *  <code>null</code> or empty.
 */
  static char[] copyPassword( char[] orig)
  {
    // Both null and an empty array give null, not an empty array.
    if (orig == null || orig.length < 1) return null;

    // The copy is a separate array, so wiping one does not touch the other.
    char[] dest = new char [orig.length];
    try
    {
      for (int i = 0; i < dest.length; i++)
      {
        dest[i] = orig[i];
      }
    }
    catch (ArrayIndexOutOfBoundsException e) { }

    return dest;
  }


  /**
   *  Overwrites every character of the given password with zero.
   */
    static void wipePassword( char[] pw)
    {
      if (pw == null || pw.length < 1)  return;

      // The caller's own array is zeroed in place.
      for (int i = 0; i < pw.length; i++) pw[i] = 0x0000;

      pw = null;
    }


}
