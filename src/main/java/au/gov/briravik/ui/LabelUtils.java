package au.gov.briravik.ui;

import javax.swing.JLabel;

/**
 * Handy convenience class for generating labels used in CsiInstall's UI.
 */
public abstract class LabelUtils
{
    /**
     * Create a label with the given caption and link it to the JComponent.
     * @param caption The text to be displayed on the label.
     * @param accessibilityName The user-friendly name of the joint component.
     * @param component The label whose accessible name is prefixed with the accessibility name.
     * @param seperateLetters Whether the letters of the accessible name are spaced out.
     * @return Returns the label which has been linked to the label it points to.
     */
    static public JLabel createCaptionLabel( String caption, String accessibilityName, JLabel component, boolean seperateLetters )
    {
        JLabel label = new JLabel( caption );
        label.setLabelFor( component );
        // For a JLabel with no accessible name set, this is its text. It must not be null when
        // seperateLetters is true.
        String accName = component.getAccessibleContext().getAccessibleName() ;
        if ( seperateLetters )
        {
          String tmp = accName ;
          accName = "" ;
          for ( int i = 0 ; i < tmp.length() ; i++ )
          {
              // For example, "123" becomes "1 2 3 ", with a trailing space.
              accName += ( tmp.charAt( i ) + " " );
          }
        }
        // This replaces the component's accessible name. Calling it twice on the same component
        // adds the prefix twice, e.g. "A B N A B N ...".
        component.getAccessibleContext().setAccessibleName( accessibilityName + " " + accName ) ;
        return label;
    }
}
