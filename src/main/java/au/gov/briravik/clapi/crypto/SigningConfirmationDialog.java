package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.MimeType;
import au.gov.briravik.common.mime.MimeException;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Shows the data to be signed and records the user's decision. Callers read signed after the
 * window closes, and it is true only if Sign was pressed.
 */
public final class SigningConfirmationDialog extends ModalWindow implements ActionListener
{
  private byte[]        signData;
  private MimeType      mimeType;
  private JTextComponent wysiwysComponent;
  public  boolean       signed;

  private JButton signButton;
  private JButton printButton;
  private JButton cancelButton;
  private JButton helpButton;

  public SigningConfirmationDialog(byte[] signData, MimeType mimeType)
  {
    super("Signing confirmation");

    if (mimeType == null) {
      throw new IllegalArgumentException("Null mimeType in WysiwysDialog.");
    }
    // Empty data is rejected, the same as null.
    if (signData == null || signData.length == 0) {
      throw new IllegalArgumentException("Null or zero-length signData in WysiwysDialog.");
    }

    this.signData = signData;
    this.mimeType = mimeType;
    this.signed = false;
    try {
      // Printing and setEditable both need a JTextComponent, so any other rendering is logged and
      // refused with IllegalArgumentException.
      if(!(mimeType.getRenderedData(this.signData) instanceof JTextComponent)) {
        String msg = "Rendered WYSIWYS component is not of type " + JTextComponent.class.getName()
                     + " (mimeType = " + mimeType.toString() + ").";
        Logs.log(CsiLogCategory.WYSIWYS, msg);
        throw new IllegalArgumentException(msg);
      }
      wysiwysComponent = (JTextComponent) mimeType.getRenderedData(this.signData);
      // Read-only, so the displayed content cannot be edited before it is signed.
      wysiwysComponent.setEditable(false);
    }
    catch (MimeException ex) {
        // When rendering fails, an error is shown and the constructor returns before setup(). The
        // window is then never laid out or shown, and signed stays false.
        OptionDialogs.showMessage(null, "The CSI has been asked to sign invalid data.\nThe operation will be cancelled.", "CSI - Error", JOptionPane.ERROR_MESSAGE);
        signed = false;
        return;
    }
    // setup() ends by making the window visible, so all fields must be assigned before this call.
    setup();
  }

