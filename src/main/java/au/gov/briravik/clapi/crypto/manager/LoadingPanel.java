/*
 * Shows a centred "Loading certificates..." label above an indeterminate progress bar, with a wait
 * cursor over the panel. The manager panel places it in its scroll pane until the certificate
 * table is ready.
 */
package au.gov.briravik.clapi.crypto.manager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Displays a loading panel while the certificates are loading.
 *
 */
class LoadingPanel extends JPanel
{
    
    /**
     * Default constructor.
     */
    public LoadingPanel()
    {
         JLabel loadLabel = new JLabel("Loading certificates...");
         loadLabel.setHorizontalAlignment(SwingConstants.CENTER);
         
         JProgressBar progressBar = new JProgressBar();
         // The bar is indeterminate, so it animates without any progress value being set.
         progressBar.setIndeterminate(true);
         progressBar.setBorderPainted(true);
         // BoxLayout respects maximum size, which caps the bar at 300 by 50 instead of stretching
         // it.
         progressBar.setMaximumSize( new Dimension(300,50));
         
         JPanel loadPanel = new JPanel();
         loadPanel.setLayout(new BoxLayout(loadPanel, BoxLayout.Y_AXIS));
         // A 60 pixel strut pushes the label and bar down from the top of the view.
         loadPanel.add(Box.createVerticalStrut(60));
         loadPanel.add(loadLabel);
         loadPanel.add(progressBar);
         
         this.setLayout(new FlowLayout());
         this.add(loadPanel);
         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
}
