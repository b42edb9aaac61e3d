package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * OptionDialogs.java
 * 
 * Provides modal option, confirmation, message and text input dialogs.
 */

@SuppressWarnings("synthetic-access")
public final class OptionDialogs {

	/** Integer constant for button result code when Yes is selected */
	public final static int ANSWER_YES = 0;
	/** Integer constant for button result code when No is selected */
	public final static int ANSWER_NO = 1;
	/** Integer constant for button result code when Cancel is selected */
	public final static int ANSWER_CANCEL = 2;
	/** Integer constant for button result code when OK is selected */
	public final static int ANSWER_OK = 3;
	/** Integer constant for button result code when none is selected */
	public final static int ANSWER_NONE = 4;

	/* MESSAGE TYPES */

	/** Integer constant for the style of an error message */
	public final static int MESSAGE_ERROR = 0;
	/** Integer constant for the style of an informational message */
	public final static int MESSAGE_INFO = 1;
	/** Integer constant for the style of a warning message */
	public final static int MESSAGE_WARNING = 2;
	/** Integer constant for the style of a question message */
	public final static int MESSAGE_QUESTION = 3;

	/* OPTION TYPES */

	/**
	 * Option type showing the Yes and No buttons.
	 */
	public final static int OPTION_DEFAULT = 0;
	/**
	 * Option type showing the Yes, No and Cancel buttons.
	 */
	public final static int OPTION_YES_NO = 1;
	/**
	 * Option type showing the OK and Cancel buttons.
	 */
	public final static int OPTION_YES_NO_CANCEL = 2;

	/* MISC */

	/** Name of the option pane's value property */
	public final static String VALUE_PROPERTY = "value";

	/**
	 * Same value as RESULT_YES, so it cannot be told apart from a Yes or OK result.
	 */
	public final static int RESULT_UNSET = 0;

	static {
		// Runs once when the class is first used, before any dialog here creates components.
		UiSmokeTest.applySystemLookAndFeel();
	}

	/*****************************************************
	 * SHOW TEXT INPUT
	 *****************************************************/

	/**
	 * Generates a input dialog for use with the native (OS) look and feel.
	 * 
	 * @param message
	 *            The message being displayed
	 * @return The entered text. Null if no value is entered.
	 */
	public static String promptForText(Object message) {
		return promptForText(null, message);
	}

	/**
	 * Generates a input dialog for use with the native (OS) look and feel.
	 * 
	 * @param parent
	 *            <code>Component</code> to show parent
	 * @param message
	 *            The message being displayed
	 * 
	 * @return The entered text. Null if no value is entered.
	 */
	public static String promptForText(Component parent, Object message) {
		return promptForText(parent, message, "Input", MESSAGE_QUESTION);
	}

	/**
	 * Generates an input dialog for use with the native (OS) look and feel.
	 * 
	 * @param parent
	 *            The parent swing component to form this panel on.
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The input dialog title
	 * @param messageType
	 *            One of the message types defined in this class
	 * @return The entered text. Null if no value is entered.
	 */
	public static String promptForText(Component parent, Object message, String title, int messageType) {
		return (String) showInputDialog(parent, message, title, messageType, null, null, null);
	}

