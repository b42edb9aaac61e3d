package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * A base class for dialogs in the CSIStore application.
 * It configures and adds help, ok and cancel buttons to
 * the dialog, and sets them up with appropriate Mnemonics,
 * listeners etc.
 *
 */
abstract class BaseDialog extends ModalWindow implements ActionListener
{
  /** The minimum heights acceptable for all dialogs. */
  private static int minHeight3 = 350;
  /** The minimum widths acceptable for all dialogs. */
  private static int minWidth3 = 350;
  // Buttons
  protected JButton okButton;
  protected JButton helpButton;
  protected JButton cancelButton;
  /** This panel contains the main content - the ok, cancel and help buttons and the 'list'.*/
  private JPanel contentPanel;
  /** A panel containing the main controls - it holds the child panels that will be scrolled.*/
  private JPanel listPanel;
  /** The document resource in the help system that this dialog will reference when 'Help' is pressed. */
  private String helpPage = null;
  /**
   * Stays false unless a subclass sets it on its OK path; callers read it through isConfirmed once
   * the dialog has been shown.
   */
  protected boolean confirmed = false;


  /**
   * Creates a new instance of the modal dialog.
   *
   * @param title The title for the dialog
   * @param helpPage The name of the help page resource that requires loading
   * @param parent A reference to the parent
   */
  BaseDialog(String title, String helpPage, Object parent)
  {
    super(title, true, parent);

    this.helpPage = helpPage;

    // The buttons and contentPanel are built here, so they already exist when a subclass
    // constructor calls addNorthComponent, addCenteredPanel or addScrollablePanel.
    initLayout();
  }


  /**
   * Adds and configures all the buttons on the dialog - with listeners etc.
   */
  private void initLayout()
  {
    // adding mnemonics has the effect of supplying each button with a
    // keyboard shortcut, accessed through <alt> + <key>

    //"Help" button
    helpButton = new JButton("Help");
    helpButton.setMnemonic('H');
    helpButton.setName("btnHelp");
    helpButton.setToolTipText("Show help information");
    helpButton.addActionListener(this);

    //"Cancel" button
    cancelButton = new JButton("Cancel");
    cancelButton.setName("btnCancel");
    cancelButton.setMnemonic('C');
    cancelButton.setToolTipText("Cancel");
    cancelButton.addActionListener(this);

    //"OK" button
    okButton = new JButton("OK");
    okButton.setName("btnOk");
    okButton.setMnemonic('O');
    okButton.setToolTipText("Continue");
    okButton.addActionListener(this);

    // set button sizes
    if (CsiPreferences.isWindows())
    {
      // Buttons get a fixed 80 x 23 size only on Windows; elsewhere they keep the look-and-feel
      // preferred size.
      Dimension d = new Dimension(80, 23);
      this.helpButton.setPreferredSize(d);
      this.cancelButton.setPreferredSize(d);
      this.okButton.setPreferredSize(d);
    }

    // lay out the buttons horizontally from left to right
    JPanel buttonPanel = new JPanel();
    // A 10 px gap between buttons and no vertical gap; the top border below supplies the spacing
    // above them.
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);

    // give the buttons some 'padding', which is to the top of the button panel
    buttonPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
    // set up the main content pane of the dialog
    contentPanel = new JPanel(new BorderLayout());

    // must have a 10 px margin around the CSIDialog panel
    contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    // make up the borderless overall panel that holds the 'list'
    listPanel = new JPanel();
    // BorderLayout keeps one component per region, so a later addCenteredPanel or
    // addScrollablePanel call replaces this panel in the CENTER region.
    listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
    listPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
    listPanel.setAlignmentY(Component.TOP_ALIGNMENT);
    listPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    contentPanel.add(listPanel, BorderLayout.CENTER);

    // add the panel that holds the buttons
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    // add the overall content panel to the dialog
    this.getContentPane().add(contentPanel);

