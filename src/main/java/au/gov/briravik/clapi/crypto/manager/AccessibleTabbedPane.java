/*
 * Extends a Swing tabbed pane so that assistive technology hears each tab's name followed by the
 * name of the component on that tab. The constructor swaps in a custom accessible context, and
 * updateAccessibleNames uses that context once all tabs have been added.
 */
package au.gov.briravik.clapi.crypto.manager;

import javax.swing.JTabbedPane;

public class AccessibleTabbedPane extends JTabbedPane {

    /**
     * Creates a new instance of AccessibleTabbedPane
     */
    public AccessibleTabbedPane() {
        // Replacing the default context is what makes the cast in updateAccessibleNames succeed.
        accessibleContext = new AccessibleNames();
    }

    /**
     * Call this after all tabs exist. Each call appends again, so a second call repeats the
     * suffix, and a component with no name adds the text null.
     */
    public void updateAccessibleNames() {
        for (int i = 0; i < getTabCount(); i++) {
            ((AccessibleNames) accessibleContext).appendAccessibleSuffix(i, getComponent(i).getName());
        }
    }

    private class AccessibleNames extends AccessibleJTabbedPane {
        public void appendAccessibleSuffix(int iChild, String suffix) {
            String str = this.getAccessibleChild(iChild).getAccessibleContext().getAccessibleName();
            // The new name is the old one, a space, then the suffix; for example, Logging with a
            // suffix of logPanel becomes Logging logPanel.
            this.getAccessibleChild(iChild).getAccessibleContext().setAccessibleName(str + " " + suffix);
        }

        public void printAccessibleName(int iChild) {
            String str1;
            str1 = (this.getAccessibleChild(iChild)).getAccessibleContext().getAccessibleName();
            System.out.println(str1);
        }
    }
}
