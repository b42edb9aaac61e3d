package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/** Displays help pages in a simple browser. */
public class HelpViewer implements ActionListener
{
    /*------------*
    * Attributes *
    *------------*/
    /** The singleton instance of a help viewer window. */
    private static HelpViewer m_helpViewer = null;
    /** The minimum width of the help browser window. */
    private static final int MIN_WIDTH = 640;
    /** The minimum height of the help browser window. */
    private static final int MIN_HEIGHT = 350;
    /** when moving a print job offscreen, this is the amount to leave on the page so we can scroll down. */
    private static final int PRINT_PAGE_OVERLAP = 15;
    private JEditorPane m_browserPane;
    private ModalWindow m_helpDialog;
    
    /** this is persisted so that if it is a different window a new helpViewer is loaded for that window. */
    private Window m_parentWindow = null;
    
    // keep track of the last few pages for the Back button
    private Vector m_browseHistory = new Vector( 10, 5);
    private int m_currentBrowseIndex = -1;
    
    private JButton m_forwardButton;
    private JButton m_backButton;
    private JButton m_printButton;
    private JButton m_closeButton;
    // Load the stylesheet used to style the help files....
    private static final StyleSheet m_styleSheet;

    /**
     * One style sheet is shared by every HTMLDocument built in engineShowPage, so these rules
     * apply to all help pages.
     */
    static
    {
        m_styleSheet = new StyleSheet();
        m_styleSheet.addRule("a { text-decoration:underline ; color:blue}");
        m_styleSheet.addRule("pre p { margin-top:0 }");
        m_styleSheet.addRule("p { margin-top:15 }");
        m_styleSheet.addRule("ul { margin-left:50 ; margin-bottom:10 ; margin-top:10 ; list-style-type:disc}");
        m_styleSheet.addRule("ol { margin-left:50 ; margin-bottom:10 ; margin-top:10 ; list-style-type:decimal}");
    }

    /*--------------*
    * Constructors *
    *--------------*/
    private HelpViewer( Window parentWindow)
    {
        m_parentWindow = parentWindow;
        m_helpDialog = new ModalWindow("CSI help", true, m_parentWindow);
        init();
    }

    /**
     * Returns the single shared viewer. It is reused only when newParent equals the stored parent;
     * otherwise (including any null parent once a viewer exists) the old dialog is disposed and a
     * new viewer is built, keeping the old size and location but starting with empty history. Only
     * the first viewer gets the 640x550 size at (50, 50).
     */
    public static HelpViewer getInstance( Window newParent){
        if( m_helpViewer == null){
            m_helpViewer = new HelpViewer( newParent);
                            
            m_helpViewer.getDialog().setSize( MIN_WIDTH, 550);
            m_helpViewer.getDialog().setLocation( new Point( 50, 50));
            m_helpViewer.getDialog().invalidate();
        } else if ( (newParent == null) || (!newParent.equals( m_helpViewer.getParentWindow()))){
            // remove the existing dialog and create a new one owned by the parent.
            Dimension existingSize = m_helpViewer.getDialog().getSize();
            Point existingLocation = m_helpViewer.getDialog().getLocation();
            
            // The old dialog is disposed before the reference is replaced, so it does not stay
            // open beside the new one.
            m_helpViewer.getDialog().dispose();
            m_helpViewer = null;
            
            m_helpViewer = new HelpViewer( newParent);
            m_helpViewer.getDialog().setSize( existingSize);
            m_helpViewer.getDialog().setLocation( existingLocation);
            m_helpViewer.getDialog().invalidate();
        }
        return( m_helpViewer);
    }
        
