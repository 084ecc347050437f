/*
 * Describes an occurrence rule type by id, flag and description, and reads the flag string to give
 * a rule kind and a count. getFlagType picks one of the six int constants from the flag, and
 * getFlagCount joins every digit in the flag into a number, so a flag of "+3" gives AT_LEAST with
 * a count of 3.
 */
package com.obvivia.design;

import java.io.Serializable;

public class OccurenceRuleType implements Serializable
{
	public static final int ANY_NUMBER = 1;
	public static final int AT_LEAST = 2;
	public static final int ZERO_OR_AT_LEAST = 3;
	public static final int UP_TO = 4;
	public static final int EXACTLY = 5;
	public static final int EXISTS_UP_TO = 6;

	private String flag;
	private String description;
	private Double id;

	public OccurenceRuleType(Double id, String flag, String description)
	{
		this.setId(id);
		this.setFlag(flag);
		this.setDescription(description);
	}

	/**
	 * The copy constructor copies the three references; the String and Double objects it shares
	 * are immutable.
	 */
	public OccurenceRuleType(OccurenceRuleType otherOccurenceRuleType)
	{
		this.setId(otherOccurenceRuleType.getId());
		this.setFlag(otherOccurenceRuleType.getFlag());
		this.setDescription(otherOccurenceRuleType.getDescription());
	}

	public String getFlag()
	{
		return flag;
	}

	public void setFlag(String flag)
	{
		this.flag = flag;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Double getId()
	{
		return id;
	}

	public void setId(Double id)
	{
		this.id = id;
	}

	public int getFlagType()
	{
		// A null or empty flag stays ANY_NUMBER. The checks run in order: exactly "*" gives
		// ANY_NUMBER, then a first character of +, -, ?, or ! gives AT_LEAST, ZERO_OR_AT_LEAST,
		// UP_TO or EXISTS_UP_TO; anything else, such as "5" or "*3", gives EXACTLY.
		int flagType = ANY_NUMBER;

		if (this.flag != null && this.flag.length() > 0)
		{
			if (this.flag.equalsIgnoreCase("*"))
			{
				flagType = ANY_NUMBER;
			}
			else if (this.flag.substring(0, 1).equalsIgnoreCase("+"))
			{
				flagType = AT_LEAST;
			}
			else if (this.flag.substring(0, 1).equalsIgnoreCase("-"))
			{
				flagType = ZERO_OR_AT_LEAST;
			}
			else if (this.flag.substring(0, 1).equalsIgnoreCase("?"))
			{
				flagType = UP_TO;
			}
			else if (this.flag.substring(0, 1).equalsIgnoreCase("!"))
			{
				flagType = EXISTS_UP_TO;
			}
			else
			{
				flagType = EXACTLY;
			}
		}

		return flagType;
	}

	/**
	 * Returns the number formed by the digits in the flag.
	 *
	 * @return the count, or 0 if the flag has no digits
	 */
	public int getFlagCount()
	{
		int count = 0;

		if (this.flag != null && this.flag.length() > 0)
		{
			StringBuffer countString = new StringBuffer();

			// Digits are gathered wherever they appear and other characters are skipped, so "?1x2"
			// gives 12.
			for (int i = 0; i < this.flag.length(); i++)
			{
				if (Character.isDigit(this.flag.charAt(i)))
				{
					countString.append(this.flag.charAt(i));
				}
			}

			if (countString.length() > 0)
			{
				// parseInt throws NumberFormatException when the gathered digits exceed the int
				// range, for example eleven nines.
				count = Integer.parseInt(countString.toString());
			}
		}

		return count;
	}
}
