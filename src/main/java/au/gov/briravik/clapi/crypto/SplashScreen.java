package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.utils.AppIcon;
import au.gov.briravik.common.utils.UiSmokeTest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A Splash screen to be shown on startup.
 *
 */
public class SplashScreen extends JWindow
{
    /**
     * Runs once per class load, before any splash window builds its components, so they pick up
     * the system look and feel.
     */
    static
    {
        UiSmokeTest.applySystemLookAndFeel();
    }

    /**
     * Create a splash screen with the default logo
     */
    public SplashScreen()
    {
        this(AppIcon.LOGO_ICON);
    }

    /**
     * Create a splash screen with an arbitrary icon
     */
    public SplashScreen(ImageIcon icon)
    {
        // A null icon falls back to the default logo.
        if (icon == null)
        {
            icon = AppIcon.LOGO_ICON;
        }

        // Help assistive technologies
        getAccessibleContext().setAccessibleName("Loading the CSI Manager. Please Wait.");

        // The image icon. We need this in a label to make the caption work
        JLabel iconlabel = new JLabel(icon);
        // The 30-pixel bottom inset leaves room between the image and the caption.
        iconlabel.setBorder(new EmptyBorder(10,10,30,10));

        // A label with the CSI caption
        JLabel caption = new JLabel("Common-use Signing Interface");
        caption.setForeground(Color.black);
        caption.setHorizontalAlignment(SwingConstants.CENTER);
        Font f = caption.getFont();
        caption.setFont(new java.awt.Font(f.getName(),Font.BOLD, 16));
        caption.setBorder(new EmptyBorder(0,0,5,0));

        // Construct a clever border
        Border raisedbevel = BorderFactory.createRaisedBevelBorder();
        Border loweredbevel = BorderFactory.createLoweredBevelBorder();

        // Panel to contain the image and caption
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBackground(Color.white);
        panel.add( iconlabel, BorderLayout.CENTER );
        panel.add( caption, BorderLayout.SOUTH );
        // Raised bevel outside and lowered bevel inside give a framed edge.
        panel.setBorder( BorderFactory.createCompoundBorder( raisedbevel, loweredbevel ) );

        // Prepare to show
        getContentPane().setBackground( Color.white );
        getContentPane().add( panel );
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        pack();
        // Location is computed after pack() because centering needs the packed size. The window is
        // not shown here.
        setLocation( getCenteredLocation() );
    }

    // Utilities

    /**
     * Compute location for the splash window to appear centered on the screen
     */
    private Point getCenteredLocation()
    {
        Dimension scrsize = getToolkit().getScreenSize();
        Dimension wndsize = getSize();
        Point location = new Point( 0, 0 );

        // Example: a 1920x1080 screen and a 400x300 window give (760, 390). A window larger than
        // the screen gets negative coordinates.
        location.x = (scrsize.width - wndsize.width) / 2;
        location.y = (scrsize.height - wndsize.height) / 2;

        return location;
    }

}