    /** Initialise the GUI. */
    private void init()
    {
        // Create the help browser pane.
        m_browserPane = new JTextPane();
        m_browserPane.setEditable(false);
        // Follows only activated links whose host matches the current page's host; other links do
        // nothing. A link can only be clicked once a page is shown, so the history index is valid
        // here.
        m_browserPane.addHyperlinkListener(new HyperlinkListener() {                
            public void hyperlinkUpdate( HyperlinkEvent event){
                if ( (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) && 
                     ((URL)m_browseHistory.get(m_currentBrowseIndex)).getHost().equals( event.getURL().getHost())){
                    showPage(event.getURL());
                }
            }
        });    
        // Escape hides the dialog rather than disposing it, so a later getInstance with the same
        // parent reuses it with its history.
        m_browserPane.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");

        m_browserPane.getActionMap().put("escapeAction", new AbstractAction()
        {
            public void actionPerformed(ActionEvent evt)
            {
                close();
            }
        });
    
        // create the scroll pane
        JScrollPane scrollPane = new JScrollPane(m_browserPane);
        // With no horizontal scrolling the pane wraps to the viewport width, and that width drives
        // the print scale.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setView(m_browserPane);
    
        // Create the close button
        m_closeButton = new JButton( "Close");
        m_closeButton.setMnemonic( 'C');
        m_closeButton.setToolTipText( "Close the help information");
        m_closeButton.addActionListener( this);
    
        m_backButton = new JButton( "Back");
        m_backButton.setMnemonic( 'B');
        m_backButton.setToolTipText( "Navigate backwards one page");
        m_backButton.addActionListener( this);
    
        m_forwardButton = new JButton( "Forward");
        m_forwardButton.setMnemonic( 'F');
        m_forwardButton.setToolTipText( "Navigate forward one page");
        m_forwardButton.addActionListener( this);
    
        m_printButton = new JButton( "Print");
        m_printButton.setMnemonic( 'P');
        m_printButton.setToolTipText( "Print this page");
        m_printButton.addActionListener( this);
    
        // Create the button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.add( m_closeButton);
        buttonPanel.add( m_backButton);
        buttonPanel.add( m_forwardButton);
        buttonPanel.add( m_printButton);
    
        // set the default button on the window
        m_closeButton.requestFocus();
    
        buttonPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
    
        // add the components to the dialog
        Container contentPane = m_helpDialog.getContentPane();
        contentPane.setLayout( new BorderLayout());
        contentPane.add( scrollPane, BorderLayout.CENTER);
        contentPane.add( buttonPanel, BorderLayout.SOUTH);
    
        m_helpDialog.pack();
        // Closing from the title bar disposes the dialog, while close() only hides it.
        m_helpDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // make sure the minimum window size is enforced
        m_helpDialog.addComponentListener( new ComponentAdapter()
            {
                public void componentResized( ComponentEvent e)
                {
                    resized();
                }
            });
    }    
 
    private static Container getContentPane( Window parent){
        if(parent instanceof JFrame){
            return( ( ( JFrame) parent).getContentPane());
        } else {
            return( ( ( JDialog) parent).getContentPane());
        }
    }
    
    private static void setDefaultCloseOperation( Window parent, int operation){
        if(parent instanceof JFrame){
            ( ( JFrame) parent).setDefaultCloseOperation( operation);
        } else {
            ( ( JDialog) parent).setDefaultCloseOperation( operation);
        }        
    }
    
    /** Close the dialog. */
    private void close()
    {
        // Hiding keeps history, size and location for the next getInstance call with the same
        // parent.
        m_helpDialog.setVisible( false);
    }
    
