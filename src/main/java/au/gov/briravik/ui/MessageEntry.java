package au.gov.briravik.ui;

import javax.swing.JComponent;

/**
 *  An error or message entry tied to a dialog component.
 */

class MessageEntry
{

  /**
   * The dialog component this message belongs to.
   */
  public JComponent     component;
  /**
   *  The message text.
   */
  private String        message;


/**
 *  Creates an entry for the given component and message.
 */
  public MessageEntry ( JComponent comp, String message)
  {
    component       = comp;
    this.message    = message;
  }


/**
 * Retrieves the message followed by a newline.
 *
 * @return  a string to be displayed for the message/error, or <code>null</code>
 *          if the message is empty
 */
  public String getMessageLine( )
  {
    // Both null and empty text give null, not an empty string.
    if (message != null && !message.equals( ""))
      return message + "\n";

    return null;
  }


}
