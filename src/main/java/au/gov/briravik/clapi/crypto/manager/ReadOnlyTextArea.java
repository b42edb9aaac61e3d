/*
 * Shows multi-line text that wraps at word boundaries and cannot be edited, with a label's font
 * and a tab pane's background.
 */
package au.gov.briravik.clapi.crypto.manager;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Non-editable, word-wrapping text area styled like a label.
 */
public final class ReadOnlyTextArea extends JTextArea {
    public ReadOnlyTextArea(String text) {
        super(text);
        setWrapStyleWord(true);
        setLineWrap(true);
        setEditable(false);
        // Throwaway components are created only to read the default label font and tab pane
        // background.
        setFont(new JLabel().getFont());
        setBackground(new JTabbedPane().getBackground());
    }
}