    /** Print out the page currently being displayed in the help viewer. */
    private void print()
    {

        // A Printable class that prints the page currently being displayed, one page slice at a time.
        Printable printable = new Printable()
        {
            // Prints one vertical slice of the pane per page. Each page starts PRINT_PAGE_OVERLAP
            // units before the previous one ended, so the last 15 units of a page repeat at the
            // top of the next.
            public int print( Graphics g, PageFormat pageFormat, int pageNumber) throws PrinterException
            {
                // Works on a copy so the translations and scaling do not carry into the printer's
                // own Graphics.
                Graphics2D graphics2D = (Graphics2D) g.create();

                // Figure out how much we need to scale by.
                double scale = getPrintScale( pageFormat);

                // Move the origin to the printable area.
                graphics2D.translate( pageFormat.getImageableX(), pageFormat.getImageableY());

                // Move the graphics to the rectangle representing the current page.
                graphics2D.translate( 0, -pageNumber * ( pageFormat.getImageableHeight() - PRINT_PAGE_OVERLAP));

                // Scale the graphics to the size of the page in the HTML doc.
                graphics2D.scale( scale, scale);

                // Draw the contents to the Graphics object.
                m_browserPane.paint( graphics2D);
                m_helpDialog.bringToFront();
                
                // Always reports a page; the number of pages requested is bounded by the count
                // given to the Book.
                return( Printable.PAGE_EXISTS);
            }
        };
        
        try
        {
            // Use A4 paper.
            MediaSize mediaSize = MediaSize.getMediaSizeForName( MediaSizeName.ISO_A4);

            PrinterJob printJob = PrinterJob.getPrinterJob();
            PageFormat pageFormat = new PageFormat();
            Paper paper = new Paper();
            // set the paper size -- paper size is expressed in points (1/72 of an inch).
            paper.setSize( mediaSize.getX(MediaSize.INCH) * 72, mediaSize.getY(MediaSize.INCH) * 72);
            pageFormat.setPaper( paper);

            // Nothing is printed when the user cancels the print dialog.
            if ( printJob.printDialog())
            {
                // figure out how many pages we need to print
                int pageCount = (int) ( getPrintScale( pageFormat) * m_browserPane.getHeight() / (pageFormat.getImageableHeight() - PRINT_PAGE_OVERLAP) ) + 1;

                // add the Printable to a book object
                Book book = new Book();
                book.append( printable, pageFormat, pageCount);

                // add the book to the printer job
                printJob.setPageable( book);

                // print using the page format currently in use
                printJob.print();
            }
        }
        catch ( PrinterException e)
        {
            // Print failures are shown to the user and logged; the dialog is brought to the front
            // either way.
            OptionDialogs.showMessage( getParentWindow(), "An unexpected error occurred while trying to print this page.", "CSI - Error", JOptionPane.ERROR_MESSAGE);
            Logs.log(CsiLogCategory.ERROR, "HelpViewer.print(): An unexpected error occured while trying to print: " + e.getMessage(), e);
        }
        
        m_helpDialog.bringToFront();
    }

    /** Move one page forward in the page browser history. */
    private void forward()
    {
        // Does nothing when already at the newest page.
        if ( m_currentBrowseIndex < ( m_browseHistory.size() - 1))
        {
            m_currentBrowseIndex++;
            engineShowPage((URL)m_browseHistory.get( m_currentBrowseIndex));
        }
    }
    
    /** Move one page back in the page browser history. */
    private void back()
    {
        // Does nothing when already at the oldest page.
        if ( m_currentBrowseIndex > 0)
        {
            m_currentBrowseIndex--;
            engineShowPage((URL)m_browseHistory.get( m_currentBrowseIndex));
        }
    }

    /** Makes the 'forward' and 'back' buttons act like forward and back buttons. */
    private void updateButtonEnablement(){
        // Forward is enabled only when a later page exists, Back only when an earlier one exists.
        m_forwardButton.setEnabled(m_currentBrowseIndex + 1 < m_browseHistory.size());
        m_backButton.setEnabled(m_currentBrowseIndex > 0);
        
    }
    
    /** Returns the scale factor necessary to print the HTML doc. */
    private double getPrintScale( PageFormat pf)
    {
        // Shrinks to fit the page width but never enlarges. E.g. 468 / 624 gives 0.75. A pane of
        // width 0 gives Infinity, which is capped to 1.
        double horizontalScale = pf.getImageableWidth() / m_browserPane.getWidth();
        return horizontalScale > 1 ? 1 : horizontalScale;
    }

