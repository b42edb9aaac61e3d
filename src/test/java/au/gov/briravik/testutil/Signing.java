package au.gov.briravik.testutil;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user at the screen while hapi signs or decrypts: answers each dialog on the way as it shows (certificate
 * selection: the row containing <code>choose</code>; terms and conditions and the non-repudiation confirmation: Sign;
 * messages: OK; the password dialog: <code>password</code>) and records the names (or titles) of the dialogs answered.
 */
public final class Signing implements AutoCloseable
{
	public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	private final Thread m_thread;
	private volatile boolean m_stop;

	public Signing(String choose, String password)
	{
		m_thread = new Thread(() -> {
			while (!m_stop)
			{
				for (Window w : Window.getWindows())
				{
					String name = w.getName();
					String title = w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle()
						: w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null;
					if (!w.isShowing() || "Progress_Dialog".equals(name))
					{
						continue;
					}
					String what = name;
					if ("Digital certificate selection".equals(title))
					{
						what = title;
						Manager.select(w, choose);
						Gui.click(w, "Select");
					}
					else if ("Signing_Terms_and_Conditions".equals(name) || "Wysiwys_Dialog".equals(name))
					{
						Gui.click(w, "btnSign");
					}
					else if ("Password_Dialog".equals(name))
					{
						Gui.type(w, "txtPassword", password);
						Gui.click(w, "btnOk");
					}
					else if (title != null && title.startsWith("CSI - "))
					{
						what = title;
						Gui.click(w, "OK");
					}
					else
					{
						continue;
					}
					seen.add(what);
					for (int i = 0; i < 200 && w.isShowing(); i++)
					{
						Gui.pause(50);
					}
				}
				Gui.pause(50);
			}
		}, "user");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	@Override
	public void close() throws InterruptedException
	{
		m_stop = true;
		m_thread.join();
	}
}