	/**
	 * Shows a <code>JOptionPane</code> driven <code>JDialog</code> with a JTextField and the OK and Cancel buttons. While the text field has the focus, the OK button is the
	 * default button.
	 * 
	 * @param parentComponent
	 *            <code>Component</code> used as the parent of the dialog; if null, the default frame is used
	 * @param message
	 *            The message being displayed, must be a <code>String</code>
	 * @param title
	 *            The input dialog title
	 * @param messageType
	 *            One of the message types defined in this class
	 * @param icon
	 *            <code>Icon</code> to use instead of default looking icon
	 * @param selectionValues
	 *            Not used
	 * @param initialSelectionValue
	 *            Initial text of the JTextField, must be null or a <code>String</code>
	 * @return The entered text if OK was chosen and the text is not empty, otherwise null
	 */
	@SuppressWarnings("serial")
	public synchronized static Object showInputDialog(Component parentComponent, Object message, String title, int messageType, Icon icon, Object[] selectionValues,
			Object initialSelectionValue) {

		awaitWorkerDialog();
		// The message goes into a JLabel and the initial value into a JTextField, so both must be
		// Strings.
		if (!(message instanceof String)) {
			throw new IllegalArgumentException("OptionPane.showInputDialog: message is not a String");
		}
		if ((initialSelectionValue != null) && !(initialSelectionValue instanceof String)) {
			throw new IllegalArgumentException("OptionPane.showInputDialog: initialSelectionValue is not a String");
		}
		// With no default frame the parent stays null.
		if (parentComponent == null && ModalWindow.findDefaultFrame() != null) {
			parentComponent = ModalWindow.findDefaultFrame();
		}
		int retVal = NO_SELECTION;

		// A null initial value gives an empty field.
		final JTextField textField = new JTextField((String) initialSelectionValue);
		final JPanel panel = new JPanel(new BorderLayout());
		JLabel labelMessage = new JLabel((String) message);
		labelMessage.setBorder(new EmptyBorder(0, 0, 20, 0));
		panel.add(labelMessage, BorderLayout.NORTH);
		panel.add(textField, BorderLayout.SOUTH);
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		// In addButtons, OPTION_YES_NO_CANCEL gives the OK and Cancel buttons.
		final JOptionPane pane = new JOptionPane(panel, messageType, OPTION_YES_NO_CANCEL, icon, null, null);

		final ModalWindow dialog = createDialog(parentComponent, title, pane);
		addButtons(dialog, pane, OPTION_YES_NO_CANCEL);

		textField.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				// While the text field has focus, Enter triggers OK; the search covers only the
				// pane's direct children. Losing focus clears the default button, so Enter on
				// another control does nothing by default.
				if (pane.getRootPane() != null) {
					Component[] comps = pane.getComponents();
					for (int i = 0; i < comps.length; i++) {
						if (comps[i] instanceof JButton) {
							if ((((JButton) comps[i]).getActionCommand().equals("OK_BUTTON"))) {
								pane.getRootPane().setDefaultButton((JButton) comps[i]);
							}
						}
					}
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (pane.getRootPane() != null) {
					pane.getRootPane().setDefaultButton(null);
				}
			}
		});

		showModal(dialog);
		if (pane.getValue() == null) {
			retVal = NO_SELECTION;
		} else {
			if (pane.getValue().equals("YES_BUTTON")) {
				retVal = RESULT_YES;
			} else if (pane.getValue().equals("NO_BUTTON")) {
				retVal = RESULT_NO;
			} else if (pane.getValue().equals("OK_BUTTON")) {
				retVal = RESULT_YES;
			} else if (pane.getValue().equals("CANCEL_BUTTON")) {
				retVal = RESULT_CANCEL;
			}
		}
		String retString = textField.getText();
		// Empty text gives null, the same as Cancel or closing the window; whitespace-only text is
		// returned unchanged.
		if (retVal == RESULT_YES && (retString != null && retString.length() >= 1)) {
			return retString;
		}

		return null;
	}

	/*****************************************************
	 * SHOW MESSAGE
	 *****************************************************/

	/**
	 * Shows a simple message dialog for use with the native (OS) look and feel.
	 * 
	 * @param parent
	 *            The parent component.
	 * @param message
	 *            The message being displayed
	 */
	public static void showMessage(Component parent, Object message) {
		showMessage(parent, message, "Message", MESSAGE_INFO);
	}

	/**
	 * Shows a message dialog for use with the native (OS) look and feel.
	 * 
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The dialog title
	 * @param messageType
	 *            One of the message types defined in this class
	 */
	public static void showMessage(Object message, String title, int messageType) {
		showMessage(null, message, title, messageType);
	}

	/**
	 * Shows a message dialog for use with the native (OS) look and feel.
	 * 
	 * @param parent
	 *            The parent component.
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The input dialog title
	 * @param messageType
	 *            One of the message types defined in this class
	 */
	public static void showMessage(Component parent, Object message, String title, int messageType) {
		showMessage(parent, message, title, messageType, null);
	}

	public static void showMessage(Component parent, Object message, String title, int messageType, Icon icon) {
		// NO_SELECTION as option type reaches the default branch of addButtons, giving a single OK
		// button; the result is discarded.
		showOptionDialog(parent, message, title, NO_SELECTION, messageType, icon, null, null);
	}

	/**
	 * Shows a message dialog whose initially selected button is chosen by number: 1 Yes, 2 No, 3 Cancel, 4 OK.
	 */
	public static void showMessageWithButton(Component parent, Object message, String title, int messageType, int automaticCloseAtButton) {
		// The numbers 1 to 4 differ from the ANSWER_ constants. A message dialog has only an OK
		// button, so 1 to 3 name a button that is not there; any other number passes null as the
		// initial value.
		String defaultButtonCommand = null;
		switch (automaticCloseAtButton) {
		case 1:
			defaultButtonCommand = "YES_BUTTON";
			break;
		case 2:
			defaultButtonCommand = "NO_BUTTON";
			break;
		case 3:
			defaultButtonCommand = "CANCEL_BUTTON";
			break;
		case 4:
			defaultButtonCommand = "OK_BUTTON";
			break;
		default:
			break;
		}
		showOptionDialog(parent, message, title, NO_SELECTION, messageType, null, null, defaultButtonCommand);
	}

	/*****************************************************
	 * SHOW CONFIRMATION
	 *****************************************************/

	/**
	 * Generates a dialog for use with the native (OS) look and feel.
	 * 
	 * @param parent
	 *            The parent component.
	 * @param message
	 *            The message being displayed
	 * @return The confirmation response as integer. RESULT codes as defined in this class.
	 */
	public static int showConfirmDialog(Component parent, Object message) {
		// OPTION_YES_NO shows Yes, No and Cancel in addButtons. The title is the look and feel's
		// default option pane title.
		return showConfirmDialog(parent, message, UIManager.getString("OptionPane.titleText"), OPTION_YES_NO);
	}

	/**
	 * Generates a dialog for use with the native (OS) look and feel.
	 * 
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The dialog title
	 * @param optionType
	 *            One of the option types defined in this class
	 * @return The confirmation response as integer. RESULT codes as defined in this class.
	 */
	public static int showConfirmDialog(Object message, String title, int optionType) {
		return showConfirmDialog(null, message, title, optionType);
	}

	/**
	 * Generates a dialog for use with the native (OS) look and feel.
	 * 
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The dialog title
	 * @param optionType
	 *            One of the option types defined in this class
	 * @param messageType
	 *            One of the message types defined in this class
	 * @return The confirmation response as integer. RESULT codes as defined in this class.
	 */
	public static int showConfirmDialog(Object message, String title, int optionType, int messageType) {
		return showConfirmDialog(null, message, title, optionType, messageType);
	}

	/**
	 * Generates a dialog for use with the native (OS) look and feel.
	 * 
	 * @param parent
	 *            The parent component.
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The dialog title
	 * @param optionType
	 *            One of the option types defined in this class
	 * @return The confirmation response as integer. RESULT codes as defined in this class.
	 */
	public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
		return showConfirmDialog(parent, message, title, optionType, MESSAGE_QUESTION);
	}

	/**
	 * Generates a dialog for use with the native (OS) look and feel.
	 * 
	 * @param parent
	 *            The parent component.
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The dialog title
	 * @param optionType
	 *            One of the option types defined in this class
	 * @param messageType
	 *            One of the message types defined in this class
	 * @return The confirmation response as integer. RESULT codes as defined in this class.
	 */
	public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
		return showConfirmDialog(parent, message, title, optionType, messageType, null);
	}

	/**
	 * Generates a dialog for use with the native (OS) look and feel.
	 * 
	 * @param parent
	 *            The parent component.
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The dialog title
	 * @param optionType
	 *            One of the option types defined in this class
	 * @param messageType
	 *            One of the message types defined in this class
	 * @param icon
	 *            The icon displayed in this dialog
	 * @return The confirmation response as integer. RESULT codes as defined in this class.
	 */
	public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType, Icon icon) {
		return showOptionDialog(parent, message, title, optionType, messageType, icon, null, null);
	}

	/**
	 * Shows a modal <code>JOptionPane</code> driven <code>JDialog</code>. The buttons show as (Yes, No), (Yes, No, Cancel), (OK, Cancel) or (OK) depending on the
	 * optionType parameter.
	 * 
	 * @param parentComponent
	 *            <code>Component</code> used as the parent of the dialog; if null, the default frame is used
	 * @param message
	 *            The message being displayed
	 * @param title
	 *            The dialog title
	 * @param optionType
	 *            One of the option types defined in this class
	 * @param messageType
	 *            One of the message types defined in this class
	 * @param icon
	 *            <code>Icon</code> to use instead of default looking icon
	 * @param options
	 *            always null
	 * @param initialValue
	 *            Action command of the button selected initially, or the initial value of the JOptionPane.
	 * @return The confirmation response as integer. RESULT codes as defined in this class.
	 */
	@SuppressWarnings("serial")
	public synchronized static int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options,
			Object initialValue) {

		awaitWorkerDialog();
		if (options != null) {
			throw new IllegalArgumentException("OptionPane.showOptionDialog: options is not null.  This value is not supported.");
		} else {

			if (parentComponent == null && ModalWindow.findDefaultFrame() != null) {
				parentComponent = ModalWindow.findDefaultFrame();
			}

			int retVal = NO_SELECTION;

			// Message types outside -1 to 3 and option types outside -1 to 2 make the JOptionPane
			// constructor throw IllegalArgumentException. The buttons shown still come from
			// addButtons, which replaces the pane's own options.
			final JOptionPane pane = new JOptionPane(message, messageType, optionType, icon, null, null);

			final ModalWindow dialog = createDialog(parentComponent, title, pane);
			dialog.setModal(true);
			dialog.setName("OptionPaneDialog");
			// windowClosing has already set the value to null by the time the window is disposed.
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			addButtons(dialog, pane, optionType);

			// A String is taken as a button action command such as "OK_BUTTON". Anything else,
			// including null, goes to the pane as its initial value.
			if (initialValue instanceof String) {
				selectButtonByCommand(pane, (String) initialValue);
			} else {
				pane.setInitialValue(initialValue);
			}

			// A parent of at most 1x1 pixels is not used for placement; the dialog is centred on
			// the screen instead.
			if (parentComponent != null && (parentComponent.getWidth() <= 1 && parentComponent.getHeight() <= 1)) {
				dialog.setLocationRelativeTo(null);
			}

			showModal(dialog);
			// OK is reported as RESULT_YES, so callers cannot tell OK from Yes. Closing the window
			// leaves the value null and gives NO_SELECTION, as does any value not listed.
			if (pane.getValue() == null) {
				retVal = NO_SELECTION;
			} else {
				if (pane.getValue().equals("YES_BUTTON")) {
					retVal = RESULT_YES;
				} else if (pane.getValue().equals("NO_BUTTON")) {
					retVal = RESULT_NO;
				} else if (pane.getValue().equals("OK_BUTTON")) {
					retVal = RESULT_YES;
				} else if (pane.getValue().equals("CANCEL_BUTTON")) {
					retVal = RESULT_CANCEL;
				}
			}
			return retVal;
		}
	}

	/**
	 * Checks the pane's direct children first, then the root pane's direct children; the first
	 * button with a matching action command becomes the initial value. Buttons nested deeper are
	 * not found. With no match, or a null argument, nothing changes.
	 */
	private static void selectButtonByCommand(JOptionPane pane, String commandToSelectInitialValue) {

		if (pane != null && commandToSelectInitialValue != null) {
			Component[] comps = pane.getComponents();
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] instanceof JButton) {
					if ((((JButton) comps[i]).getActionCommand().equals(commandToSelectInitialValue))) {
						pane.setInitialValue(comps[i]);
						return;
					}
				}
			}

			JRootPane rootPane = pane.getRootPane();
			if (rootPane != null) {
				comps = rootPane.getComponents();
				for (int i = 0; i < comps.length; i++) {
					if (comps[i] instanceof JButton) {
						if ((((JButton) comps[i]).getActionCommand().equals(commandToSelectInitialValue))) {
							pane.setInitialValue(comps[i]);
							return;
						}
					}
				}
			}
		}
		return;
	}

	/**
	 * Maps a message type to the matching window decoration style of <code>JRootPane</code>.
	 */
	private static int toDecorationStyle(int messageType) {

		switch (messageType) {
		case MESSAGE_ERROR:
			return JRootPane.ERROR_DIALOG;
		case MESSAGE_INFO:
			return JRootPane.INFORMATION_DIALOG;
		case MESSAGE_WARNING:
			return JRootPane.WARNING_DIALOG;
		case MESSAGE_QUESTION:
			return JRootPane.QUESTION_DIALOG;
		default:
			return JRootPane.PLAIN_DIALOG;
		}
	}

	/**
	 * Creates and returns a new dialog wrapping <code>pane</code>, located relative to <code>component</code>.
	 * 
	 * @param component
	 *            the parent <code>Component</code> of the dialog
	 * @param title
	 *            the title String for the dialog
	 * @param pane
	 *            <code>JOptionPane</code> to be placed inside the dialog's ContentPane
	 * @return new dialog containing <code>pane</code>
	 * @throws HeadlessException
	 *             if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static ModalWindow createDialog(Component component, String title, JOptionPane pane) throws HeadlessException {
		// Message types without a matching decoration, such as -1, get PLAIN_DIALOG.
		int style = toDecorationStyle(pane.getMessageType());
		return buildDialog(component, title, style, pane);
	}

	/**
	 * A shortcut to set the common dialogs dialog properties.It also creates and returns a new dialog wrapping <code>pane</code> designed to hold the pane.
	 */
	private static ModalWindow buildDialog(Component parent, String title, int decorationStyle, final JOptionPane pane) throws HeadlessException {

		final ModalWindow dialog = new ModalWindow(title, true, parent);
		Container contentPane = dialog.getContentPane();

		contentPane.setLayout(new BorderLayout());
		contentPane.add(pane, BorderLayout.CENTER);
		dialog.setResizable(false);

		// The decoration style only applies when the look and feel draws the window frame itself.
		if (JDialog.isDefaultLookAndFeelDecorated() && UIManager.getLookAndFeel().getSupportsWindowDecorations()) {
			pane.getRootPane().setWindowDecorationStyle(decorationStyle);
		}
		// pack comes before setLocationRelativeTo so the position is computed from the final size.
		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		WindowAdapter adapter = new WindowAdapter() {
			private boolean gotFocus = false;

			@Override
			public void windowClosing(WindowEvent we) {
				// A null value maps to NO_SELECTION and is ignored by the property listener below,
				// so the default close operation closes the window.
				pane.setValue(null);
			}

			@Override
			public void windowGainedFocus(WindowEvent we) {

				// Only the first focus gain selects the initial value, so returning to the dialog
				// does not move focus away from what the user picked.
				if (!gotFocus) {
					pane.selectInitialValue();
					gotFocus = true;
				}
			}
		};
		dialog.addWindowListener(adapter);
		// The reset fires a value change with UNINITIALIZED_VALUE, which the property listener
		// below ignores, so it does not hide the dialog.
		dialog.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent ce) {
				// reset value to ensure closing works properly
				pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			}
		});

		pane.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Let the defaultCloseOperation handle the closing
				// if the user closed the window without selecting a button
				// (newValue = null in that case). Otherwise, close the dialog.
				if (dialog.isVisible() && event.getSource() == pane && event.getPropertyName().equals(VALUE_PROPERTY) && event.getNewValue() != null
						&& event.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
					dialog.setVisible(false);
				}
			}
		});

		return dialog;
	}

	/** True while a dialog shown for a worker thread is open (guarded by OptionDialogs.class). */
	private static boolean workerDialogShowing;

	/** A worker thread waits, without holding the class lock, until the dialog of another worker thread has closed. */
	private static void awaitWorkerDialog() {
		try {
			// Must run with the class lock held (both callers are synchronized static methods),
			// otherwise wait() throws IllegalMonitorStateException. The dispatch thread never
			// waits here, as it has to keep running to close the open dialog.
			while (workerDialogShowing && !SwingUtilities.isEventDispatchThread()) {
				OptionDialogs.class.wait();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the caller then goes on and shows its dialog.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Called from the synchronized dialog methods, so the class lock is already held here. On a
	 * worker thread, wait() below releases that lock, which lets the dispatch thread take it in
	 * the finally block to signal; the method returns only after the dialog has been hidden.
	 */
	private synchronized static void showModal(final ModalWindow dialog) {
		// set the application icon on the shared root frame of the option panes
		if (JOptionPane.getRootFrame() != null) {
			JOptionPane.getRootFrame().setIconImage(AppIcon.CSI_ICON.getImage());
		}

		dialog.setResizable(false);
		// On the dispatch thread show() of a modal dialog blocks but keeps pumping events, so it
		// is called directly; waiting on the lock here would stop the dialog from ever closing.
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.show();
		} else {
			// A one-element array, because the anonymous Runnable can only capture effectively
			// final locals.
			final boolean[] shown = new boolean[1];
			// Set while the class lock is held and before the task is queued, so any other worker
			// that enters a dialog method waits in awaitWorkerDialog until the finally block below
			// clears it.
			workerDialogShowing = true;
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					try {
						dialog.show();
					} finally {
						synchronized (OptionDialogs.class) {
							shown[0] = true;
							workerDialogShowing = false;
							OptionDialogs.class.notifyAll();
						}
					}
				}
			});
			try {
				// Looping on the flag guards against spurious wakeups.
				while (!shown[0]) {
					OptionDialogs.class.wait();
				}
			} catch (Exception e) {
				Logs.log(CsiLogCategory.UI, "An unexpected error occured while showing a modal dialog.", e);
			}
		}
	}

	private static void addButtons(final ModalWindow dialog, final JOptionPane pane, int optionType) {
		ActionListener clickListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The action command becomes the pane value. Hiding the dialog makes its blocking
				// show() return.
				String clickEvent = e.getActionCommand();
				pane.setValue(clickEvent);
				pane.setVisible(false);
				dialog.setVisible(false);
			}
		};

		JButton yesbutton = new JButton("Yes");
		yesbutton.setMnemonic('Y');
		yesbutton.addActionListener(clickListener);
		// These action commands must match the strings compared in showInputDialog and
		// showOptionDialog.
		yesbutton.setActionCommand("YES_BUTTON");
		yesbutton.setName("btnYes");

		JButton noButton = new JButton("No");
		noButton.setMnemonic('N');
		noButton.addActionListener(clickListener);
		noButton.setActionCommand("NO_BUTTON");
		noButton.setName("btnNo");

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('C');
		cancelButton.addActionListener(clickListener);
		cancelButton.setActionCommand("CANCEL_BUTTON");
		cancelButton.setName("btnCancel");

		JButton okayButton = new JButton("OK");
		okayButton.setMnemonic('O');
		okayButton.addActionListener(clickListener);
		okayButton.setActionCommand("OK_BUTTON");
		okayButton.setName("btnOk");

		JButton[] options;

		// Buttons per type: 0 gives Yes/No, 1 gives Yes/No/Cancel, 2 gives OK/Cancel, and any
		// other value, such as NO_SELECTION, gives OK alone.
		switch (optionType) {
		case OPTION_DEFAULT:
			options = new JButton[2];
			options[0] = yesbutton;
			options[1] = noButton;
			break;
		case OPTION_YES_NO:
			options = new JButton[3];
			options[0] = yesbutton;
			options[1] = noButton;
			options[2] = cancelButton;
			break;
		case OPTION_YES_NO_CANCEL:
			options = new JButton[2];
			options[0] = okayButton;
			options[1] = cancelButton;
			break;
		default:
			options = new JButton[1];
			options[0] = okayButton;
		}

		pane.setOptions(options);
	}

	/**
	 * NO_SELECTION, SELECTION_NONE and BUTTON_NONE are all -1; the dialogs return NO_SELECTION
	 * when no button was chosen. RESULT_ values differ from ANSWER_ values: ANSWER_OK is 3, while
	 * OK is returned as RESULT_YES (0).
	 */
	public final static int NO_SELECTION = -1;
	public final static int SELECTION_NONE = -1;
	public final static int BUTTON_NONE = -1;
	public final static int RESULT_YES = 0; // OK and YES
	public final static int RESULT_NO = 1;
	public final static int RESULT_CANCEL = 2;

}
