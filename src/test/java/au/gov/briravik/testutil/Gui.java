package au.gov.briravik.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the real Swing windows from a test: finds a showing window, fills its fields and presses its buttons.
 */
public final class Gui
{
	private Gui()
	{
	}

	/** Waits up to 20 s for a showing window whose name (or title) is <code>name</code>. */
	public static Window window(String name)
	{
		// A window without a name can be found by its title.
		return window(w -> name.equals(w.getName()) || name.equals(title(w)));
	}

	public static Window window(Predicate<Window> which)
	{
		// The search polls every 50 ms for up to 20 s. getWindows also lists windows that are
		// hidden or disposed, hence the isShowing check.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && which.test(w))
				{
					return w;
				}
			}
			pause(50);
		}
		throw new AssertionError("no window " + which);
	}

	/** The component named <code>name</code> (or a button whose text it is) inside <code>c</code>. */
	public static <T extends Component> T find(Container c, String name, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			// Buttons without a name are matched by their label.
			boolean text = child instanceof AbstractButton && name.equals(((AbstractButton) child).getText());
			if (type.isInstance(child) && (name.equals(child.getName()) || text))
			{
				return type.cast(child);
			}
			if (child instanceof Container)
			{
				// Depth first: with duplicate names the earliest in component order wins.
				T found = find((Container) child, name, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** The first component of the given type inside <code>c</code> (depth first), or null. */
	public static <T extends Component> T first(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			T found = type.isInstance(child) ? type.cast(child)
				: child instanceof Container ? first((Container) child, type) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Types <code>text</code> into <code>field</code>, unless it holds that text already: an answer thread left over from
	 * an operation that asked nothing may answer the same dialog again, and a second setText would empty the field for
	 * a moment while the program reads it off the event thread.
	 */
	public static void type(Window w, String field, String text)
	{
		JTextComponent f = require(find(w, field, JTextComponent.class), field);
		onEdt(() -> {
			if (!text.equals(f.getText()))
				f.setText(text);
		});
	}

	public static void click(Window w, String button)
	{
		AbstractButton b = require(find(w, button, AbstractButton.class), button);
		// invokeLater, not invokeAndWait, because a click that opens a modal dialog would
		// otherwise block the caller until that dialog closed.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** In the background: waits for the window, types <code>text</code> into <code>field</code> and presses <code>button</code>. */
	public static Thread answer(String window, String field, String text, String button)
	{
		Thread t = new Thread(() -> {
			Window w = window(window);
			type(w, field, text);
			click(w, button);
		});
		// A daemon thread, so an answer never given does not keep the JVM alive. window() gives up
		// after 20 s anyway.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Runs <code>main</code> in a child JVM (this JVM's class path, user.home and java.library.path), for programs
	 * that end with System.exit; returns its output once it has exited with status 0 (fails after 60 s).
	 */
	public static String child(Class<?> main) throws Exception
	{
		File out = File.createTempFile("child", ".txt");
		String cp = System.getProperty("java.class.path");
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) // a launcher's own class path
		{
			for (URL u : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs())
			{
				// new File(URI) accepts only file URLs.
				cp += File.pathSeparator + new File(u.toURI());
			}
		}
		// The child shares this JVM's user.home and native library path, so it sees the same store
		// and natives.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
			"-Duser.home=" + System.getProperty("user.home"), "-Djava.library.path=" + System.getProperty("java.library.path"),
			main.getName()).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// This kills a hung child and does nothing to one that has exited.
		p.destroyForcibly();
		// The output is read before the file is deleted.
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		out.delete();
		// !ended is tested first so exitValue is never asked of a process that may still be
		// running.
		if (!ended || p.exitValue() != 0)
		{
			throw new AssertionError(main.getName() + (ended ? " exited with " + p.exitValue() : " did not end") + ":\n" + text);
		}
		return text;
	}

	public static void onEdt(Runnable r)
	{
		try
		{
			// This must not be called on the event thread, which invokeAndWait refuses. An
			// exception from r arrives wrapped and becomes an AssertionError.
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	public static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// The interrupt status is kept set for the caller.
			Thread.currentThread().interrupt();
		}
	}

	private static String title(Window w)
	{
		// Windows that are neither dialogs nor frames have no title. name.equals(null) is then
		// false.
		return w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle()
			: w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null;
	}

	private static <T> T require(T t, String what)
	{
		if (t == null)
		{
			throw new AssertionError("no component " + what);
		}
		return t;
	}
}
