package au.gov.briravik.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Pki;

class HelpViewerTest
{
	private static final String PAGES = "/au/gov/briravik/helppages/";

	static
	{
		// MouseEvent's class initialiser takes the AWT lock: run it here, before the toolkit's own thread makes mouse
		// events, or the click made on the event thread below can deadlock with it
		new MouseEvent(new javax.swing.JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false);
	}

	@BeforeAll
	static void home()
	{
		Pki.cleanHome();
	}

	/** The file name of the page the viewer shows. */
	private static String page(Window w)
	{
		JEditorPane pane = Gui.first(w, JEditorPane.class);
		// A one-element holder, because the lambda cannot assign a local. invokeAndWait makes sure
		// it is set before the return.
		String[] page = new String[1];
		Gui.onEdt(() -> page[0] = new File(((HTMLDocument) pane.getDocument()).getBase().getPath()).getName());
		return page[0];
	}

	/** Run by mainShowsTheIntroductionAndCloseEndsIt in a child JVM: HelpViewer's main, Close pressed once it shows. */
	public static void main(String[] args) throws Exception
	{
		// HelpViewer.main occupies this thread until the viewer closes, so another thread finds
		// the window and presses Close. As a daemon it never keeps the child JVM alive.
		Thread driver = new Thread(() -> {
			Window w = Gui.window("CSI help");
			System.out.println("shows " + page(w));
			Gui.click(w, "Close");
		});
		driver.setDaemon(true);
		driver.start();
		HelpViewer.main(args);
	}

	@Test
	void mainShowsTheIntroductionAndCloseEndsIt() throws Exception
	{
		// This runs in a child JVM because main ends with System.exit.
		assertTrue(Gui.child(HelpViewerTest.class).contains("shows Introduction.htm"));
	}

	@Test
	void aLinkBackAndForwardMoveBetweenPages() throws Exception
	{
		// as main does; the viewer is modal, so showPage returns when it closes
		Thread shown = new Thread(() -> HelpViewer.getInstance(null).showPage(HelpViewer.class.getResource(PAGES + "Introduction.htm")));
		shown.start();
		Window w = Gui.window("CSI help");
		JEditorPane pane = Gui.first(w, JEditorPane.class);
		// a click on the first link
		Gui.onEdt(() -> {
			try
			{
				// Two characters into the link text, so the point clicked lies inside the link and
				// not on its edge.
				int at = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf("Selecting a certificate") + 2;
				Rectangle r = pane.modelToView2D(at).getBounds();
				// The click is aimed at the vertical middle of the character box and dispatched
				// straight to the pane on the event thread.
				pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x,
					r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			}
			catch (BadLocationException e)
			{
				throw new AssertionError(e);
			}
		});
		assertEquals("IdentitySelectionScreen.htm", page(w));
		Gui.click(w, "Back");
		assertEquals("Introduction.htm", page(w));
		Gui.click(w, "Forward");
		assertEquals("IdentitySelectionScreen.htm", page(w));
		Gui.click(w, "Close");
		// The join is bounded, so a viewer that does not close fails the test instead of hanging
		// it.
		shown.join(10000);
		assertFalse(shown.isAlive());
		assertFalse(w.isShowing());
	}

	@Test
	void aPageThatDoesNotExistIsRefusedOrLoggedAndNothingShows() throws Exception
	{
		HelpViewer viewer = HelpViewer.getInstance(null);
		// the Help buttons pass Class.getResource's null for a page that is not shipped
		assertThrows(IllegalArgumentException.class, () -> viewer.showPage(HelpViewer.class.getResource(PAGES + "NoSuchPage.htm")));
		// a page that cannot be read is logged as a warning
		List<LogRecord> logged = new ArrayList<>();
		// Records from any logger under this name reach the handler.
		Logger.getLogger("au.gov.briravik").addHandler(new Handler()
		{
			public void publish(LogRecord r)
			{
				logged.add(r);
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		// This file under target is expected not to exist.
		File missing = new File("target/NoSuchPage.htm");
		viewer.showPage(missing.toURI().toURL());
		assertTrue(logged.stream().anyMatch(r -> r.getLevel() == Level.WARNING
			&& r.getMessage().contains("display the help page from " + missing.toURI())));
		// After both refusals no frame may be left showing.
		for (Frame f : Frame.getFrames())
		{
			assertFalse(f.isShowing(), f.getTitle());
		}
	}
}
