/*
 * Drives the Swing dialogs that Csi shows while it creates an authentication signature. The
 * signing call runs on a daemon thread started by start, and the test thread finds and clicks the
 * dialogs through Gui and Manager. Setup inserts alice and bob into the store. Each call starts
 * with no default certificate, so an information message and then the selection dialog come first,
 * followed by the terms and the password dialog. Results are checked by verifying the returned
 * bytes with Csi.verifySignedMessage, or by the error code of the cancellation.
 */
package au.gov.briravik.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.hapi.CancelledOperationException;
import au.gov.briravik.hapi.CertificateValidator;
import au.gov.briravik.hapi.Csi;
import au.gov.briravik.hapi.CsiGeneralException;
import au.gov.briravik.hapi.ErrorCode;
import au.gov.briravik.hapi.MessageInfo;
import au.gov.briravik.hapi.PackageFormat;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Manager;
import au.gov.briravik.testutil.Pki;

/** The dialogs reached on the way through a hapi.Csi authentication signature, and what each gives back. */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SigningDialogsTest
{
	private static final byte[] TEXT = "Pay 100 dollars to Bob.".getBytes(StandardCharsets.UTF_8);
	/**
	 * Used to compare the serial number shown in the details dialog and the subject of the signer.
	 */
	private static X509Certificate bob;
	private static File dir;

	@BeforeAll
	static void identities() throws Exception
	{
		Pki.cleanHome();
		dir = Pki.dir("dialogs");
		Manager.insert(Manager.user(dir, "alice", "alice-pw"), "alice-pw");
		Manager.insert(Manager.user(dir, "bob", "bob-pw"), "bob-pw");
		// bob.cer is expected in dir after Manager.user.
		bob = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(Pki.read(new File(dir, "bob.cer"))));
	}

	/** Runs <code>call</code> (which shows modal dialogs) on a thread of its own, with no default certificate set. */
	private static <T> FutureTask<T> start(Callable<T> call)
	{
		CsiPreferences.getInstance().setAuthenticationCertificate(null);
		FutureTask<T> f = new FutureTask<>(call);
		// A daemon thread, so a call still blocked in a modal dialog after a failed test does not
		// keep the JVM running.
		Thread t = new Thread(f, "signing");
		t.setDaemon(true);
		t.start();
		// get on the task rethrows any failure of the call as an ExecutionException, which
		// cancelCode relies on.
		return f;
	}

	/** Answers the "no default certificate" message with OK and returns the selection dialog. */
	private static Window selection()
	{
		// The default was cleared in start, so this message always comes before the selection
		// dialog.
		Manager.message("CSI - Information", "OK");
		return Gui.window("Digital certificate selection");
	}

	/** In the selection dialog chooses bob, then signs the terms and conditions. */
	private static void chooseBobAndAgree()
	{
		Window select = selection();
		Manager.select(select, "bob");
		Gui.click(select, "Select");
		Gui.click(Gui.window("Signing_Terms_and_Conditions"), "btnSign");
	}

	private static void closed(Window w)
	{
		// Polls up to 200 times at 50 ms each, so it waits up to about 10 seconds.
		for (int i = 0; i < 200 && w.isShowing(); i++)
		{
			Gui.pause(50);
		}
		assertFalse(w.isShowing(), w.getName());
	}

	private static String labels(Container c)
	{
		StringBuilder b = new StringBuilder();
		// Walks the component tree depth first and collects each JLabel's text on its own line,
		// including labels nested in panels.
		for (Component child : c.getComponents())
		{
			b.append(child instanceof JLabel ? ((JLabel) child).getText() + "\n" : "");
			b.append(child instanceof Container ? labels((Container) child) : "");
		}
		return b.toString();
	}

	private static int cancelCode(FutureTask<?> f) throws Exception
	{
		// The cancelled call must end within 60 seconds with a CancelledOperationException as the
		// cause, and its error code is returned.
		ExecutionException e = assertThrows(ExecutionException.class, () -> f.get(60, TimeUnit.SECONDS));
		return assertInstanceOf(CancelledOperationException.class, e.getCause()).getErrorCode();
	}

	@Test
	void managerAndDetailsOpenOnTheWayAndTheChosenCertificateSigns() throws Exception
	{
		Csi csi = new Csi(new CertificateValidator(), PackageFormat.CMS);
		FutureTask<byte[]> signing = start(() -> csi.signForAuthentication(TEXT, "I agree."));
		Window select = selection();
		// The management utility opens over the selection dialog, and after Exit the selection
		// must still be showing.
		Gui.click(select, "Manage...");
		Window manager = Gui.window("Management_Utility");
		String rows = String.join("\n", Manager.rows(manager));
		assertTrue(rows.contains("alice") && rows.contains("bob"), rows);
		Gui.click(manager, "Exit");
		closed(manager);
		assertTrue(select.isShowing(), "back to the selection");
		Manager.select(select, "bob");
		Gui.click(select, "Select");
		Gui.click(Gui.window("Signing_Terms_and_Conditions"), "btnSign");

		Window password = Gui.window("Password_Dialog");
		Gui.click(password, "btnCertDetails");
		Window details = Gui.window("Certificate details");
		String shown = labels(details);
		// The details dialog is expected to show the serial in upper-case hex. For example, serial
		// 4660 shows as "1234".
		assertTrue(shown.contains(bob.getSerialNumber().toString(16).toUpperCase()), shown);
		Gui.click(details, "OK");
		closed(details);
		Gui.type(password, "txtPassword", "bob-pw");
		Gui.click(password, "btnOk");

		// The signed bytes returned by the signing thread must verify with the same Csi, with bob
		// as the signer.
		MessageInfo info = csi.verifySignedMessage(signing.get(60, TimeUnit.SECONDS));
		assertTrue(info.isSignatureValid());
		assertEquals(bob.getSubjectX500Principal(), info.getCertificate().getSubjectX500Principal());
	}

	/** In Manage... one identity leaves the store and another comes in: the list shows the new one, and it signs. */
	@Test
	void aChangedStoreOfTheSameSizeIsListedAndTheChosenRowSigns() throws Exception
	{
		// carol goes in before signing and is deleted while the manager is open after dave is
		// added. The store keeps its size, and only its entries differ.
		Manager.insert(Manager.user(dir, "carol", "carol-pw"), "carol-pw");
		Csi csi = new Csi(new CertificateValidator(), PackageFormat.CMS);
		FutureTask<byte[]> signing = start(() -> csi.signForAuthentication(TEXT, "I agree."));
		Window select = selection();
		Gui.click(select, "Manage...");
		Window manager = Gui.window("Management_Utility");
		Manager.insert(Manager.user(dir, "dave", "dave-pw"), "dave-pw");
		Manager.select(manager, "carol");
		Gui.click(manager, "Delete");
		Gui.click(Gui.window("CSI - Confirmation"), "btnYes");
		Gui.click(manager, "Exit");
		closed(manager);
		// dave can only be chosen if the selection list was refreshed from the store's entries.
		Manager.select(select, "dave");
		Gui.click(select, "Select");
		Gui.click(Gui.window("Signing_Terms_and_Conditions"), "btnSign");
		Gui.answer("Password_Dialog", "txtPassword", "dave-pw", "btnOk");
		MessageInfo info = csi.verifySignedMessage(signing.get(60, TimeUnit.SECONDS));
		assertEquals(new X500Principal("CN=dave, O=Test, C=AU"), info.getCertificate().getSubjectX500Principal());
	}

	@Test
	void cancelInTheSelectionTermsOrPasswordDialogComesBackAsTheCancelResult() throws Exception
	{
		Csi csi = new Csi(new CertificateValidator(), PackageFormat.CMS);
		// The same callable is started three times. Each start clears the default again and runs a
		// new task.
		Callable<byte[]> sign = () -> csi.signForAuthentication(TEXT, "I agree.");
		FutureTask<byte[]> signing = start(sign);
		Gui.click(selection(), "Cancel");
		// Cancelling the selection or the terms gives USER_CANCELS_IN_HAPI, while cancelling the
		// password dialog gives a different code.
		assertEquals(ErrorCode.USER_CANCELS_IN_HAPI.getErrorCode(), cancelCode(signing));

		signing = start(sign);
		Window select = selection();
		Manager.select(select, "bob");
		Gui.click(select, "Select");
		Gui.click(Gui.window("Signing_Terms_and_Conditions"), "btnCancel");
		assertEquals(ErrorCode.USER_CANCELS_IN_HAPI.getErrorCode(), cancelCode(signing));

		signing = start(sign);
		chooseBobAndAgree();
		Gui.click(Gui.window("Password_Dialog"), "btnCancel");
		assertEquals(ErrorCode.CLAPI_USER_CANCELLED_IO_EXCEPTION.getErrorCode(), cancelCode(signing));
	}

	@Test
	void cancelInTheProgressDialogReachesTheListenerAndNothingIsSigned() throws Exception
	{
		Csi csi = new Csi(new CertificateValidator(), PackageFormat.CMS);
		// The listener may be called on a thread other than the test's, so the list is
		// synchronized.
		List<ActionEvent> events = Collections.synchronizedList(new ArrayList<>());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Opening the stream shows the selection and terms dialogs, so it runs on the signing
		// thread.
		FutureTask<OutputStream> opening = start(() -> csi.createSignForAuthenticationStream(out, "I agree.", events::add));
		chooseBobAndAgree();
		// The stream comes back once the selection and the terms are answered, and the test thread
		// writes to it.
		OutputStream signing = opening.get(60, TimeUnit.SECONDS);
		signing.write(TEXT);

		Window progress = Gui.window("Progress_Dialog");
		Gui.click(progress, "btnCancel");
		closed(progress);
		// Cancelling the progress dialog must reach the listener exactly once, with the command
		// "operation cancelled".
		assertEquals(1, events.size());
		assertEquals("operation cancelled", events.get(0).getActionCommand());
		// close runs on its own thread so that a dialog it might open cannot block the test
		// thread. The 30-second get then fails instead.
		FutureTask<Void> closing = start(() -> {
			signing.close();
			return null;
		});
		closing.get(30, TimeUnit.SECONDS); // no password is asked for: nothing is signed
		// out holds no signed message, so verifying it throws CsiGeneralException.
		assertThrows(CsiGeneralException.class, () -> csi.verifySignedMessage(out.toByteArray()));
	}
}
