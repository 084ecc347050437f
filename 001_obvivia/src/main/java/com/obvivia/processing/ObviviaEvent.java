package com.obvivia.processing;

import java.io.Serializable;
import java.util.Vector;

/**
 * An event holds the processing options whose usage names it; the list stays null until the first
 * matching option is added.
 */
public class ObviviaEvent implements Serializable
{
	private String name;
    private Vector processingOptions = null;

    public ObviviaEvent() {}

    /**
     * Constructor for the ObviviaEvent object
     *
     * @param _name  The event name
     */
    public ObviviaEvent( String _name )
    {
        setName( _name );
    }


    /**
     * Gets the name attribute of the Event object
     *
     * @return   The name value
     */
    public String getName()
    {
        return name;
    }


    /**
     * Sets the name attribute of the ObviviaEvent object
     *
     * @param _name  The new name value
     */
    public void setName( String _name )
    {
        name = _name;
    }

    /**
     * Adds a processing option to this event if its usage matches the event name
     *
     * @param _option  The processing option to be added
     */
    public void addProcessingOption( ObviviaProcessingOption _option )
    {
        // Options whose usage differs from this event's name, ignoring case, are silently dropped;
        // a null name never matches, and a null option or usage throws.
        if ( _option.getUsage().equalsIgnoreCase( name ) )
        {
            if ( processingOptions == null )
                processingOptions = new Vector();

            processingOptions.add( _option );
        }
    }

    /**
     * Gets ProcessingOptionList for this event
     */
    public Vector getProcessingOptions()
    {
        // Returns null, not an empty Vector, when no option has matched yet.
        return processingOptions;
    }
}
