/*
 * Collects processing options into a Hashtable keyed by each option's usage, with one ObviviaEvent
 * per usage receiving the options. addProcessingOption creates the table and the event on demand.
 * The getters read back one usage's vector, all options across usages, or one option by name
 * within a usage. Before any option is added, each getter returns null.
 */
package com.obvivia.processing;

import com.obvivia.design.ObviviaIdentifier;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Groups processing options by their usage string, with one ObviviaEvent per usage holding that
 * usage's options in the order they were added.
 */
public class ProcessingOptionUser extends ObviviaIdentifier implements Serializable
{
	/**
	 * Stays null until the first option is added, which is why every getter checks it first.
	 */
	private Hashtable optionsByUsage = null;

	public ProcessingOptionUser()
	{
	}
	
	/**
	 * Null vectors and null entries are skipped; each non-null element must be a
	 * ObviviaProcessingOption or the cast throws.
	 */
	public void addProcessingOptions(Vector _options)
	{
		if (_options != null)
		{
			Enumeration en = _options.elements();
			if (en != null)
			{
				while (en.hasMoreElements())
				{
					ObviviaProcessingOption option = (ObviviaProcessingOption) en.nextElement();
					if (option != null)
					{
						addProcessingOption(option);
					}
				}
			}
		}
	}
	
	public void addProcessingOption(ObviviaProcessingOption _option)
	{
		if (optionsByUsage == null) optionsByUsage = new Hashtable();
		ObviviaEvent event = null;
		// A null option, or an option with a null usage, throws NullPointerException here, since
		// Hashtable rejects null keys.
		Object obj = optionsByUsage.get(_option.getUsage());
		if (obj instanceof ObviviaEvent)
		{
			event = (ObviviaEvent) obj;
		}
		else 
		{
			event = new ObviviaEvent(_option.getUsage());
			optionsByUsage.put(_option.getUsage(), event); 
		}
		
		event.addProcessingOption(_option);  
	}
	
	public Vector getProcessingOptions(String _usage)
	{
		if (optionsByUsage != null)
		{
			Object obj = optionsByUsage.get(_usage);
			if (obj instanceof ObviviaEvent)
			{
				ObviviaEvent event = (ObviviaEvent) obj;
				return event.getProcessingOptions();
			}
		}
		
		return null;
	}
	
	public Vector getAllProcessingOptions()
	{
		if (optionsByUsage != null)
		{
			// Hashtable enumeration has no fixed order, so the usage groups are concatenated in an
			// arbitrary order.
			Enumeration en = optionsByUsage.elements();
			if (en != null)
			{
				Vector victor = new Vector();
				while(en.hasMoreElements())
				{
					Object obj = en.nextElement();
					if (obj instanceof ObviviaEvent)
					{
						ObviviaEvent event = (ObviviaEvent) obj;
						victor.addAll(event.getProcessingOptions());
					}
				}
				
				return victor;
			}
		}
		
		return null;
	}
    
    public ObviviaProcessingOption getProcessingOption (String _optionName, String _eventName)
    {
        ObviviaProcessingOption option = null;
        
        // Null or empty names return null without a lookup. The event name is used as the usage
        // key, and the first option whose name matches ignoring case wins, so "save" finds "Save".
        if ((_optionName != null && _optionName.length() > 0) && (_eventName != null && _eventName.length() > 0))
        {
            Vector victor = getProcessingOptions(_eventName);
            
            if (victor != null)
            {
                for (int nI = 0; nI < victor.size(); nI++)
                {
                    ObviviaProcessingOption testOption = (ObviviaProcessingOption) victor.get(nI);
                    if (testOption != null && _optionName.equalsIgnoreCase(testOption.getName()))
                    {
                        option = testOption;
                        break;
                    }
                }
            }           
        }
		
		return option;
    }
}
