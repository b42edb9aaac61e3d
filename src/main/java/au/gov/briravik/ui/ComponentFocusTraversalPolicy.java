/*
 * Moves keyboard focus around a fixed array of components in array order, wrapping from end to
 * start and the reverse. The first and last components act as wrap points and may differ from the
 * array's ends. When a candidate is hidden or disabled, the lookup recurses from that candidate
 * until it finds one that is visible and enabled. The container argument is ignored by every
 * method.
 */
package au.gov.briravik.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

public class ComponentFocusTraversalPolicy extends FocusTraversalPolicy
{
    /**
     * These fields are public and non-final, so callers can swap the wrap points or the array
     * after construction. Traversal reads them on each call.
     */
    public Component defaultComponent, firstComponent, lastComponent;
    public Component [] components;

    public ComponentFocusTraversalPolicy( Component first,
                                          Component last,
                                          Component defaultC,
                                          Component [] componentArray )
    {
        // At least one component is required. A null array fails here with NullPointerException
        // instead.
        if ( componentArray.length < 1 )
            throw new IllegalArgumentException( "componentArray must have size of at least 1" );

        this.firstComponent = first;
        this.lastComponent = last;
        this.defaultComponent = defaultC;
        this.components = componentArray;
    }

    /**
     * Uses the array ends as first and last and the first element as the default. The elements are
     * read before the length check runs, so an empty array throws ArrayIndexOutOfBoundsException
     * rather than IllegalArgumentException.
     */
    public ComponentFocusTraversalPolicy( Component [] componentArray )
    {
        this( componentArray[ 0 ],
                componentArray[ componentArray.length - 1 ],
                componentArray[ 0 ],
                componentArray );
    }

    /**
     * Linear search by equals with no early exit, so with duplicates the last matching position
     * wins. Returns -1 when the component is absent.
     */
    private int indexOf( Component c )
    {
        int idx = -1;
        for ( int i = 0; i < components.length; i++ )
        {
            if ( c.equals( components[ i ] ) )
            {
                idx = i;
            }
        }
        return idx;
    }

    public Component getComponentAfter( Container aContainer, Component aComponent )
    {
        Component [] cmpnts = components;
        int idx = indexOf( aComponent );
        // A component outside the array keeps focus on itself.
        if ( idx < 0 )
            return aComponent;

        // The lastComponent test comes before the end-of-array test, so a last component placed
        // mid-array wraps early. For example, with array a, b, c and last set to b, the component
        // after b is a, and c is never reached by moving forward.
        if ( lastComponent.equals( aComponent ) )
        {
            if ( firstComponent.isVisible() && firstComponent.isEnabled() )
                return firstComponent;
            // Recursion ends only at a visible, enabled component, so at least one such component
            // must stay in the cycle.
            return getComponentAfter( aContainer, firstComponent );
        }
        else if ( idx == cmpnts.length - 1 )
        {
            if ( cmpnts[ 0 ].isVisible() && cmpnts[ 0 ].isEnabled() )
                return cmpnts[ 0 ];
            return getComponentAfter( aContainer, cmpnts[ 0 ] );
        }
        else
        {
            if ( ( cmpnts[ idx + 1 ] ).isEnabled() && cmpnts[ idx + 1 ].isVisible() )
                return cmpnts[ idx + 1 ];
            return getComponentAfter( aContainer, cmpnts[ idx + 1 ] );
        }
    }

    public Component getComponentBefore( Container aContainer, Component aComponent )
    {
        Component [] cmpnts = components;
        int idx = indexOf( aComponent );
        if ( idx < 0 )
            return aComponent;

        // Mirrors getComponentAfter, with the first and last components swapping roles.
        if ( firstComponent.equals( aComponent ) )
        {
            if ( lastComponent.isEnabled() && lastComponent.isVisible() )
                return lastComponent;
            return getComponentBefore( aContainer, lastComponent );
        }
        else if ( idx == 0 )
        {
            if ( cmpnts[ cmpnts.length - 1 ].isEnabled() && cmpnts[ cmpnts.length - 1 ].isVisible() )
                return cmpnts[ cmpnts.length - 1 ];
            return getComponentBefore( aContainer, cmpnts[ cmpnts.length - 1 ] );
        }
        else
        {
            if ( ( cmpnts[ idx - 1 ] ).isEnabled() && cmpnts[ idx - 1 ].isVisible() )
                return cmpnts[ idx - 1 ];
            return getComponentBefore( aContainer, cmpnts[ idx - 1 ] );
        }
    }

    public Component getDefaultComponent( Container aContainer )
    {
        return defaultComponent;
    }

    public Component getFirstComponent( Container aContainer )
    {
        return firstComponent;
    }

    public Component getLastComponent( Container aContainer )
    {
        return lastComponent;
    }
}
