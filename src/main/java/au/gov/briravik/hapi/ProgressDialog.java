package au.gov.briravik.hapi;

import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.common.utils.AppIcon;
import au.gov.briravik.common.utils.TriggerFlag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * A simple dialog window that shows the user an on screen indication that a large file transfer is occurring, and how
 * large the file transfer is so far.
 * <p>
 *
 * @see ProgressInputStream
 * @see ProgressOutputStream
 */
final class ProgressDialog extends JFrame {
    /**
     * The time interval in milliseconds to elapse before the dialog appears, also used as the refresh interval
     */
    private final int delayMillis = 1000;

    /**
     * The number of bytes that run through the dialog box.
     */
    private long bytesProcessed = 0;

    /**
     * The label that contains the text messages
     */
    private JLabel progressLabel = null;

    /**
     * The click handler if the Cancel button is clicked.
     */
    private TriggerFlag cancelHandler = null;

    /**
     * The signed stream that we need to cancel
     */
    private CancellableStream signedStream = null;
    // this is a second stream to cancel, so we can cancel both signed and enveloped streams
    private CancellableStream secondSignedStream = null;

    /**
     * updates the display with information regarding the number of bytes read / written so far.
     */
    private Timer updateTimer;

    /**
     * True if this dialog is running; that is, it hasn't been hidden or disposed. If this is true the progress
     * dialog will appear
     */
    private boolean running;

    /**
     * Constructor.
     *
     * @param title      The title for this dialog
     * @param message    The text message that goes into the dialog.
     * @param flag       When triggered, indicates that the user wants the operation cancelled. Use this as a click
     *                   handler when the Cancel button is clicked.
     */
    ProgressDialog(String title, String message, TriggerFlag flag) {
        // The frame starts hidden. A background thread shows it only if it is still running after
        // delayMillis, so operations that end within a second never display a window.
        super(title);

        cancelHandler = flag;

        this.setIconImage(AppIcon.CSI_ICON.getImage());

        JLabel messageLabel = new JLabel(message, SwingConstants.CENTER);
        messageLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Starts at "1 KB" to match updateProgressLabel, which never reports less than 1 KB.
        progressLabel = new JLabel("1 KB processed", SwingConstants.CENTER);
        progressLabel.getAccessibleContext().setAccessibleParent(this);

        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(messageLabel, "North");
        this.getContentPane().add(progressLabel, BorderLayout.CENTER);

        //----- Add a cancel button

        if (cancelHandler != null) {
            // The Cancel button exists only when a flag was supplied. Because the close box is
            // disabled below, a dialog without a flag can only be ended by code.
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setMnemonic('C');
            JPanel buttons = new JPanel();
            buttons.add(cancelButton);
            buttons.setBorder(new EmptyBorder(10, 0, 0, 0));

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // hide the progress dialog
                    ProgressDialog.this.hide();
                    ProgressDialog.this.dispose();

                    // The dialog is closed first, which stops the timer and clears running. Both
                    // registered streams are then marked cancelled before the flag fires, so
                    // anything reacting to the flag finds the streams already cancelled.
                    if (signedStream != null)
                        signedStream.setCancelled();

                    if (secondSignedStream != null)
                        secondSignedStream.setCancelled();

                    if (cancelHandler != null)
                        cancelHandler.trigger();

                }
            });

            this.getContentPane().add(buttons, "South");
            cancelButton.setName("btnCancel");
        }

        this.setName("Progress_Dialog");
        // pack() must run before getSize() below, or the centring would use an unsized frame.
        this.pack();

        this.setResizable(false);


        // clicking the window's close button does nothing
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // centre the dialog in the centre of the screen
        Dimension dimension = this.getSize();
        Dimension screenSize = getToolkit().getScreenSize();
        // For example, a 300-pixel-wide dialog on a 1920-pixel screen gets x = (1920 - 300) / 2 =
        // 810.
        setLocation((screenSize.width - dimension.width) / 2, (screenSize.height - dimension.height) / 2);

        //-------- Create a timer to handle refreshing

        running = true;

        // 1 sec refresh
        updateTimer = new Timer(delayMillis, new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                ProgressDialog.this.updateProgressLabel();
            }
        });
        // The timer fires every delayMillis until hide() or dispose() stops it.
        updateTimer.setRepeats(true);

        //-------- Thread to start timer

        Thread t = new Thread() {
            public void run() {
                // sleep for a time ...
                try {
                    // An interrupt only ends the wait early; the running check below still decides
                    // whether to show.
                    Thread.sleep(delayMillis);
                }
                catch (InterruptedException ex) {
                    // ignored
                }

                // if still running
                if (running) {
                    // hide() and dispose() clear running, so a dialog closed during the delay is
                    // never shown and its timer never started.
                    ProgressDialog.this.setVisible(true);
                    updateTimer.start();
                }
            }
        };
        // Daemon, so the waiting thread never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Refreshes the display with the latest text.
     */
    private void updateProgressLabel() {
        // Decimal units. 2,500,000 bytes shows "2 MB", 999,999 shows "999 KB", and anything under
        // 1000, including 0, shows "1 KB".
        long bytesToMeg = bytesProcessed / 1000000;

        // set the text as MB
        String s;
        if (bytesToMeg > 0)
            s = String.valueOf(bytesToMeg) + " MB processed";
        else {
            long kilos = bytesProcessed / 1000;
            if (kilos < 1)
                kilos = 1;
            s = String.valueOf(kilos) + " KB processed";
        }

        progressLabel.setText(s);

    }

    /**
     * Specifies the CancellableStream that is set as cancelled when the user clicks cancel.
     *
     * @param stream the signed stream
     */
    public void setSignedStream(CancellableStream stream) {
        // This also clears any second stream set earlier.
        setSignedStreams(stream, null);
    }

    /**
     * Specifies the CancellableStream that is set as cancelled when the user clicks cancel. This allows two streams to
     * be set at once.
     *
     * @param stream1 the first signed stream
     * @param stream2 the second signed stream
     */
    public void setSignedStreams(CancellableStream stream1, CancellableStream stream2) {
        this.signedStream = stream1;
        this.secondSignedStream = stream2;
    }

    /**
     * Increments the number of bytes that pass through this dialog.
     *
     * @param n the size to increment.
     */
    public void addProcessedBytes(long n) {
        // Called by the progress streams after each read or write; n may be 0.
        this.bytesProcessed += n;
    }

    /**
     * Hides and closes the dialog. This is wrapper around the hide and dispose method.
     */
    public void closeDialog() {
        this.hide();
        this.dispose();
    }

    /**
     * Stops the dialog from being shown.
     */
    public void hide() {
        // Clearing running stops the delayed thread from showing the dialog later. closeDialog and
        // the Cancel button both rely on this.
        running = false;
        updateTimer.stop();
        super.hide();
    }

    /**
     * Stops the dialog from being shown when disposed.
     */
    public void dispose() {
        running = false;
        updateTimer.stop();
        super.dispose();
    }
}