  private void setup()
  {
    // JScrollPane to contain the WYSIWYS component
    JScrollPane pane = new JScrollPane(wysiwysComponent);
    pane.setAutoscrolls(true);
    pane.setPreferredSize(new Dimension(450,280));

    // Label placed near the top of the window
    JLabel headerLabel = new JLabel("A digital signature has been requested on the following data:");
    headerLabel.setBorder(new EmptyBorder(10, 0, 10, 10)); // top, left, bottom, right
    headerLabel.setLabelFor(wysiwysComponent);

    // JPanel to contain the header label and the JScrollPane
    JPanel containerPanel = new JPanel();
    wysiwysComponent.getAccessibleContext().setAccessibleParent(containerPanel);
    containerPanel.setLayout(new BorderLayout());
    containerPanel.add(headerLabel, BorderLayout.NORTH);
    containerPanel.add(pane, BorderLayout.CENTER);

    // Buttons
    signButton = new JButton("Sign");
    printButton = new JButton("Print...");
    cancelButton = new JButton("Cancel");
    helpButton = new JButton("Help");

    // Panel for the buttons.
    JPanel btnPanel = new JPanel();
    btnPanel.setLayout(new FlowLayout());
    btnPanel.add(signButton);
    btnPanel.add(printButton);
    btnPanel.add(cancelButton);
    btnPanel.add(helpButton);
    btnPanel.setBorder(new EmptyBorder(10, 0, 0, 0));

    // Assign component names.
    signButton.setName("btnSign");
    printButton.setName("btnPrint");
    cancelButton.setName("btnCancel");
    helpButton.setName("btnHelp");
    // Name the dialog
    this.setName("Wysiwys_Dialog");

    // Lay out the content pane
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(containerPanel, BorderLayout.CENTER);
    // Blank labels act as left and right margins.
    getContentPane().add(new JLabel("          "), BorderLayout.WEST);
    getContentPane().add(new JLabel("          "), BorderLayout.EAST);
    getContentPane().add(btnPanel, BorderLayout.SOUTH);

    // Set Button mnemonics, display text, listeners, etc
    signButton.setMnemonic('S');
    signButton.setToolTipText("Sign this transaction");
    signButton.addActionListener(this);

    printButton.setMnemonic('P');
    printButton.setToolTipText("Print details of this transaction");
    printButton.addActionListener(this);

    cancelButton.setMnemonic('C');
    cancelButton.setToolTipText("Cancel without signing");
    cancelButton.addActionListener(this);

    helpButton.setMnemonic('H');
    helpButton.setToolTipText("Show help information");
    helpButton.addActionListener(this);

    // Pack, center and show
    addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent we) {handleWindowClosing(SigningConfirmationDialog.this);} });
    setSize(450, 300);
    minWidth=380;
    minHeight=250;
    // pack() runs after setSize, so the final size comes from preferred sizes, such as the 450x280
    // scroll pane.
    pack();

    // Give the Sign button the focus
    signButton.requestFocusInWindow();

    // Centering comes after pack() because it needs the final window size.
    center();
    setVisible(true);
  }

  /**
   * Handle click of the 'Sign' button
   */
  private void confirm()
  {
    signed = true;
    dispose();
  }

  /**
   * Handle click of the 'Cancel' button
   */
  private void cancel()
  {
    // Either order leaves signed false, since only confirm() sets it true.
    dispose();
    signed = false;
  }

  /**
   * Print details of the document to be signed
   */
  @SuppressWarnings("static-access")
  private void print()
  {
    // Printable implementation to do the print job
    Printable p = new Printable() {
      @SuppressWarnings("static-access")
      public int print(Graphics g, PageFormat pf, int page) throws PrinterException
      {
        // Works on a copy, so the translate and scale calls do not change the printer's Graphics.
        Graphics2D graphics = (Graphics2D)g.create();
        double scale = getPrintScaleOf(SigningConfirmationDialog.this,pf); // Scale down large components to fit page

        graphics.translate( pf.getImageableX(), pf.getImageableY() );   // Translate g origin to printable area printable area origin
        // Each page shifts up by the imageable height less 15 points, so consecutive pages repeat
        // 15 points. With an imageable height of 700, page 2 (zero-based) starts at -2 * 685 =
        // -1370.
        graphics.translate( 0, -page * (pf.getImageableHeight()-15) );  // Translate origin to the top of the next page
        // Scaling follows the translations, so the page offset is in unscaled page units. This
        // matches the page count computed in print().
        graphics.scale(scale, scale);

        // Print a header
        StringBuffer sb = new StringBuffer();
        sb.append("___________________________________________\n\n");
        sb.append("Common-use Signing Interface Signing Record\n\n");
        sb.append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.UK).format(new Date()) + ".\n");
        sb.append("___________________________________________\n\n");

        JTextArea textArea = new JTextArea(sb.toString());
        textArea.setSize(textArea.getPreferredSize());
        // The header is painted at the top of the whole strip, so it appears only on the first
        // page.
        textArea.paint(graphics);

        // Adjust origin and print the component
        graphics.translate(0,textArea.getHeight());
        SigningConfirmationDialog.getRenderedComponent(SigningConfirmationDialog.this).paint(graphics);

        // Always reports a page. The Book built in print() limits the page count.
        return PAGE_EXISTS;
      }
    };
    // Create a page format (paper size)
    Paper paper;
    try
    {
      MediaSize mediaSize = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A4);

      PrinterJob job = PrinterJob.getPrinterJob();
      PageFormat pf = new PageFormat();
      paper = new Paper();

      // A4 converted to points at 72 per inch gives about 595 x 842.
      paper.setSize(mediaSize.getX(MediaSize.INCH) * 72.0f, mediaSize.getY(MediaSize.INCH) * 72.0f );
      pf.setPaper( paper );

      // Print only if the user confirms the print dialog
      if(job.printDialog())
      {
        double pscale = computePrintScale(pf);  // Amount to scale the print (to fit within a page).
        // Example: scale 0.8, component height 2000 and imageable height 700 give (int)(1600 /
        // 685) + 1 = 3 pages.
        int numPages = (int)(pscale*wysiwysComponent.getHeight() / (pf.getImageableHeight()-15))+1;
        // Create a Book and append the pages
        Book book = new Book();
        book.append(p, pf, numPages);
        job.setPageable(book);
        job.print();
      }
    }
    catch( Throwable t )
    {
      // Any Throwable, errors included, is reported and logged, and the dialog stays open.
      OptionDialogs.showMessage(SigningConfirmationDialog.this.getParent(),"An unexpected error occurred while trying to print this page.","CSI - Error", JOptionPane.ERROR_MESSAGE);
      Logs.log(CsiLogCategory.PRINTING, "An unexpected error occured while trying to print WYSIWYS data: " + t.getMessage(), t);
    }
  }

  /**
   * Returns a scale value greater than or equal to 0.0 indicating the amount of scaling required to downscale
   *  this component such that it can fit within the given PageFormat.
   *  If this component can fit within this page without downscaling then 1.0 is returned.
   */
  private double computePrintScale(PageFormat pf)
  {
    // Compute the desired scale of the component based on page/component size.
    double pwidth = pf.getImageableWidth();  // width of printable area
    double twidth = wysiwysComponent.getWidth();   // width of text
    // A zero component width gives Infinity, which is capped to 1.0. Example: printable width 468
    // and component width 600 give 0.78.
    double pscale = pwidth / twidth;
    if(pscale>1.0) { pscale = 1.0; }
    return pscale;
  }

  /**
   * Process Button clicks
   */
  public void actionPerformed(ActionEvent ae)
  {
    Object source = ae.getSource();

    // Buttons are told apart by identity of the event source.
    if (signButton.equals(source)) {
      confirm();
    }
    else if (cancelButton.equals(source)) {
      cancel();
    }
    else if (printButton.equals(source)) {
      print();
    }
    else if (helpButton.equals(source)) {
      // Show help
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // The wait cursor covers only obtaining the viewer, not showing the page.
      HelpViewer viewer = HelpViewer.getInstance(this.window);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      viewer.showPage(SigningConfirmationDialog.class.getResource("/au/gov/briravik/helppages/SigningConfirmation.htm"));
    }
  }

    /**
     * Cancels the given dialog when its window is closed.
     */
    static void handleWindowClosing(SigningConfirmationDialog mainWin){
        // Closing the window counts as a cancel, so signed ends up false.
        mainWin.cancel();
    }

    /**
     * Returns the print scale of the given dialog for the given page format.
     */
    static double getPrintScaleOf(SigningConfirmationDialog mainWin, PageFormat pf){
        // Static accessors let the anonymous Printable reach this dialog's members.
        return mainWin.computePrintScale(pf);
    }

    /**
     * Returns the rendered WYSIWYS component of the given dialog.
     */
    static JTextComponent getRenderedComponent(SigningConfirmationDialog mainWin){
        return mainWin.wysiwysComponent;
    }
}
