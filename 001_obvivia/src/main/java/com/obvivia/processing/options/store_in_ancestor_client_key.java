package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Parent;

/**
 * This class is responsible for implementing the store_in_ancestor_client_key ProcOptInterface.
 * This option allows a value to be stored in a named ancestor of the current item.
 */

public class store_in_ancestor_client_key extends BaseOption implements ProcOptInterface
{
	/**
	 * Standard ProcOptInterface method fireProcessingOption<br>
	 * Bubbles up through the parent hierarchy to find the proper ancestor and then stores value in
	 * the client_key member.
	 * @param _data ProcessingOptionData Container for all of the necessary data for proper extraction
	 * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException ObviviaOptionNotFoundException Thrown if a problem was encountered stopping any further processing in this chain.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		//Check usage
		CheckOptionEventSupport("store_in_ancestor_client_key", "load_attribute", _data);
		// Parameter checks run before any tree change, so an unsupported event or a bad parameter
		// set throws and leaves the document as it was.
		CheckOptionParameters("store_in_ancestor_client_key", _data, 3);

		String attrValue = _data.getAttribute().getValue();
		// A null or empty attribute value skips the option entirely, so no ancestor key is cleared
		// or overwritten.
		if (attrValue != null && attrValue.length() > 0)
		{
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if (params != null)
			{
				Vector paramsVector = params.getParameters();
				if(paramsVector != null)
				{
					for(int j = 0; j < paramsVector.size(); j++)
					{
						ObviviaParameter param = (ObviviaParameter) paramsVector.elementAt(j);
						if (param != null)
						{
							String ancestorNames = param.getRaw();
							// The raw parameter is a whitespace-separated list of element names,
							// and each name is looked up on its own.
							if (ancestorNames.length() > 0)
							{
								StringTokenizer st = new StringTokenizer(ancestorNames);

                                //loop through the list
								while (st.hasMoreTokens())
								{
									//find the ancestor that matches one of the names in the parameter list
									Element ancestorElement = findNamedAncestor(st.nextToken(), _data.getElement());
									// Every listed name that has a matching ancestor gets the key,
									// so several ancestors can be tagged from one value. Names
									// with no match are skipped silently.
									if (ancestorElement != null)
									{
										ancestorElement.setAttribute("obvivia.clientKey", attrValue);
										// The action is only raised to "c" from the unchanged
										// state, so an action that is already set is not
										// overwritten.
										if(DataUtilities.isUnchangedAction(ancestorElement))
											ancestorElement.setAttribute("obvivia.action", "c");
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Searches up the tree for the nearest ancestor element with the given name.
	 * @param _wrapperToFind String wrapper name we're looking for
	 * @param _elementDescendant Element Child to search up the tree from
	 * @return Element found, null if none in tree
	 */
	private Element findNamedAncestor(String _wrapperToFind,
								 Element _elementDescendant)
	{
		Element parentEle;
		Parent parent = _elementDescendant.getParent();
		// Walks up to the root and returns the nearest match. Non-element parents such as the
		// Document are passed over.
		while (parent != null) //we stop if we find the wrapper
		{
			if (parent instanceof Element)
			{
				parentEle = (Element) parent;
				if (parentEle.getName().equals(_wrapperToFind))
					return parentEle;
			}
			parent = parent.getParent();
		}
		return null;
	}
}
