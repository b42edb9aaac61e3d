package au.gov.briravik.common.utils;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * <p/>
 * A modal <code>JDialog</code> that is displayed together with a separate,
 * zero sized owner <code>JFrame</code>, so that the dialog appears in the
 * taskbar. The frame and the dialog are kept at the same place on the screen,
 * are shown, hidden and disposed of together.
 */
class TaskbarDialog extends JDialog implements ComponentListener {
	static {
		// Runs once, before the first dialog is built, so every dialog uses the system look and
		// feel.
		UiSmokeTest.applySystemLookAndFeel();
	}

	private static final Image icon = AppIcon.CSI_ICON.getImage();

	/**
	 * Holds dialogs not yet disposed of. getOpenDialogs returns their owner frames, not the
	 * dialogs.
	 */
	private static LinkedList openDialogs = new LinkedList();

	/**
	 * Returns all dialogs that have not been disposed of.
	 * 
	 * @return A list of all open dialogs.
	 */
	static Frame[] getOpenDialogs() {
		Frame[] frames = new Frame[openDialogs.size()];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = ((TaskbarDialog) openDialogs.get(i)).ownerFrame;
		}
		return frames;
	}

	/**
	 * The frame that is to be displayed in the taskbar together with the dialog
	 */
	private JFrame ownerFrame = new JFrame();

	/**
	 * The minimum width and height sizes for the dialog. Set these values to
	 * zero to allow any size.
	 */
	public int minWidth = 0, minHeight = 0;

	/**
	 * Guard for the overridden <code>dispose</code> method
	 */
	private boolean disposed = false;

	TaskbarDialog(String name) {
		// The field initialiser runs after this super call and stores an unrelated frame. The next
		// line must replace it with the real owner.
		super(new JFrame());

		ownerFrame = (JFrame) (getParent());

		addComponentListener(this);

		// Set the titles, size and outlook of the frame
		setTitle(name);
		ownerFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		ownerFrame.setTitle(name);
		// Zero size and fixed, so the owner adds only a taskbar entry.
		ownerFrame.setSize(0, 0);
		ownerFrame.setResizable(false);
		ownerFrame.setVisible(false);

		// Make these two components move in unison
		ownerFrame.addComponentListener(this);

		// Add the frame's icon and run the dialog modally
		ownerFrame.setIconImage(icon);

		// Modal, so show() does not return until the dialog is hidden.
		setModal(true);

		openDialogs.add(this);
	}

	public void setDefaultCloseOperation(int operation) {
		super.setDefaultCloseOperation(operation);
		ownerFrame.setDefaultCloseOperation(operation);
	}

	/**
	 * The dispose method is synchronised between the frame and the dialog. If
	 * dispose is first called on the frame, the contained dialog is also
	 * disposed of. If it is first called on the dialog, the containing frame is
	 * also disposed of. The resulting behaviour of this is that closing of
	 * either component actually closes both.
	 */
	public void dispose() {
		// The first call disposes the owner, which disposes this dialog again, now taking the
		// super.dispose branch. The removal below runs on both passes, and the second removal
		// finds nothing.
		if (disposed) {
			super.dispose();
		} else {
			disposed = true;
			ownerFrame.dispose();
		}

		openDialogs.remove(this);
	}

	/** Displays the frame and the dialog together. */
	public void show() {
		// The owner is shown first because the modal super.show() does not return until the dialog
		// closes.
		ownerFrame.setVisible(true);
		super.show();
	}

	/**
	 * When resizing, keep this dialog at least as large as the minimum width
	 * and height.
	 */
	public void componentResized(ComponentEvent e) {
		// Limits of 0 never enlarge the dialog. Example: 150x80 with minimums 200x100 becomes
		// 200x100.
		boolean sizeChanged = false;
		int width = 0, height = 0;

		// Correct the width of the dialog
		width = (int) getSize().getWidth();
		if (width < minWidth) {
			sizeChanged = true;
			width = minWidth;
		}

		// Correct the height of the dialog
		height = (int) getSize().getHeight();
		if (height < minHeight) {
			sizeChanged = true;
			height = minHeight;
		}

		// Modify the size of the dialog if necessary
		if (sizeChanged) {
			setSize(width, height);
		}
	}

	/**
	 * When moving either the frame or the dialog together, keep the two
	 * components juxtaposed.
	 */
	public void componentMoved(ComponentEvent e) {
		// Moves of either window are copied to the other only while the dialog is showing.
		if (this.isVisible()) {
			if (e.getComponent() == this) {
				ownerFrame.setLocation(this.getLocationOnScreen());
			} else {
				this.setLocation(ownerFrame.getLocationOnScreen());
			}
		}
	}

	/**
	 * Ensure that the locations of both the dialog and the owner frame are the
	 * same when shown.
	 */
	public void componentShown(ComponentEvent e) {
		ownerFrame.setLocation(this.getLocation());
		toFront();
		ownerFrame.invalidate();
		this.invalidate();
	}

	/**
	 * Hiding either the dialog or the owner hides the owner frame.
	 */
	public void componentHidden(ComponentEvent e) {
		ownerFrame.setVisible(false);
	}
}
