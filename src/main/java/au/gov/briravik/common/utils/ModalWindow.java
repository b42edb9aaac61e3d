/*
 * Wraps one Swing window, either a JDialog or a ModalFrame, behind a Container subclass so callers
 * can treat both kinds the same way. The constructor picks an owning frame and decides which kind
 * of window to create. Almost every Component, Container and Window method is then forwarded to
 * that wrapped window; dialog-specific calls branch on which kind was built. The wrapper also
 * listens to its own window's component events. On resize it enforces minimum sizes and saves them
 * to preferences, on show it raises modal windows, and on hide it restores the owner's cursor.
 */
package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyListener;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.accessibility.Accessible;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The Container this class extends is never shown itself; its state lives in the wrapped window,
 * so calls such as getSize() or getName() made from inside this class read the real window through
 * the overrides below.
 */
public class ModalWindow extends Container implements ComponentListener, Accessible, WindowConstants
{
    /**
     * Set once in the constructor to the same object held by either dialog or fallbackWindow, and
     * never null after construction; every plain forwarding method relies on it.
     */
    public final Window window;
    /**
     * Exactly one of dialog and fallbackWindow is non-null; usesDialog records which, and the
     * dialog-specific getters and setters use it to pick a target.
     */
    private final JDialog dialog;
    /**
     * Used only when neither a JDialog nor a TaskbarDialog was created, i.e. no owning frame was
     * found and hasModalDialogOpen returned false.
     */
    private final ModalFrame fallbackWindow;
    /**
     * True for both the JDialog and TaskbarDialog branches, so TaskbarDialog is handled through
     * the JDialog API wherever this flag is tested.
     */
    private final boolean usesDialog;
    /**
     * Static and shared by every instance: once reflection on setAlwaysOnTop fails in raiseWindow,
     * no later window tries it again for the life of the class.
     */
    private static boolean alwaysOnTopSupported = true;

    /**
     * Reused argument arrays for the reflective setAlwaysOnTop(boolean) lookup and calls in
     * raiseWindow, so no new arrays are built per raise.
     */
    private static final Class[] booleanParamTypes = {boolean.class};
    private static final Object[] trueArgs = {Boolean.TRUE};
    private static final Object[] falseArgs = {Boolean.FALSE};

    /**
     * Zero disables the limit, since a component's width and height are never negative;
     * componentResized grows the window back to these values whenever it is made smaller.
     */
    public int minWidth = 0;
    public int minHeight = 0;

    /**
     * Runs once when the class is first loaded, before any window is constructed, so look-and-feel
     * setup precedes the first dialog.
     */
    static
    {
        UiSmokeTest.applySystemLookAndFeel();
    }

    /**
     * Builds a modal window with no explicit owner, so the frame is chosen by findDefaultFrame.
     */
    public ModalWindow(String s)
    {
        this(s, true, null);
    }

    /**
     * Creates a modal window with the supplied title and modality.
     */
    public ModalWindow(String s, boolean modal)
    {
        this(s, modal, null);
    }

