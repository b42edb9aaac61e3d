/*
 * A JFrame that disables its parent container while shown and, in modal mode, keeps show from
 * returning until the frame is hidden or disposed. Each constructed frame joins a static registry
 * read by getOpenWindows and leaves it in dispose. Blocking rests on the AWT tree lock: show sets
 * the waiting flag and wakeWaiter, called from hide and dispose, clears it, so one of those must
 * follow a modal show for the caller to resume.
 */
package au.gov.briravik.common.utils;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * <p/>
 * {@link ModalFrame} creates a <code>JFrame</code> that can show its contents
 * in modal or non-modal mode. While the frame is shown, its parent container
 * is disabled.
 */
class ModalFrame extends JFrame {
	private static final Image icon = AppIcon.CSI_ICON.getImage();

	private static Vector openWindows = new Vector();

	static ModalFrame[] getOpenWindows() {
		ModalFrame[] frames = new ModalFrame[openWindows.size()];
		openWindows.toArray(frames);
		return frames;
	}

	public boolean modal;

	/**
	 * True from a modal show until wakeWaiter runs; both wait loops test it.
	 */
	private transient boolean waiting = false;
	private transient RuntimeException pendingException = null;

	private Container parentContainer;

	ModalFrame(Container container, String title, boolean modal) {
		super(title);

		this.modal = modal;
		parentContainer = container;

		setIconImage(icon);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		openWindows.add(this);
	}

	/**
	 * Returns true only when this call made the frame visible; an already visible frame is just
	 * brought to the front, so a repeated modal show does not block again.
	 */
	private boolean showOrFocus() {
		synchronized (getTreeLock()) {
			if (isVisible()) {
				toFront();
			} else {
				super.show();
				return true;
			}
		}
		return false;
	}

	public void show() {
		if (null != parentContainer) {
			parentContainer.setEnabled(false);
		}

		if (!modal) {
			showOrFocus();
		} else {
			waiting = true;

			if (showOrFocus()) {
				getToolkit().getSystemEventQueue();

				// Off the dispatch thread the caller waits on the tree lock until wakeWaiter
				// notifies it, and an interrupt ends the wait early. On the dispatch thread a wait
				// would stall the very events that hide or dispose the frame, so events are pumped
				// instead until the condition turns false.
				if (!EventQueue.isDispatchThread()) {
					synchronized (getTreeLock()) {
						while (waiting && pendingException == null) {
							try {
								getTreeLock().wait();
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				} else {
					new EventPump(Thread.currentThread()).pumpEvents(new LoopCondition() {
						public boolean shouldContinue() {
							return isWaiting(ModalFrame.this)
									&& getPendingException(ModalFrame.this) == null;
						}
					}, this);
				}

				if (pendingException != null) {
					pendingException.fillInStackTrace();
					throw pendingException;
				}
			}

		}
	}

	/**
	 * The only place the parent container is enabled again; a modal frame is also disposed here,
	 * while a non-modal one just prints and clears any pending exception.
	 */
	void finishModal() {
		if (null != parentContainer) {
			parentContainer.setEnabled(true);
		}

		if (modal) {
			disposeNow();
		} else {
			if (pendingException != null) {
				pendingException.fillInStackTrace();
				pendingException.printStackTrace();
				pendingException = null;
			}
		}
	}

	private void wakeWaiter() {
		if (waiting) {
			synchronized (getTreeLock()) {
				waiting = false;

				// Need this to ensure pump-loop is broken
				EventQueue.invokeLater(new Runnable() {
					public void run() {
					}
				});

				getTreeLock().notifyAll();
			}
		}
	}

	public void hide() {
		super.hide();

		wakeWaiter();
	}

	public void dispose() {
		disposeNow();

		openWindows.remove(this);
	}

	private void disposeNow() {
		super.dispose();

		wakeWaiter();
	}

	/**
	 * Returns true, after finishing the frame through finishModal, only when an exception is
	 * pending.
	 */
	boolean checkWindowClosingException() {
		if (pendingException != null) {
			finishModal();
			return true;
		}

		return false;
	}

	public void setLocationRelativeTo(Component c) {
		Container container = null;
		if (c != null) {
			if (c instanceof Window || c instanceof Applet) {
				container = (Container) c;
			} else {
				for (Container p = c.getParent(); p != null; p = p.getParent()) {
					if (p instanceof Window || p instanceof Applet) {
						container = p;
						break;
					}
				}
			}
		}
		// With no showing invoker or no showing Window or Applet around it, the frame is centred
		// on the screen: a 1920 by 1080 screen and a 400 by 300 frame give (760, 390).
		if (c == null || !c.isShowing() || container == null || !container.isShowing()) {
			Dimension paneSize = getSize();
			Dimension screenSize = getToolkit().getScreenSize();
			setLocation((screenSize.width - paneSize.width) / 2,
					(screenSize.height - paneSize.height) / 2);
		} else {
			Dimension invokerSize = c.getSize();
			Point invokerScreenLocation;
			if (container instanceof Applet) {
				invokerScreenLocation = c.getLocationOnScreen();
			} else {
				invokerScreenLocation = new Point(0, 0);
				// Summing each ancestor's location up to and including the Window, whose location
				// is already in screen space, gives the invoker's screen position.
				for (Component parent = c; parent != null; parent = parent.getParent()) {
					Point p = parent.getLocation();
					invokerScreenLocation.x += p.x;
					invokerScreenLocation.y += p.y;
					if (parent == (Component) container) {
						break;
					}
				}
			}

			Rectangle bounds = getBounds();
			Dimension screenSize = getToolkit().getScreenSize();

			// Centres over the invoker: an invoker at (100, 100) sized 200 by 100 and a 400 by 300
			// frame give x = 100 + (-200 >> 1) = 0 and y = 100 + (-200 >> 1) = 0.
			int x = invokerScreenLocation.x + ((invokerSize.width - bounds.width) >> 1);
			int y = invokerScreenLocation.y + ((invokerSize.height - bounds.height) >> 1);

			// A frame that would run off the bottom is pinned to the bottom edge and moved beside
			// the invoker: to its right when the invoker starts in the left half of the screen,
			// otherwise to its left.
			if (y + bounds.height > screenSize.height) {
				y = screenSize.height - bounds.height;
				if (invokerScreenLocation.x < (screenSize.width >> 1)) {
					x = invokerScreenLocation.x + invokerSize.width;
				} else {
					x = invokerScreenLocation.x - bounds.width;
				}
			}
			// The final clamps keep the frame's top-left corner on screen, even if that pushes the
			// frame over the invoker.
			if (x + bounds.width > screenSize.width) {
				x = screenSize.width - bounds.width;
			}
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			setLocation(x, y);
		}
	}

	static boolean isWaiting(ModalFrame m) {
		return m.waiting;
	}

	static RuntimeException getPendingException(ModalFrame m) {
		return m.pendingException;
	}
}
