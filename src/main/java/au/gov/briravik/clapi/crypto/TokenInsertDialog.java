/*
 * Shows a small window asking for a token to be inserted and reports whether the user chose OK.
 * Both buttons record the choice in confirmed and hide the window. hasModalDialogOpen shows it and
 * returns confirmed once setVisible returns. main shows the dialog once and prints the answer.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog asking the user to insert a token.
 */
class TokenInsertDialog extends ModalWindow
{
	private boolean confirmed;

	public TokenInsertDialog()
	{
		super("Insert token");
		JLabel label = new JLabel("Please insert the token...");
		label.setHorizontalAlignment(JLabel.CENTER);

		JButton cancel = new JButton("Cancel");
		cancel.setFocusPainted(false);
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				confirmed = false;
				TokenInsertDialog.this.setVisible(false);
			}
		});
		JButton ok = new JButton("OK");
		ok.setFocusPainted(false);
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				confirmed = true;
				TokenInsertDialog.this.setVisible(false);
			}
		});

		JPanel p = new JPanel();
		p.setLayout(new GridLayout(0, 2));
		p.add(ok);
		p.add(cancel);

		this.setSize(300, 100);
		this.center();

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(label, BorderLayout.CENTER);
		cp.add(p, BorderLayout.SOUTH);
		// Starts false, so closing the window without pressing a button reports no confirmation.
		confirmed = false;
	}

	boolean hasModalDialogOpen()
	{
		// A second call shows the window again and returns the latest choice, since confirmed
		// keeps its last value until a button sets it.
		setVisible(true);
		return confirmed;
	}

	public static void main(String[] args)
	{
		TokenInsertDialog d = new TokenInsertDialog();
		System.out.println(d.hasModalDialogOpen());
		// the hidden dialog keeps the event thread alive
		System.exit(0);
	}
}