    /** Make sure we enforce the minimum height and width for the help viewer's dialog. */
    private void resized()
    {
        // The size is set only when it actually changed, so the event raised by setSize does not
        // resize again.
        boolean changedSize = false;
        Dimension newSize = m_helpDialog.getSize();

        if ( newSize.width < MIN_WIDTH)
        {
            newSize.width = MIN_WIDTH;
            changedSize = true;
        }
        if ( newSize.height < MIN_HEIGHT)
        {
            newSize.height = MIN_HEIGHT;
            changedSize = true;
        }
        if ( changedSize)
        {
            m_helpDialog.setSize( newSize);
            m_helpDialog.invalidate();
        }
    }

    /** Display the given HTML doc. */
    public void showPage( URL html)
    {
        // Rejects null before the history is touched.
        if( html == null){
            throw new IllegalArgumentException("Null cannot be passed to HelpViewer.showPage()");
        }
        
        // After this step and the append below, the index always points at the last history entry.
        m_currentBrowseIndex++;
        
        // if we have added a new page but have not moved forward, all subsequent pages in the browse history are discarded
        if ( m_currentBrowseIndex < m_browseHistory.size()){
            // we have added a new page after moving back in the browsing history. Remove all pages that follow the 
            // last 'back' page from the browse history.
            for ( int i = m_browseHistory.size() - 1; i >= m_currentBrowseIndex; i--){
                m_browseHistory.removeElementAt( i);
            }
        }
        m_browseHistory.add( html);
        
        engineShowPage( html);
     }

    /**
     * Callers update the index before calling, so the button states set first already match the
     * page being loaded.
     */
    private void engineShowPage( URL html){
        updateButtonEnablement();
        // firstly read anything new in.     
        try
        {
            // A fresh editor kit and document for each page keep no content or base from the
            // previous page.
            m_browserPane.setEditorKit( new HTMLEditorKit());

            // create a document, set it on the jeditorpane, then add the html
            HTMLDocument doc = new HTMLDocument( m_styleSheet);
            
            // set the base URL for all relative links
            doc.setBase( html);

            m_browserPane.read( html.openStream(), doc);
            // Each newly loaded page starts scrolled to the top.
            m_browserPane.setCaretPosition( 0);
            if ( !m_helpDialog.isVisible())
            {
                m_helpDialog.setVisible( true);
            }}
        catch ( IOException e)
        {
            // A page that cannot be read is only logged; its history entry remains.
            String message = "An error occured while attempting to display the help page from " + html.toExternalForm(); 
            Logs.log(CsiLogCategory.WARNING, message, e);
        }
    }
    
    private Window getParentWindow(){
        return ( m_parentWindow);
    }
    
    private ModalWindow getDialog(){
        return( m_helpDialog);
    }
    
    public void actionPerformed( ActionEvent evt)
    {
        Object source = evt.getSource();
        if ( source.equals( m_closeButton))
        {
            close();
        }
        else if ( source.equals( m_backButton))
        {
            back();
        }
        else if ( source.equals( m_forwardButton))
        {
            forward();
        }
        else if ( source.equals( m_printButton))
        {
            print();
        }
    }

    /**
     * Stand-alone entry point that shows the introduction page with no parent window; closing the
     * window ends the process.
     */
    public static void main( String[] args) throws Exception{
        UiSmokeTest.applySystemLookAndFeel();
        URL html = HelpViewer.class.getResource("/au/gov/briravik/helppages/Introduction.htm");
        
        HelpViewer helpViewer = HelpViewer.getInstance( null);
        helpViewer.m_helpDialog.addWindowListener( new WindowAdapter()
            {
                public void windowClosing( WindowEvent e)
                {
                    System.exit(0);
                }
            });
        helpViewer.showPage( html);
        // the help window is modal: showPage returns once it has been closed
        System.exit(0);
    }
}
