/*
 * Tests the token-insert prompt in two ways. In a child JVM, main is run while a daemon thread
 * presses OK. In process, hasModalDialogOpen runs on a background future while the test reads the
 * label and presses Cancel.
 */
package au.gov.briravik.clapi.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import au.gov.briravik.testutil.Gui;

class TokenInsertDialogTest
{
	/** Run by mainPrintsTrueForOk in a child JVM: TokenInsertDialog's main, OK pressed once the prompt shows. */
	public static void main(String[] args)
	{
		// The driver waits until a window titled "Insert token" exists before clicking, so it may
		// start before main opens it.
		Thread driver = new Thread(() -> Gui.click(Gui.window("Insert token"), "OK"));
		// As a daemon, this thread cannot keep the child JVM running after main returns.
		driver.setDaemon(true);
		driver.start();
		TokenInsertDialog.main(args);
	}

	@Test
	void mainPrintsTrueForOk() throws Exception
	{
		// The child's output is read line by line, and some line must be exactly "true".
		assertTrue(Gui.child(TokenInsertDialogTest.class).lines().anyMatch("true"::equals));
	}

	@Test
	void theDialogShowsItsPromptAndAnswersFalseForCancel() throws Exception
	{
		TokenInsertDialog d = new TokenInsertDialog();
		// The call runs off the test thread because its answer comes only after a button closes
		// the dialog.
		CompletableFuture<Boolean> answer = CompletableFuture.supplyAsync(d::hasModalDialogOpen);
		Window w = Gui.window("Insert token");
		JLabel prompt = Gui.first(w, JLabel.class);
		assertNotNull(prompt);
		assertEquals("Please insert the token...", prompt.getText());
		Gui.click(w, "Cancel");
		// The wait is bounded at 10 seconds, so a dialog that never answers fails the test instead
		// of hanging it.
		assertFalse(answer.get(10, TimeUnit.SECONDS));
	}
}
