/*
 * Collects a fixed number of seed bytes from the user's mouse movements and key presses in a
 * non-modal window that is shown as soon as it is constructed. The mouse and key listeners each
 * turn a qualifying event into one byte and pass it to addSeedByte. That method stores the byte,
 * advances the progress bar and disposes the window once the array is full. Callers then use
 * hasModalDialogOpen to get the bytes, which fails unless every byte was collected.
 */
package au.gov.briravik.clapi.crypto.prng;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CsiSecurityError;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Window which collects seed data from the user's mouse movements
 * and key presses.
 */
final class SeedCollectionWindow extends ModalWindow {
   // Private instance fields.

   /**
    * Progress bar for collecting seed data.
    */
   private JProgressBar progressBar = null;

   /**
    * Collected bytes, the target count and how many have been written so far; bytesCollected is
    * also the next free index in seedBytes.
    */
   private byte[] seedBytes = null;
   private int seedLength = 0;
   private int bytesCollected = 0;

   /**
    * Last sampled mouse position, plus the time and the last two characters of accepted key
    * presses, used to reject small moves and repeated keys.
    */
   private int lastMouseX = 0;
   private int lastMouseY = 0;
   private long lastKeyTime = 0;
   private char lastKeyChar = 0;
   private char previousKeyChar = 0;

   // Constructors

   SeedCollectionWindow(int seedLength) {
      super("Random seed collection");
      this.seedLength = seedLength;
      this.seedBytes = new byte[this.seedLength];
      this.bytesCollected = 0;
      this.lastMouseX = 0;
      this.lastMouseY = 0;
      this.lastKeyTime = 0;
      this.lastKeyChar = 0;
      this.previousKeyChar = 0;
      // Builds and shows the window, so listeners may start filling seedBytes as soon as events
      // arrive.
      this.buildWindow();
   }

   private void buildWindow() {
      // Initialise the GUI.
      this.progressBar = new JProgressBar();
      JTextArea messageArea = new JTextArea("The CSI random number generator requires additional"
                                            + " seed data.\n\n"
                                            + "Please move the mouse inside this window"
                                            + " or hit non-sequential\n"
                                            + "keys until sufficent random data has been collected.\n"
                                            + "\n ");
      // Gives the read-only text area the window's background so it reads as a plain message
      // rather than an input field.
      messageArea.setBackground(this.getContentPane().getBackground());
      messageArea.setEditable(false);
      JPanel messagePanel = new JPanel();
      messagePanel.setLayout(new BorderLayout());
      messagePanel.add(messageArea, BorderLayout.NORTH);
      messagePanel.add(this.progressBar, BorderLayout.SOUTH);
      messagePanel.setBorder(new EmptyBorder(20, 30, 50, 30));
      this.getContentPane().setLayout(new BorderLayout());
      this.getContentPane().add(messagePanel, BorderLayout.CENTER);
      // Progress runs from zero to seedLength, tracking bytesCollected one step per accepted
      // event.
      this.progressBar.setMaximum(seedLength);
      this.progressBar.setMinimum(0);
      this.progressBar.setValue(0);

      this.addMouseMotionListener(new MouseMotionListener() {
         public void mouseMoved(MouseEvent evt) {
            int nx = evt.getX();
            int ny = evt.getY();

            // Only use moves of more than 20 pixels from the last sample.
            if (((nx - lastMouseX) * (nx - lastMouseX))
                + ((ny - lastMouseY) * (ny - lastMouseY)) > 400) {
               // The high four bits come from x mod 16 and the low four from y mod 16; for example
               // x=37, y=50 gives 5*16+2=82.
               byte value = (byte) (nx % 16 * 16 + ny % 16);
               addSeedByte(value);
               lastMouseX = nx;
               lastMouseY = ny;
            }
         }

         // Drags are sampled exactly like plain moves.
         public void mouseDragged(MouseEvent evt) {
            mouseMoved(evt);
         }
      });

      KeyListener keyListener = new KeyListener() {
         public void keyPressed(KeyEvent evt) {
            char c = evt.getKeyChar();
            long newKeyTime = System.currentTimeMillis();
            // Skips a key equal to either of the last two accepted characters, so a held key or
            // two keys alternated add nothing.
            if (c != lastKeyChar && c != previousKeyChar) {
               // The high four bits come from the character code mod 16 and the low four from the
               // milliseconds since the last accepted key mod 16; for example 'a' (97) after 1234
               // ms gives 1*16+2=18. The first key measures from zero.
               byte value = (byte) (c % 16 * 16 + (newKeyTime - lastKeyTime) % 16);
               addSeedByte(value);
               lastKeyTime = newKeyTime;
               previousKeyChar = lastKeyChar;
               lastKeyChar = c;
            }
         }

         public void keyReleased(KeyEvent evt) {}

         public void keyTyped(KeyEvent evt) {}
      };

      // Registered on the window, the panel and the text area so presses are caught whichever of
      // them holds keyboard focus.
      this.addKeyListener(keyListener);

      messagePanel.addKeyListener(keyListener);
      messageArea.addKeyListener(keyListener);

      this.addWindowListener(new WindowAdapter () {
         public void windowClosing(WindowEvent event) {
            // Closing early drops the buffer; bytesCollected stays short of seedLength, so
            // hasModalDialogOpen then throws.
            seedBytes = null;
            finishCollection();
         }
      });

      this.pack();
      this.setModal(false);
      this.center();
      this.setVisible(true);
   }

   // Private methods

   private void addSeedByte(byte val) {
      // Writes at the next free index; reaching seedLength disposes the window.
      this.seedBytes[this.bytesCollected] = val;
      this.bytesCollected += 1;
      this.progressBar.setValue(this.bytesCollected);
      if (this.bytesCollected == this.seedLength) {
         this.finishCollection();
      }
   }

   /**
    * Returns the bytes only when the full seedLength was collected; otherwise it logs an error and
    * throws CsiSecurityError.
    */
   byte[] hasModalDialogOpen() {
      if (this.bytesCollected == this.seedLength) {
         return this.seedBytes;
      }
      String fault = "Sufficient entropy has not been collected to seed the random number generator.";
      Logs.log(CsiLogCategory.ERROR, fault);
      throw new CsiSecurityError(fault);
   }


   private void finishCollection() {
      this.dispose();
   }
}