    /**
     * Resolves the owner frame, then builds one of three window kinds. For example, a button
     * inside a visible frame yields that frame, and a modal JDialog is created on it. With a null
     * owner and no visible frames, a TaskbarDialog is created if hasModalDialogOpen is true,
     * otherwise a ModalFrame.
     */
    public ModalWindow(String s, boolean modal, Object owner)
    {
        Frame frame;
        // Walks up from the supplied component to its nearest Frame ancestor; a component with no
        // Frame ancestor yields null and falls through to the default-frame search below.
        if (owner instanceof Component)
        {
            frame = findFrame((Component) owner);
        }
        else if (owner != null)
        {
            // Any non-null owner that is not a Component is rejected here rather than ignored.
            throw new IllegalArgumentException(
                    "ModalWindow(String, boolean, Object): The supplied Object is not an instance of java.swt.Window.");
        }
        else
        {
            frame = null;
        }

        // Also reached when the owner component has no Frame ancestor, not only when owner is
        // null.
        if (frame == null)
        {
            frame = findDefaultFrame();
        }

        // Still null means no visible ModalFrame, TaskbarDialog or Frame was found by
        // findDefaultFrame.
        if (frame == null)
        {
            // The modal parameter is not passed to TaskbarDialog here, so in this branch modality
            // is whatever TaskbarDialog sets up itself.
            if (hasModalDialogOpen())
            {
                dialog = new TaskbarDialog(s);
                fallbackWindow = null;
                window = dialog;
                usesDialog = true;
            }
            else
            {
                fallbackWindow = new ModalFrame(null, s, modal);
                dialog = null;
                window = fallbackWindow;
                usesDialog = false;
            }
        }
        else
        {
            // The owner frame also becomes this window's parent, which is what getParent() later
            // returns for the cursor resets.
            dialog = new JDialog(frame, s, modal);
            fallbackWindow = null;
            window = dialog;
            usesDialog = true;
            // With DISPOSE_ON_CLOSE, closing the dialog disposes it, which is what makes the
            // windowClosed listener below fire.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // The wait cursor is applied only when the frame shows the default cursor, so a frame
            // already showing some other cursor is left alone and gets no listener.
            if (frame.getCursor().equals(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)))
            {
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Forwarded to window, which was already assigned above; this call must stay after
                // the assignment. On close it restores the default cursor on the owner frame
                // through getParent().
                addWindowListener(new WindowAdapter()
                {
                    public void windowClosed(WindowEvent e)
                    {
                        getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                });
            }
        }
        // Registers this wrapper for its own window's resize, show and hide events, which drive
        // the minimum-size, raise and cursor logic below.
        window.addComponentListener(this);
    }

    /**
     * Returns comp itself if it is a Frame, else the nearest Frame ancestor, or null if the chain
     * ends without one or comp is null.
     */
    public static Frame findFrame(Component comp)
    {
        Component c = comp;
        while (c != null)
        {
            if (c instanceof Frame)
                break;
            c = c.getParent();
        }
        return (Frame) c;
    }

    /**
     * Frames that are visible are skipped; only dialogs owned by frames that are not visible are
     * checked, and the first one that is both visible and modal ends the search with true.
     */
    private static boolean hasModalDialogOpen()
    {
        Frame frames[] = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
            if (frames[i].isVisible())
                continue;
            Window windows[] = frames[i].getOwnedWindows();
            for (int j = 0; j < windows.length; j++)
                if (windows[j] instanceof Dialog)
                {
                    Dialog d = (Dialog) windows[j];
                    if (d.isVisible() && d.isModal())
                        return true;
                }

        }

