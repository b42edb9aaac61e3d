/*
 * Labels that render their text as HTML while screen readers get the plain text as the accessible
 * name.
 */
package au.gov.briravik.clapi.crypto.manager;

import javax.swing.JLabel;

public final class HtmlLabel
        extends JLabel
{
    public HtmlLabel(String text)
    {
        super("<HTML><BODY>" + text + "</BODY></HTML>");
        // Replaces the accessible name with the plain text, without the HTML wrapper.
        this.getAccessibleContext().setAccessibleName(text);
    }

    public void setText(String text)
    {
        super.setText(text);
        this.getAccessibleContext().setAccessibleName(text);
    }
}
