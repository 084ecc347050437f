/*
 * Stores either a name/value pair or a raw argument string, and turns the raw string into JDOM
 * attributes. getOldStyleArgsAsAttributes finds each '=' and hands the text after it to
 * parseArgument. parseArgument cuts off this argument's value at the last space before the next
 * name and returns the rest for the next round.
 */
package com.obvivia.design;

import com.obvivia.exceptions.ObviviaException;
import com.obvivia.utilities.utilities;

import java.io.Serializable;
import java.util.Vector;

import org.jdom.Attribute;

/**
 * Encompasses a name/value pair, or a raw parameter string.
 */
public class ObviviaParameter implements Serializable {
	private String name = null;
	private String value = null;
	private String raw = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRaw() {
		return raw;
	}

	public void setRaw(String raw) {
		this.raw = raw;
	}

	/**
	 * Raw wins whenever it is set, even if name and value are set too. print makes the same
	 * choice.
	 */
	public boolean isRaw() {
		if (raw != null)
			return true;
		return false;
	}

	public void print() {
		if (isRaw()) {
			System.out.println("<Parameter raw='" + getRaw() + "'/>");
		}
		else {
			System.out.println("<Parameter name='" + getName() + "' value='"
							+ getValue() + "'/>");
		}
	}

	/**
	 * Given a name and the text after its '=', adds at most one attribute and returns the text
	 * from the next name on, or null when nothing follows. With "1 b=2" it looks at "1 b", finds
	 * the space before "b", adds value "1" and returns "b=2". If no space separates the value from
	 * the next name, as in "1b=2", nothing is added and the null return ends the parse, dropping
	 * the rest.
	 */
	private String parseArgument(Vector attributes, String _attrString, String _remainder) {
		String newRemainder = null;
		String value = null;
		
		int nFoundEqual = _remainder.indexOf("=");
		if(nFoundEqual > -1){

			String temp = _remainder.substring(0,nFoundEqual);
			String lastChar;
			boolean foundANonSpace = false;
			
			int nCounter = temp.length(); 
			
			// Steps back over spaces between the next name and its '=', so "1 b =2" still splits
			// at the space before b.
			while(nCounter > 0 && foundANonSpace == false){
				
				lastChar = temp.substring(nCounter-1,nCounter);
				
				if(lastChar.equalsIgnoreCase(" ")){
					nCounter--;
					continue;
				}
				foundANonSpace = true;
			}
			
			if(foundANonSpace){
				int nFirstSpace = temp.lastIndexOf(" ", nCounter-1);
				
				if(nFirstSpace > -1){
					value = _remainder.substring(0,nFirstSpace);
					newRemainder = _remainder.substring(nFirstSpace+1);
				}
			}
		}		
		else{
			// The last argument takes all the remaining text as its value.
			value = _remainder;
		}
		
		if(value != null){
			Attribute currentArg = new Attribute(_attrString.trim(), utilities.removeQuotes(value));
			attributes.add(currentArg);
		}
		
		return newRemainder;
	}
	
	
	/**
	 * Parses the raw parameter string of name=value pairs.
	 * 
	 * @return Vector of org.jdom.Attribute objects.
	 * @throws ObviviaException
	 */

	public Vector getOldStyleArgsAsAttributes() throws ObviviaException{
		Vector victor = new Vector();
		
		// A null or empty raw string yields an empty Vector rather than null.
		if (raw == null || raw.length() <= 0) {
			return victor;
		}
		
		String attrString = null;
		String valueString = null;
		String remainder;
		
		int nFoundEqual = raw.indexOf("=");
		
		remainder = raw;
		
		while(nFoundEqual > -1){
			attrString = remainder.substring(0,nFoundEqual);
			valueString = "";
			// An '=' at the very end leaves valueString empty, so "a=" passes an empty value to
			// parseArgument.
			if(remainder.length() > nFoundEqual+1){
				valueString = remainder.substring(nFoundEqual+1,remainder.length());
			}
			
			remainder = parseArgument(victor, attrString, valueString);
			// parseArgument returns text only when it found another '=', so this null branch is
			// the only way the loop ends.
			if(remainder == null){
				// nothing left
				nFoundEqual = -1;
			}
			else{
				nFoundEqual = remainder.indexOf("=");
			}

		}
		
		return victor;

	}
	
}
