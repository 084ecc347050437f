/*
 * Describes an attribute known by a link id, with a name, default value, sequence, raw flag and
 * occurrence id, plus the processing options it inherits from ProcessingOptionUser. print writes
 * it to standard output as an Attribute element and, when options exist, nests the output of each
 * option's own print inside it.
 */
package com.obvivia.design;

import com.obvivia.processing.ProcessingOptionUser;
import com.obvivia.processing.ObviviaProcessingOption;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class ObviviaAttribute extends ProcessingOptionUser implements Serializable 
{
	private String defaultValue = null;
	private String name = null;
	/**
	 * The sequence of the attribute, printed in its XML form.
	 */
	private int sequence = 0;
	/**
	 * Starts false and changes only through setIsRawAttribute.
	 */
	private boolean isRawAttribute = false;
	private Double occurenceId;

	public ObviviaAttribute()
	{
	}

	/**
	 * The link id goes through the inherited setId, so getId returns it and print emits it as
	 * link_id.
	 */
	public ObviviaAttribute(Double linkId)
	{
		this.setId(linkId);
	}

	public ObviviaAttribute(Double linkId, String name)
	{
		this.setId(linkId);
		this.setName(name);
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Values are joined by string concatenation, so an unset field prints as the text null; for
	 * example, a missing name gives name='null'.
	 */
	public void print()
	{
		ObviviaProcessingOption processingOption = null;
		Vector options = this.getAllProcessingOptions();

		// A null or empty option list produces one self-closing element; otherwise an opening tag,
		// one nested entry per option in Vector order, and a closing tag.
		if (options != null && options.size() != 0)
		{
			System.out.println("<Attribute link_id='" + this.getId() + "' name='" + this.getName() + "' default='" + this.getDefaultValue() + "' sequence='" + this.getSequence() + "'>");

			Enumeration enumeration = options.elements();
			while (enumeration.hasMoreElements())
			{
				// Each element is cast to ObviviaProcessingOption, so an object of another type in
				// the inherited list throws ClassCastException here.
				processingOption = (ObviviaProcessingOption) enumeration.nextElement();
				processingOption.print();
			}

			System.out.println("</Attribute>");
		}
		else
		{
			System.out.println("<Attribute link_id='" + this.getId() + "' name='" + this.getName() + "' default='" + this.getDefaultValue() + "' sequence='" + this.getSequence() + "'/>");
		}
	}

    /**
     * @return Returns the sequence.
     */
    public int getSequence()
    {
        return sequence;
    }
    /**
     * @param sequence The sequence to set.
     */
    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }
    /**
     * @return Returns the isRawAttribute.
     */
    public boolean getIsRawAttribute()
    {
        return isRawAttribute;
    }
    /**
     * @param isRawAttribute The isRawAttribute to set.
     */
    public void setIsRawAttribute(boolean isRawAttribute)
    {
        this.isRawAttribute = isRawAttribute;
    }

    /**
     * @return Returns the occurenceId.
     */
    public Double getOccurenceId()
    {
        return occurenceId;
    }
    /**
     * @param occurenceId The occurenceId to set.
     */
    public void setOccurenceId(Double occurenceId)
    {
        this.occurenceId = occurenceId;
    }
}
