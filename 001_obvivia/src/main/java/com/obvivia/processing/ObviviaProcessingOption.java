package com.obvivia.processing;

import com.obvivia.design.ObviviaIdentifier;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A named option tied to one event by its usage string, carrying an optional parameter list.
 */
public class ObviviaProcessingOption extends ObviviaIdentifier implements Serializable
{
	private String name = new String();
    private String usage = new String();
    private ObviviaParameters parameters = null;


    /** Constructor for the ObviviaProcessingOption object */
    public ObviviaProcessingOption()
    {
    }


    /**
     * Constructor for the ObviviaProcessingOption object
     *
     * @param _id  The option id
     */
    public ObviviaProcessingOption( Double _id )
    {
        setId( _id );
    }


    /**
     * Copies id, name and usage, then builds a fresh ObviviaParameter for each non-null parameter
     * of the source, so the copy does not share parameter objects with the original.
     */
    public ObviviaProcessingOption(ObviviaProcessingOption _old)
    {
    	this.setId(_old.getId());
    	this.setName(_old.getName());
    	this.setUsage(_old.getUsage());

        ObviviaParameters oldParams = _old.getParameters();
    	if (oldParams != null)
    	{
    	    Vector victor = oldParams.getParameters();
    	    if (victor != null)
    	    {
    	        Enumeration en = victor.elements();
    	        if (en != null)
    	        {
    	            while ( en.hasMoreElements() )
    	            {
    	                ObviviaParameter oldParam = (ObviviaParameter)en.nextElement();
    	                if (oldParam != null)
    	                {
    	                    ObviviaParameter newParam = new ObviviaParameter();
    	                    // Raw, name and value are copied only when non-null, leaving the new
    	                    // parameter's own defaults otherwise.
    	                    if (oldParam.getRaw() != null)
    	                        newParam.setRaw(oldParam.getRaw());
    	                    if (oldParam.getName() != null)
    	                        newParam.setName(oldParam.getName());
    	                    if (oldParam.getValue() != null)
    	                        newParam.setValue(oldParam.getValue());

    	                    // parameters starts null, so it is created before the first copied parameter is added.
    	                    if (this.getParameters() == null)
    	                        this.setParameters(new ObviviaParameters());
    	                    this.getParameters().addParameter(newParam);
    	                }
    	            }
    	        }
    	    }
    	}
    }


    /**
     * Constructor for the ObviviaProcessingOption object
     *
     * @param _id     The option id
     * @param _name   The option name
     * @param _usage  The event the option is used for
     */
    public ObviviaProcessingOption( Double _id, String _name, String _usage )
    {
        // Unlike the copy constructor, this keeps whatever references are passed, including null
        // name or usage.
        setId( _id );
        name = _name;
        usage = _usage;
    }


    public String getName()
    {
        return name;
    }


    public void setName( String name )
    {
        this.name = name;
    }

     public void print( )
    {
        // Prints one XML-like line to standard output; values are not escaped, so quotes in them
        // break the markup.
        System.out.println("<ProcessingOption id='" + getId() + "' usage='" + getUsage() + "' name='" + getName() + "'/>");
    }



    public String getUsage()
    {
        return usage;
    }


    public void setUsage( String usage )
    {
        this.usage = usage;
    }


    public ObviviaParameters getParameters()
    {
        return parameters;
    }


    public void setParameters( ObviviaParameters parameters )
    {
        this.parameters = parameters;
    }
}