    // the following WindowListener listens for the dialog-closing event - this
    // handles the case where the user is not able to press the buttons (eg,
    // when the screen is too small)
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Closing from the title bar takes the same path as the Cancel button, so subclasses
        // handle every way of dismissing the dialog in onCancel.
        BaseDialog.this.onCancel();
      }
    });

    // set up the action to run when the escape key is pressed

    // need to assign an action to the appropriate 'key' through the InputMap
    contentPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");
    // then associate that 'key' with the action to perform
    contentPanel.getActionMap().put("escapeAction", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Escape works while focus is anywhere inside contentPanel, because the key is bound with
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT.
        BaseDialog.this.onCancel();
      }
    });


    // Needed for componentResized below to enforce the minimum size.
    addComponentListener(this);

    // The window is disposed on close after the windowClosing listener above has run onCancel.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // this ensures that the OK button is the default button when the
    // dialog appears.
    if (!CsiPreferences.isWindows())
    {
      // Enter activates OK only off Windows; PasswordChangePanel sets the default button itself
      // for its own dialogs.
      this.getRootPane2().setDefaultButton(this.okButton);
    }
  }


  /**
   * Adds a component to the north of the dialog's content panel.
   * @param toolbar The component to add.
   */
  void addNorthComponent(ReadOnlyTextArea toolbar)
  {
    // The NORTH region holds one component, so a second call replaces the first.
    contentPanel.add(toolbar, BorderLayout.NORTH);
  }


  /**
   * Adds a 'panel' to the dialog that is not scrollable.
   * @param panel Any JPanel to add to the dialog.
   */
  void addCenteredPanel(JPanel panel)
  {
    JPanel newPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    newPanel.add(panel);
    // With no constraint BorderLayout uses CENTER. The FlowLayout wrapper keeps the panel at its
    // preferred size, centred horizontally.
    this.contentPanel.add(newPanel);
  }


  /**
   * Adds a scrollable panel to the main content of the dialog.
   * @param panel A JPanel that will be encapsulated in a JScrollPane.
   */
  void addScrollablePanel(JPanel panel)
  {
    JPanel verticalBoxPanel = new JPanel();
    verticalBoxPanel.setLayout(new BoxLayout(verticalBoxPanel, BoxLayout.Y_AXIS));
    verticalBoxPanel.add(panel);

    JScrollPane jScrollPane1 = new JScrollPane(verticalBoxPanel);
    // Removes the scroll pane's own border.
    jScrollPane1.setBorder(new EmptyBorder(0, 0, 0, 0));

    contentPanel.add(jScrollPane1, BorderLayout.CENTER);
  }


  /**
   * Display the dialog.
   */
  void showDialog()
  {
    // ensure components resize appropriately
    pack();
    // pack sizes the window from its contents first, so center positions it using the final size.
    setResizable(false);
    center();
    show();
  }


  /**
   * Gives focus to the ok button.
   */
  void focusOkButton()
  {
    okButton.requestFocusInWindow();
  }


  /**
   * This method will be overridden in derived classes to perform
   * appropriate actions when the user clicks the OK button in a
   * dialog.
   */
  abstract void onOk();


  /**
   * This method will be overridden in derived classes to perform
   * appropriate actions when the user clicks the Cancel button in a
   * dialog.
   */
  abstract void onCancel();


  /**
   * Maintains the window size at the minimum stored values.
   *
   * @param e The componentEvent associated with the resize
   */
  public void componentResized(ComponentEvent e)
  {
    // The minimums are static and shared by every dialog, so a value set by one dialog's
    // setMinimumSize also applies to later dialogs.
    if (getWidth() < minWidth3)
    {
      setSize(minWidth3, getHeight());
    }
    if (getHeight() < minHeight3)
    {
      setSize(getWidth(), minHeight3);
    }
  }


  /**
   * Implements ActionListener, the 3 buttons ok, cancel and help activate
   * their registered listener (i.e., this object) which runs this method on
   * being clicked.
   *
   * @param e The ActionEvent
   */
  public void actionPerformed(ActionEvent e)
  {
    Object o = e.getSource();
    // Only the three buttons are handled; events from any other source are ignored.
    if (o.equals(okButton))
    {
      onOk();
    }
    else if (o.equals(cancelButton))
    {
      onCancel();
    }
    else if (o.equals(helpButton))
    {
      // The wait cursor covers only the HelpViewer lookup and is reset before the page is shown.
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      HelpViewer hv = HelpViewer.getInstance(window);
      this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      // For example, helpPage "ExtraPasswords" resolves to
      // /au/gov/briravik/helppages/ExtraPasswords.htm. getResource returns null if no such
      // resource exists.
      hv.showPage(BaseDialog.class.getResource("/au/gov/briravik/helppages/" + helpPage + ".htm"));
    }
  } //  actionPerformed(ActionEvent e)


  /**
   * Returns true if the OK button was pressed. Otherwise, false.
   * @return true if the OK/default button was pressed. (For detecting whether
   * to perform the operation or to cancel.)
   */
  protected boolean isConfirmed()
  {
    return this.confirmed;
  }


  /**
   * Resets the dialog's minimum size.
   */
  protected void setMinimumSize(int width, int height)
  {
    // Only changes the static values that componentResized enforces for all dialogs. It takes two
    // ints and does not call the Swing setter that takes a Dimension.
    minHeight3 = height;
    minWidth3 = width;
  }
}
