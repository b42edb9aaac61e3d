/*
 * Provides the frame for detail windows: an outer BorderLayout panel with OK and Help buttons
 * along the bottom, and a centre where a subclass places its content. Subclasses call setContent
 * and then hasModalDialogOpen, in that order, after this constructor has built the buttons. The OK
 * button, the Escape key and the window's close box all dispose the window, and Help opens an HTML
 * page named by the helpFile argument. The resize handler undoes any resize below 250 by 300
 * pixels.
 */
package au.gov.briravik.ui;

import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/** 
 * Base dialog with OK and Help buttons for showing details.
 */
class DetailsDialog extends ModalWindow implements ActionListener
{
    /**
     * Created in initComponents. setContent adds into it, so it is non-null only once the
     * constructor has run.
     */
    private JPanel contentPanel = null;

    private String helpPage = null;
    private JButton okButton, helpButton;

    /**
     * helpPage is stored before initComponents, though it is only read when Help is pressed.
     */
    DetailsDialog( String title, String helpFile, boolean modalDialog, Object owner )
    {
        super( title, modalDialog, owner );

        helpPage = helpFile;
        initComponents();

   }
    private void initComponents( )
    {
        okButton = new JButton( "OK" );
        helpButton = new JButton( "Help" );

        // Panel for buttons.
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout( new FlowLayout() );
        buttonsPanel.add( okButton, null );
        buttonsPanel.add( helpButton, null );
        buttonsPanel.setBorder( new EmptyBorder( 10, 0, 0, 0 ) );

        // Panel into which content can be placed.
        contentPanel = new JPanel( new BorderLayout() );
        contentPanel.add( buttonsPanel, BorderLayout.SOUTH );
        Container container = getContentPane();
        container.add( contentPanel );

        // Initialise buttons.
        okButton.requestFocus();
        // The mnemonics make O and H keyboard shortcuts for the buttons, and clicks on either
        // button arrive at actionPerformed below.
        okButton.setMnemonic( KeyEvent.VK_O );
        okButton.setToolTipText( "Close this screen" );
        okButton.addActionListener( this );
        helpButton.setMnemonic( KeyEvent.VK_H );
        helpButton.setToolTipText( "Show help information" );
        helpButton.addActionListener( this );

        // Fixed button size on Windows.
        if ( CsiPreferences.isWindows() )
        {
            // Gives both buttons a fixed 80 by 23 pixel preferred size on Windows only. Elsewhere
            // FlowLayout sizes them to their text.
            Dimension size = new Dimension( 80, 23 );
            okButton.setPreferredSize( size );
            helpButton.setPreferredSize( size );
        }

        // Initialise the dialog options.
        this.addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                // Routes the close box through the same close path as OK and Escape.
                DetailsDialog.closeDialog( DetailsDialog.this );
            }
        } );

        // Close the dialog on the escape key.
        contentPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( "ESCAPE" ), "escapeAction" );
        // The key "escapeAction" must match the input map entry above. The
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map makes Escape work while any component inside
        // contentPanel holds focus.
        contentPanel.getActionMap().put( "escapeAction", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                DetailsDialog.closeDialog( DetailsDialog.this );
            }
        } );

        // Handle component resizing.
        this.addComponentListener( this );

        setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );

        // Off Windows, Enter triggers OK as the root pane's default button. On Windows no default
        // button is set.
        if ( !CsiPreferences.isWindows() )
        {
            getRootPane2().setDefaultButton( okButton );
        }

    }

    /**
     * Set the content panel.
     */
    void setContent( JPanel contentPane )
    {
        // Overwrites any border the caller set on the panel with a 10-pixel empty border.
        contentPane.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
        contentPanel.add( contentPane, BorderLayout.CENTER );
    }

    /**
     * Pack, center and show this dialog.
     */
    void hasModalDialogOpen( )
    {
        // Packing comes before centring so the window is centred at its final size.
        pack();
        center();
        show();
    }

    private void close( )
    {
        dispose();
    }

    public void componentResized( ComponentEvent e )
    {
        // Each dimension is checked separately against a minimum of 250 wide by 300 high. A 200 by
        // 280 window becomes 250 by 280 after the first check and 250 by 300 after the second.
        if ( this.getWidth() < 250 )
            setSize( 250, this.getHeight() );
        if ( this.getHeight() < 300 )
            setSize( this.getWidth(), 300 );
    }

    public void actionPerformed( ActionEvent e )
    {
        Object src = e.getSource();

        if ( src.equals( okButton ) )
        {
                close();
        }
        else if ( src.equals( helpButton ) )
        {
            // The wait cursor covers only getting the help viewer, not loading the page.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR ));
            HelpViewer hlpv = HelpViewer.getInstance(super.window);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ));
            // The page is a classpath resource built from the help name, so "ViewDetails" resolves
            // to /au/gov/briravik/helppages/ViewDetails.htm. getResource gives null if the file is
            // absent, and that value is passed to showPage as it is.
            URL helpURL = DetailsDialog.class
                             .getResource( "/au/gov/briravik/helppages/" + helpPage + ".htm" );
            hlpv.showPage(helpURL );
        }
    }

    static void closeDialog( DetailsDialog dd )
    {
        dd.close();
    }
}