        return false;
    }

    /**
     * Searches in a fixed order of preference: open ModalFrame windows first, then open
     * TaskbarDialogs, then every AWT frame, returning the first visible one found in the earliest
     * list that has one.
     */
    protected static Frame findDefaultFrame()
    {
        Frame frame = firstVisibleFrame(ModalFrame.getOpenWindows());
        if (frame == null)
        {
            frame = firstVisibleFrame(TaskbarDialog.getOpenDialogs());
            if (frame == null)
                frame = firstVisibleFrame(Frame.getFrames());
        }
        return frame;
    }

    /**
     * Returns the first visible entry in array order, or null for an empty array or when none is
     * visible.
     */
    private static Frame firstVisibleFrame(Frame frames[])
    {
        for (int i = 0; i < frames.length; i++)
            if (frames[i].isVisible())
                return frames[i];

        return null;
    }

    /**
     * Uses integer division on the gap between screen and window. For example, a 400x300 window on
     * a 1920x1080 screen lands at (760, 390). A window larger than the screen gets a negative
     * coordinate.
     */
    public void center()
    {
        Dimension thisSize = getSize();
        Dimension screenSize = getToolkit().getScreenSize();
        setLocation((screenSize.width - thisSize.width) / 2, (screenSize.height - thisSize.height) / 2);
    }

    /**
     * Grows the window back to the minimums. For example, with minWidth 640 and minHeight 480, a
     * resize to 500x600 calls setSize(640, 600). That triggers another resize event, which then
     * finds no dimension below its minimum.
     */
    public void componentResized(ComponentEvent e)
    {
        boolean change = false;
        int width = 0;
        int height = 0;

        width = (int) getSize().getWidth();
        if (width < minWidth)
        {
            change = true;
            width = minWidth;
        }
        height = (int) getSize().getHeight();
        if (height < minHeight)
        {
            change = true;
            height = minHeight;
        }
        // setSize is called only when at least one dimension was below its minimum, so ordinary
        // resizes cause no extra resize.
        if (change)
        {
            this.setSize(width, height);
        }

        // Saves the corrected size, not the size before correction, and only for windows named
        // Management_Utility; getSavedWidth and getSavedHeight read these values back.
        if (getName().equalsIgnoreCase("Management_Utility"))
        {
            CsiPreferences.getInstance().setLastManUtilHeight(Integer.toString(height));
            CsiPreferences.getInstance().setLastManUtilWidth(Integer.toString(width));
        }
    }

    public void componentMoved(ComponentEvent e)
    {
    }

    /**
     * Only modal windows are raised; every shown window is invalidated so its layout is redone on
     * the next validation.
     */
    public void componentShown(ComponentEvent e)
    {
        if (isModal())
        {
            raiseWindow(this);
        }
        invalidate();
    }

    /**
     * Cursor 0 is Cursor.DEFAULT_CURSOR, undoing the wait cursor the constructor may have set on
     * the owner frame.
     */
    public void componentHidden(ComponentEvent e)
    {
        Container parent = getParent();
        if (parent != null)
        {
            parent.setCursor(Cursor.getPredefinedCursor(0));
        }
    }

    /**
     * From here on, each Component, Container and Window method simply forwards to the wrapped
     * window, so state set through this object is the window's state.
     */
    public void add(PopupMenu popup)
    {
        window.add(popup);
    }

    public void addComponentListener(ComponentListener l)
    {
        window.addComponentListener(l);
    }

    public void addFocusListener(FocusListener l)
    {
        window.addFocusListener(l);
    }

    public void addHierarchyBoundsListener(HierarchyBoundsListener l)
    {
        window.addHierarchyBoundsListener(l);
    }

    public void addHierarchyListener(HierarchyListener l)
    {
        window.addHierarchyListener(l);
    }

    public void addInputMethodListener(InputMethodListener l)
    {
        window.addInputMethodListener(l);
    }

    public void addKeyListener(KeyListener l)
    {
        window.addKeyListener(l);
    }

    public void addMouseListener(MouseListener l)
    {
        window.addMouseListener(l);
    }

    public void addMouseMotionListener(MouseMotionListener l)
    {
        window.addMouseMotionListener(l);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        window.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String s, PropertyChangeListener listener)
    {
        window.addPropertyChangeListener(s, listener);
    }

    public int checkImage(Image image, ImageObserver observer)
    {
        return window.checkImage(image, observer);
    }

    public int checkImage(Image image, int i, int j, ImageObserver observer)
    {
        return window.checkImage(image, i, j, observer);
    }

    public boolean contains(int x, int y)
    {
        return window.contains(x, y);
    }

    public boolean contains(Point p)
    {
        return window.contains(p);
    }

    public Image createImage(ImageProducer imageproducer)
    {
        return window.createImage(imageproducer);
    }

    public Image createImage(int i, int j)
    {
        return window.createImage(i, j);
    }

    public void enableInputMethods(boolean flag)
    {
        window.enableInputMethods(flag);
    }

    public Color getBackground()
    {
        return window.getBackground();
    }

    public Rectangle getBounds()
    {
        return window.getBounds();
    }

    public Rectangle getBounds(Rectangle rectangle)
    {
        return window.getBounds(rectangle);
    }

    public ColorModel getColorModel()
    {
        return window.getColorModel();
    }

    public Component getComponentAt(int x, int y)
    {
        return window.getComponentAt(x, y);
    }

    public Component getComponentAt(Point p)
    {
        return window.getComponentAt(p);
    }

    public ComponentOrientation getComponentOrientation()
    {
        return window.getComponentOrientation();
    }

    public Cursor getCursor()
    {
        return window.getCursor();
    }

    public DropTarget getDropTarget()
    {
        return window.getDropTarget();
    }

    public Font getFont()
    {
        return window.getFont();
    }

    public FontMetrics getFontMetrics(Font f)
    {
        return window.getFontMetrics(f);
    }

    public Color getForeground()
    {
        return window.getForeground();
    }

    public Graphics getGraphics()
    {
        return window.getGraphics();
    }

    public int getHeight()
    {
        return window.getHeight();
    }

    public InputMethodRequests getInputMethodRequests()
    {
        return window.getInputMethodRequests();
    }

    public Point getLocation()
    {
        return window.getLocation();
    }

    public Point getLocation(Point rv)
    {
        return window.getLocation(rv);
    }

    public Point getLocationOnScreen()
    {
        return window.getLocationOnScreen();
    }

    public String getName()
    {
        return window.getName();
    }

    /**
     * Returns the wrapped window's parent, which for a window created with an owner frame is that
     * frame; the cursor resets in the constructor listener, componentHidden and dispose depend on
     * this.
     */
    public Container getParent()
    {
        return window.getParent();
    }

    public Dimension getSize()
    {
        return window.getSize();
    }

    public Dimension getSize(Dimension rv)
    {
        return window.getSize(rv);
    }

    public int getWidth()
    {
        return window.getWidth();
    }

    public int getX()
    {
        return window.getX();
    }

    public int getY()
    {
        return window.getY();
    }

    public boolean hasFocus()
    {
        return window.hasFocus();
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
    {
        return window.imageUpdate(img, infoflags, x, y, w, h);
    }

    public boolean isDisplayable()
    {
        return window.isDisplayable();
    }

    public boolean isDoubleBuffered()
    {
        return window.isDoubleBuffered();
    }

    public boolean isEnabled()
    {
        return window.isEnabled();
    }

    public boolean isFocusTraversable()
    {
        return window.isFocusTraversable();
    }

    public boolean isLightweight()
    {
        return window.isLightweight();
    }

    public boolean isOpaque()
    {
        return window.isOpaque();
    }

    public boolean isValid()
    {
        return window.isValid();
    }

    public boolean isVisible()
    {
        return window.isVisible();
    }

    public void list()
    {
        window.list();
    }

    public void list(PrintStream out)
    {
        window.list(out);
    }

    public void list(PrintWriter out)
    {
        window.list(out);
    }

    public void paintAll(Graphics g)
    {
        window.paintAll(g);
    }

    public boolean prepareImage(Image image, ImageObserver imageobserver)
    {
        return window.prepareImage(image, imageobserver);
    }

    public boolean prepareImage(Image image, int i, int j, ImageObserver imageobserver)
    {
        return window.prepareImage(image, i, j, imageobserver);
    }

    public void printAll(Graphics g)
    {
        window.printAll(g);
    }

    public void remove(MenuComponent popup)
    {
        window.remove(popup);
    }

    public void removeComponentListener(ComponentListener l)
    {
        window.removeComponentListener(l);
    }

    public void removeFocusListener(FocusListener l)
    {
        window.removeFocusListener(l);
    }

    public void removeHierarchyBoundsListener(HierarchyBoundsListener l)
    {
        window.removeHierarchyBoundsListener(l);
    }

    public void removeHierarchyListener(HierarchyListener l)
    {
        window.removeHierarchyListener(l);
    }

    public void removeInputMethodListener(InputMethodListener l)
    {
        window.removeInputMethodListener(l);
    }

    public void removeKeyListener(KeyListener l)
    {
        window.removeKeyListener(l);
    }

    public void removeMouseListener(MouseListener l)
    {
        window.removeMouseListener(l);
    }

    public void removeMouseMotionListener(MouseMotionListener l)
    {
        window.removeMouseMotionListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        window.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String s, PropertyChangeListener listener)
    {
        window.removePropertyChangeListener(s, listener);
    }

    public void repaint()
    {
        window.repaint();
    }

    public void repaint(long tm)
    {
        window.repaint(tm);
    }

    public void repaint(long tm, int x, int y, int width, int height)
    {
        window.repaint(tm, x, y, width, height);
    }

    public void requestFocus()
    {
        window.requestFocus();
    }

    public void setBackground(Color color)
    {
        window.setBackground(color);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        window.setBounds(x, y, width, height);
    }

    public void setBounds(Rectangle rectangle)
    {
        window.setBounds(rectangle);
    }

    public void setComponentOrientation(ComponentOrientation componentorientation)
    {
        window.setComponentOrientation(componentorientation);
    }

    public void setDropTarget(DropTarget droptarget)
    {
        window.setDropTarget(droptarget);
    }

    public void setEnabled(boolean flag)
    {
        window.setEnabled(flag);
    }

    public void setForeground(Color color)
    {
        window.setForeground(color);
    }

    public void setLocale(Locale l)
    {
        window.setLocale(l);
    }

    public void setLocation(int x, int y)
    {
        window.setLocation(x, y);
    }

    public void setLocation(Point p)
    {
        window.setLocation(p);
    }

    public void setName(String s)
    {
        window.setName(s);
    }

    public void setSize(Dimension dimension)
    {
        window.setSize(dimension);
    }

    public void setSize(int width, int height)
    {
        window.setSize(width, height);
    }

    /**
     * Goes through show and hide rather than the window directly, so setVisible(true) from a
     * worker thread also gets the event-dispatch handling in show.
     */
    public void setVisible(boolean b)
    {
        if (b)
        {
            show();
        }
        else
        {
            hide();
        }
    }

    /**
     * Falls back to null instead of throwing when window has not been assigned.
     */
    public String toString()
    {
        if (window != null)
        {
            return window.toString();
        }
        else
        {
            return null;
        }
    }

    public void transferFocus()
    {
        window.transferFocus();
    }

    public Component add(Component comp)
    {
        return window.add(comp);
    }

    public Component add(String s, Component o)
    {
        return window.add(s, o);
    }

    public Component add(Component comp, int i)
    {
        return window.add(comp, i);
    }

    public void add(Component component, Object obj)
    {
        window.add(component, obj);
    }

    public void add(Component component, Object o, int i)
    {
        window.add(component, o, i);
    }

    public void addContainerListener(ContainerListener l)
    {
        window.addContainerListener(l);
    }

    public void doLayout()
    {
        window.doLayout();
    }

    public Component findComponentAt(int x, int y)
    {
        return window.findComponentAt(x, y);
    }

    public Component findComponentAt(Point p)
    {
        return window.findComponentAt(p);
    }

    public float getAlignmentX()
    {
        return window.getAlignmentX();
    }

    public float getAlignmentY()
    {
        return window.getAlignmentY();
    }

    public Component getComponent(int i)
    {
        return window.getComponent(i);
    }

    public int getComponentCount()
    {
        return window.getComponentCount();
    }

    public Component[] getComponents()
    {
        return window.getComponents();
    }

    public Insets getInsets()
    {
        return window.getInsets();
    }

    public LayoutManager getLayout()
    {
        return window.getLayout();
    }

    public Dimension getMaximumSize()
    {
        return window.getMaximumSize();
    }

    public Dimension getMinimumSize()
    {
        return window.getMinimumSize();
    }

    public Dimension getPreferredSize()
    {
        return window.getPreferredSize();
    }

    public void invalidate()
    {
        window.invalidate();
    }

    public boolean isAncestorOf(Component component)
    {
        return window.isAncestorOf(component);
    }

    public void list(PrintStream out, int indent)
    {
        window.list(out, indent);
    }

    public void list(PrintWriter out, int indent)
    {
        window.list(out, indent);
    }

    public void paint(Graphics g)
    {
        window.paint(g);
    }

    public void paintComponents(Graphics g)
    {
        window.paintComponents(g);
    }

    public void print(Graphics g)
    {
        window.print(g);
    }

    public void printComponents(Graphics g)
    {
        window.printComponents(g);
    }

    public void remove(Component component)
    {
        window.remove(component);
    }

    public void remove(int i)
    {
        window.remove(i);
    }

    public void removeAll()
    {
        window.removeAll();
    }

    public void removeContainerListener(ContainerListener l)
    {
        window.removeContainerListener(l);
    }

    public void removeNotify()
    {
        window.removeNotify();
    }

    public void setFont(Font font)
    {
        window.setFont(font);
    }

    public void setLayout(LayoutManager layoutmanager)
    {
        window.setLayout(layoutmanager);
    }

    public void update(Graphics g)
    {
        window.update(g);
    }

    public void validate()
    {
        window.validate();
    }

    public void addNotify()
    {
        window.addNotify();
    }

    public void addWindowListener(WindowListener listener)
    {
        window.addWindowListener(listener);
    }

    public void applyResourceBundle(ResourceBundle bundle)
    {
        window.applyResourceBundle(bundle);
    }

    public void applyResourceBundle(String s)
    {
        window.applyResourceBundle(s);
    }

    /**
     * Restores the owner's default cursor before disposing, covering windows closed by dispose()
     * rather than by the close button.
     */
    public void dispose()
    {
        Container parent = getParent();
        if (parent != null)
        {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        window.dispose();
    }

    public Component getFocusOwner()
    {
        return window.getFocusOwner();
    }

    public GraphicsConfiguration getGraphicsConfiguration()
    {
        return window.getGraphicsConfiguration();
    }

    public InputContext getInputContext()
    {
        return window.getInputContext();
    }

    public EventListener[] getListeners(Class listenerType)
    {
        return window.getListeners(listenerType);
    }

    public Locale getLocale()
    {
        return window.getLocale();
    }

    /**
     * Returns the windows owned by the wrapped window, not by this wrapper.
     */
    public Window[] getOwnedWindows2()
    {
        return window.getOwnedWindows();
    }

    public Window getOwner()
    {
        return window.getOwner();
    }

    public Toolkit getToolkit()
    {
        return window.getToolkit();
    }

    public boolean isShowing()
    {
        return window.isShowing();
    }

    public void pack()
    {
        window.pack();
    }

    public void removeWindowListener(WindowListener listener)
    {
        window.removeWindowListener(listener);
    }

    public void setCursor(Cursor cursor)
    {
        window.setCursor(cursor);
    }

    public void hide()
    {
        window.hide();
    }

    /**
     * For a modal window off the dispatch thread, the calling thread blocks in invokeAndWait until
     * the runnable's show returns. Otherwise the window is shown directly on the current thread.
     */
    public void show()
    {
        Toolkit toolkit = getToolkit();
        toolkit.getSystemEventQueue();
        // Modal windows shown from a worker thread are shown on the event dispatch thread
        if (!EventQueue.isDispatchThread() && isModal())
        {
            Runnable r = new Runnable()
    {
        public void run()
        {
            getWindow(ModalWindow.this).show();
        }
    }
    ;
            // InterruptedException or an exception thrown inside show is logged with its cause and
            // not rethrown, so the caller continues as if the window had been shown.
            try
            {
                SwingUtilities.invokeAndWait(r);
            }
            catch (Exception e)
            {
                String msg = (new StringBuffer(
                        "An unexpected error has occured while showing a CsiDialog from a worker thread. The originating error is ")).append(
                        e.toString()).toString();
                Logs.log(CsiLogCategory.ERROR,msg,e);
            }
        }
        else
        {
            window.show();
        }
    }

    /**
     * Looks up setAlwaysOnTop by reflection, turns it on, brings the window forward, then turns it
     * off again so the window is raised without staying on top. Any exception along the way turns
     * the feature off for all instances.
     */
    private void raiseWindow(ModalWindow w)
    {
        if (alwaysOnTopSupported)
        {
            try
            {
                Class _winClass = Window.class;
                Method setAlwaysOnTop = _winClass.getMethod("setAlwaysOnTop", booleanParamTypes);
                setAlwaysOnTop.invoke(w.window, trueArgs);
                w.bringToFront();
                // If this call throws, the window may be left always-on-top, and
                // alwaysOnTopSupported is cleared for later windows.
                setAlwaysOnTop.invoke(w.window, falseArgs);
            }
            catch (Exception exception)
            {
                alwaysOnTopSupported = false;
            }
        }
        // Runs in every case, so when reflection works the window is brought to front twice, once
        // with always-on-top set and once without.
        w.bringToFront();
    }

    /**
     * Gives the anonymous runnable in show direct access to the wrapped window, so it calls the
     * window's own show and not this wrapper's, which would test the thread again.
     */
    static Window getWindow(ModalWindow dialog)
    {
        return dialog.window;
    }

    public void toBack()
    {
        window.toBack();
    }

    /**
     * Has an effect only when CsiPreferences.isWindows() returns true; on other systems the window
     * is not moved forward.
     */
    public void bringToFront()
    {
        if (CsiPreferences.isWindows())
        {
            window.toFront();
        }
    }

    /**
     * From here on, methods that exist only on dialogs and frames choose dialog or fallbackWindow
     * by usesDialog, since window alone lacks these members.
     */
    public String getTitle()
    {
        if (usesDialog)
        {
            return dialog.getTitle();
        }
        else
        {
            return fallbackWindow.getTitle();
        }
    }

    public boolean isModal()
    {
        if (usesDialog)
        {
            return dialog.isModal();
        }
        else
        {
            // For a ModalFrame, modality is a plain field read; setModal writes the same field.
            return fallbackWindow.modal;
        }
    }

    public boolean isResizable()
    {
        if (usesDialog)
        {
            return dialog.isResizable();
        }
        else
        {
            return fallbackWindow.isResizable();
        }
    }

    public void setModal(boolean modal)
    {
        if (usesDialog)
        {
            dialog.setModal(modal);
        }
        else
        {
            fallbackWindow.modal = modal;
        }
    }

    public void setResizable(boolean resizable)
    {
        if (usesDialog)
        {
            dialog.setResizable(resizable);
        }
        else
        {
            fallbackWindow.setResizable(resizable);
        }
    }

    public void setTitle(String title)
    {
        if (usesDialog)
        {
            dialog.setTitle(title);
        }
        else
        {
            fallbackWindow.setTitle(title);
        }
    }

    /**
     * Content added through getContentPane() goes to the Swing content pane, whereas
     * add(Component) above forwards to the window itself.
     */
    public Container getContentPane()
    {
        if (usesDialog)
        {
            return dialog.getContentPane();
        }
        else
        {
            return fallbackWindow.getContentPane();
        }
    }

    public int getDefaultCloseOperation()
    {
        if (usesDialog)
        {
            return dialog.getDefaultCloseOperation();
        }
        else
        {
            return fallbackWindow.getDefaultCloseOperation();
        }
    }

    public Component getGlassPane()
    {
        if (usesDialog)
        {
            return dialog.getGlassPane();
        }
        else
        {
            return fallbackWindow.getGlassPane();
        }
    }

    public JMenuBar getJMenuBar()
    {
        if (usesDialog)
        {
            return dialog.getJMenuBar();
        }
        else
        {
            return fallbackWindow.getJMenuBar();
        }
    }

    public JLayeredPane getLayeredPane()
    {
        if (usesDialog)
        {
            return dialog.getLayeredPane();
        }
        else
        {
            return fallbackWindow.getLayeredPane();
        }
    }

    /**
     * Returns the root pane of whichever window was built.
     */
    public JRootPane getRootPane2()
    {
        if (usesDialog)
        {
            return dialog.getRootPane();
        }
        else
        {
            return fallbackWindow.getRootPane();
        }
    }

    public void setContentPane(Container container)
    {
        if (usesDialog)
        {
            dialog.setContentPane(container);
        }
        else
        {
            fallbackWindow.setContentPane(container);
        }
    }

    public void setDefaultCloseOperation(int operation)
    {
        if (usesDialog)
        {
            dialog.setDefaultCloseOperation(operation);
        }
        else
        {
            fallbackWindow.setDefaultCloseOperation(operation);
        }
    }

    public void setGlassPane(Component glassPane)
    {
        if (usesDialog)
        {
            dialog.setGlassPane(glassPane);
        }
        else
        {
            fallbackWindow.setGlassPane(glassPane);
        }
    }

    public void setJMenuBar(JMenuBar menubar)
    {
        if (usesDialog)
        {
            dialog.setJMenuBar(menubar);
        }
        else
        {
            fallbackWindow.setJMenuBar(menubar);
        }
    }

    public void setLayeredPane(JLayeredPane layeredPane)
    {
        if (usesDialog)
        {
            dialog.setLayeredPane(layeredPane);
        }
        else
        {
            fallbackWindow.setLayeredPane(layeredPane);
        }
    }

    /**
     * Passing null centres the window on the screen, per the JDialog and JFrame behaviour of
     * setLocationRelativeTo.
     */
    public void setLocationRelativeTo(Component component)
    {
        if (usesDialog)
        {
            dialog.setLocationRelativeTo(component);
        }
        else
        {
            fallbackWindow.setLocationRelativeTo(component);
        }
    }

    /**
     * Returns 0 when no width has been saved. A stored value that is not a valid integer makes
     * Integer.parseInt throw NumberFormatException, which is not caught.
     */
    public int getSavedWidth()
    {
        String width = null;
        int w = 0;
        if ((width = CsiPreferences.getInstance().getLastManUtilWidth()) != null)
        {
            w = Integer.parseInt(width);
        }
        return w;
    }

    /**
     * Mirrors getSavedWidth for the saved height, with the same 0 default and the same parse
     * behaviour.
     */
    public int getSavedHeight()
    {
        String height = null;
        int h = 0;
        if ((height = CsiPreferences.getInstance().getLastManUtilHeight()) != null)
        {
            h = Integer.parseInt(height);
        }
        return h;
    }

}
