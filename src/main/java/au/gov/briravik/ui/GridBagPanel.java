package au.gov.briravik.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is an enhanced grid bag layout panel.  It adds helper methods to lay out
 * the UI in an (optional) rectangle grid.  The total number of columns is defined
 * by the length of the int[] array passed to the constructor; the array indicates
 * the column span each component will take up.
 *
 * Example:
 *      int [] gridSheme = new int [] {2,1,1}
 *      int width = 0 ;
 *      for (int i=0;i<gridSheme.length; i++)
 *      {
 *          width += gridSheme[i] ;
 *      }
 *
 *      result in a grid layout panel with a total of 4 columns; the first 2 columns
 * are merged (1 component to take up column a & b), the third and the 4th column are separate
 * component;
 * +----------------------------+
 * |          |          |      |
 * +----------------------------+
 * |          |          |      |
 * +----------------------------+
 */
public class GridBagPanel extends JPanel
{
    /**
     * One constraints object is reused for every add. GridBagLayout copies the constraints on add,
     * so later changes do not affect components already added.
     */
    private final GridBagConstraints constraints = new GridBagConstraints();
    private int row = 0;
    private int[] columnSpans = null;
    private int totalSpan = 0;

    /**
     * Creates a new, empty panel with the layout of the <code>GridBagLayout</code>.
     */
    public GridBagPanel( )
    {
        super ();

        // Default grid mode.
        columnSpans = new int []{1};

        initLayout();
    }

    /**
     * Creates a new, empty panel with the <code>GridBagLayout</code> manager.
     * @param sheme The gridbag layout sheme.
     */
    public GridBagPanel( int[] sheme )
    {
        super ();

        if ( sheme == null )
            throw new IllegalArgumentException ("GridBagPanel.GridPanl(int[]): int[] is null.");

        if ( sheme.length == 0 )
            throw new IllegalArgumentException ("GridBagPanel.GridPanl(int[]): int[] is zero-length.");

         // The array is stored as given. totalSpan is summed once in initLayout and does not
         // follow later changes to the array.
         columnSpans = sheme ;

         initLayout();

    }

    private void initLayout( )
    {
        // Calculate the total column span
        for ( int i = 0; i < columnSpans.length; i++ )
        {
            // totalSpan only ever grows, so initLayout must run once per instance. For {1,2} the
            // total is 3.
            totalSpan += columnSpans[ i ];
        }

        setLayout( new GridBagLayout() );
        // HORIZONTAL fill with weightx 1 stretches cells across the width. With weighty 0, extra
        // height is not shared out to the rows.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0 ;
        constraints.weighty = 0.0 ;
        constraints.insets = new Insets( 1, 5, 1, 5 );


    }
    /**
     * Add a single component to a row in the panel.
     */
    public void addSingleRow( Component c )
    {
        addRow( new Component [] { c } );
    }

    /**
     * Add a pair of components to the panel, one in each column.
     */
    public void addPairRow( Component on, Component one )
    {
        addRow( new Component[] {on, one} );
    }

    /**
     * Add an array of component to be layed out according to the width grid defined.
     *
     * @throws: IllegalArgumentException if the argument is null or if it does not contain <B>exactly</B> the same
     *          number of Component as the grid definition denotes.
     */
    public void addRow( Component[] row_of_components )
    {
        if ( row_of_components == null )
            throw new IllegalArgumentException( "GridBagPanel.addRow(Component[]): Component[] is null." );

        // The count must match exactly. Use null for an empty cell rather than a shorter array.
        if ( row_of_components.length != this.columnSpans.length )
            throw new IllegalArgumentException( "GridBagPanel.addRow(Component[]): Component[] does not contain " +
                "a Component for every column." );

        // Add components.
        constraints.gridy = row;
        int x = 0;
        for ( int i = 0; i < row_of_components.length; i++ )
        {
             Component component =row_of_components[ i ] ;
             // A blank label keeps the following columns in their positions.
             if ( component == null )
                 component = new JLabel("" ); //This will take care of the accessibility info tree, basically a place holder

            // For {1,2}, the first component gets gridx 0 and width 1, and the second gets gridx 1
            // and width 2.
            constraints.gridx = x;
            constraints.gridwidth = columnSpans[ i ] ;
            x += columnSpans[ i ];
            add( component , constraints ) ;
        }
        // Each call uses exactly one grid row, whatever the spans.
        row++;
    }

    /**
     * Add a component to span across all columns. The component will take up the total
     * column grid.
     */
    public void addSpanRow( Component spanner )
    {
        if ( spanner == null )
            throw new IllegalArgumentException( "GridBagPanel.addSpan(Component): Component is null." );

        constraints.gridy = row;
        constraints.gridx = 0;
        // For {1,2} the width is 3, covering every column.
        constraints.gridwidth = this.totalSpan ;

        add( spanner, constraints );

        row++;
    }

    /**
     * Convenience method to add a blank row.
     */
    public void addSpacer( int height )
    {
        // This goes through addRow, so it only works on a one-column grid. With {1,2} it throws.
        addSingleRow( Box.createVerticalStrut( height ) );
    }
}
