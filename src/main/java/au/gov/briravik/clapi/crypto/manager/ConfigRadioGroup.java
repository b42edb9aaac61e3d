package au.gov.briravik.clapi.crypto.manager;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;

/**
 * Simple container for a group of radio buttons, containing a configuration
 * title and description along with a radio group for Enabled and Disabled
 * options. Reduces repetitive instantiating and initialising of the same
 * objects.
 */
public class ConfigRadioGroup
{
    /** Focus constant: no radio button in this panel has the focus. */
    public static final int FOCUS_NONE = 0;

    /** Focus constant: CAPI radio button in this panel has the focus. */
    public static final int FOCUS_CAPI = 1;

    /** Focus constant: PKCS#11 radio button in this panel has the focus. */
    public static final int FOCUS_PKCS11 = 2;

    /** Button group index for first button (Enabled). */
    public static final int FIRST_BUTTON = 0;

    /** Button group length. */
    public static final int LAST_BUTTON = 2;

    /** Configuration panel title. */
    public String title;

    /** Configuration panel description. */
    public String description;

    /** Radio button of the radio group. */
    private JRadioButton[] radioButtons;

    /**
     * Construct this radio config group
     * @param title the group label.
     * @param description the group description.
     */
    public ConfigRadioGroup(String title, String description)
    {
        this.title = title;
        this.description = description;

        // Instantiate buttons.
        this.radioButtons = new JRadioButton[2];
        // Index 0 must stay Enabled and index 1 Disabled; every accessor here relies on that
        // order.
        this.radioButtons[0] = new JRadioButton("Enabled");
        this.radioButtons[1] = new JRadioButton("Disabled");

        // Add buttons to a button group to prevent multiple selections.
        ButtonGroup buttonGroup = new ButtonGroup();
        // The ButtonGroup is a local variable, but once the buttons are added they keep it
        // reachable, so only one of them is selected at a time.
        for (int i = 0; i < this.radioButtons.length; i++)
        {
            buttonGroup.add(this.radioButtons[i]);
        }
    }

    /**
     * Gets the 'enable' radio button from this radio group.
     * @return the enabled radio button.
     */
    public JRadioButton getEnabledButton()
    {
        return this.radioButtons[0];
    }

    /**
     * Sets the 'enable' radio button for this radio group.
     *
     * @param buttton the enabled button
     */
    public void setEnabledButton(JRadioButton buttton)
    {
        // The replacement button is not added to the button group and gets none of the listeners
        // registered earlier. The same holds for setDisabledButton.
        this.radioButtons[0] = buttton;
    }

    /**
     * Gets the 'disable' radio button from this radio group.
     * @return the disabled radio button.
     */
    public JRadioButton getDisabledButton()
    {
        return this.radioButtons[1];
    }

    /**
     * Sets the 'disable' radio button for this radio group.
     *
     * @param buttton the disabled button
     */
    public void setDisabledButton(JRadioButton buttton)
    {
        this.radioButtons[1] = buttton;
    }

    /**
     * Checks if this radio group contains the target object,
     * whether it be 'enabled' or 'disabled'.
     * @param o the object to reference against.
     * @return true if te supplied object is part of this radio group.
     */
    public boolean containsButton(Object o)
    {
        for (int i = 0; i < this.radioButtons.length; i++)
        {
            // JRadioButton does not override equals, so this is an identity check, and a null
            // argument gives false.
            if (this.radioButtons[i].equals(o))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the accessible name of the panel.
     * @param includeTitle if true include the title of the panel
     */
    public void updateAccessibleNames(boolean includeTitle)
    {
        String title = "";
        if (includeTitle)
        {
            // With title "T" and description "D", the Enabled button's name becomes "T D Enabled".
            // Without the title it is just "Enabled".
            title = this.title + " " + this.description + " ";
        }

        // Prefix each button's text with the title when requested.
        for (int i = 0; i < this.radioButtons.length; i++)
        {
            this.radioButtons[i].getAccessibleContext().setAccessibleName(
                    title + radioButtons[i].getText());
        }
    }

    /**
     * Set the selected state of this radio group.
     * @param isEnabledSelected true to select the "Enabled" radio
     * button, false to select the "Disabled" radio button.
     */
    public void setSelectedState(boolean isEnabledSelected)
    {
        // Update buttons.
        this.radioButtons[0].setSelected(isEnabledSelected);
        this.radioButtons[1].setSelected(!isEnabledSelected);
    }

    /**
     * Specifies whether this radio group is enabled or not.
     * @param isEnabled true to enable this group, false to disable it.
     */
    public void setEnabledState(boolean isEnabled)
    {
        this.radioButtons[0].setEnabled(isEnabled);
        this.radioButtons[1].setEnabled(isEnabled);
    }

    /**
     * Adds an ActionListener to the radio group.
     * @param l the ActionListener to add.
     */
    public void addActionListener2(ActionListener l)
    {
        for (int i = 0; i < this.radioButtons.length; i++)
        {
            this.radioButtons[i].addActionListener(l);
        }
    }

    /**
     * Adds a ChangeListener to the radio group.
     * @param l the ChangeListener to add.
     */
    public void addChangeListener2(ChangeListener l)
    {
        for (int i = 0; i < this.radioButtons.length; i++)
        {
            this.radioButtons[i].addChangeListener(l);
        }
    }

    /**
     * Adds a FocusListener to the radio group.
     * @param l the FocusListener to add.
     */
    public void addFocusListener2(FocusListener l)
    {
        for (int i = 0; i < this.radioButtons.length; i++)
        {
            this.radioButtons[i].addFocusListener(l);
        }
    }

    /**
     * Is the "Enabled" radio button selected?
     * @return true if the "Enabled" radio button is selected.
     */
    public boolean isEnabledSelected()
    {
        // Disabled is inferred as not Enabled, so this is also false when neither button is
        // selected.
        return this.radioButtons[0].isSelected();
    }
}
