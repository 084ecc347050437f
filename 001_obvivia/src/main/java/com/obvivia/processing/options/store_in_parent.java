package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.Text;

/**
 * This class is responsible for implementing the store_in_parent ProcOptInterface.
 * This option allows an attribute value or an element text value to be stored in the parent of the current element.  This
 * is useful if you have the information needed in order to store an identifying attribute on a parent element so it can
 * be easily found and retrieved later.
 */
public class store_in_parent extends BaseOption implements ProcOptInterface
{
	/**
	 * Standard ProcOptInterface method fireProcessingOption<br>
	 * For attributes, sets the attribute with the same name and value on the parent element.
	 * For components, replaces the text of the parent element with the text of the element.
	 * @param _data ProcessingOptionData Container for all of the necessary data for proper extraction
	 * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException ObviviaOptionNotFoundException Thrown if a problem was encountered stopping any further processing in this chain.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		//Check usage
		Vector supportedEvents = new Vector(2);
		supportedEvents.add("load_component");
		supportedEvents.add("load_attribute");
		CheckOptionEventSupport("store_in_parent", supportedEvents, _data);

		// Each usage has its own required parameter set, so the check runs inside each branch.
		if(_data.getProcessintOption().getUsage().equalsIgnoreCase("load_component"))
		{
			CheckOptionParameters("store_in_parent", _data, ELEMENT);
			if (_data.getElement().getParent() != null && _data.getElement().getParent() instanceof Element)
			{
				//replace the parent's text with the text of this element
				Element parent = (Element) _data.getElement().getParent();
				// The parent's old text is removed even when this element has no text, which
				// leaves the parent empty in that case.
				DataUtilities.removeTextFromElement(parent);

				String elementTextAsString = DataUtilities.getTextFromElement(_data.getElement());
				if (elementTextAsString != null && elementTextAsString.length() > 0)
				{
					Text text = new Text(elementTextAsString);
					parent.addContent(text);
				}

			}//end if we have parent
		}
		else if(_data.getProcessintOption().getUsage().equalsIgnoreCase("load_attribute"))
		{
			CheckOptionParameters("store_in_parent", _data, 3);
			Parent rawParent = _data.getElement().getParent();
			if ((rawParent != null) && (rawParent instanceof Element))
			{
				Element parent = (Element) rawParent;
				// The attribute is copied under its own name and overwrites any value of that name
				// already on the parent.
				parent.setAttribute(_data.getAttribute().getName(), _data.getAttribute().getValue());
			}
		}
	}
}
