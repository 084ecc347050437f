package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.List;

import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;

/**
 * Load-component option that serialises the topmost ancestor as XML text into the current element.
 */
public class store_primary extends BaseOption
{
	/**
	 * Standard ProcOptInterface method fireProcessingOption<br>
	 * Goes up the parents until the primary element is found, prints out its XML and stores it
	 * as the text of the current element.
	 * @param _data ProcessingOptionData Container for all of the necessary data for proper extraction
	 * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException ObviviaOptionNotFoundException Thrown if a problem was encountered stopping any further processing in this chain.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport("store_primary", "load_component", _data);
		CheckOptionParameters("store_primary", _data, ELEMENT);

		Element primary = findPrimaryElement(_data.getElement());
		if (primary != null)                     //clone out the primary element tree (we have to  because we're modifying the tree with StripObviviaAttributes, below.
		{
			// The clone keeps StripObviviaAttributes from removing obvivia.* attributes from the
			// live tree.
			Element copyOfPrimary = (Element) primary.clone();

			//remove all of the obvivia. attributes
			DataUtilities.StripObviviaAttributes(copyOfPrimary);

			//reformat the primary as XML
			XMLOutputter xo = new XMLOutputter ();
			String primaryXML = xo.outputString(copyOfPrimary);
			// All existing children of the current element are dropped before the XML text is
			// added.
			_data.getElement().removeContent();

			Text newText = new Text(primaryXML);
			_data.getElement().addContent(newText);

			//make sure we remove anything after us up the tree
			detachRemainingContent(_data.getElement());
		}
	}

	/**
	 * Finds the topmost element above the given element.
	 * @param _element Element to look up the tree from
	 * @return Element Primary Element in this document
	 */
	private Element findPrimaryElement(Element _element)
	{
		Element returnEle = null;

		//go up the tree, remembering the last element seen
		Parent parent = _element.getParent();
		// The last element seen going up is the root element. With no element parent, null comes
		// back and nothing changes.
		while (parent != null)
		{
			if (parent instanceof Element)
				returnEle = (Element) parent;
			parent = parent.getParent();
		}

		return returnEle;
	}
	public void detachRemainingContent(Element _elem)
	{
		Parent parent = _elem.getParent();
		if (parent != null && parent instanceof Element)
		{
			Element parentElement = (Element) parent;
			boolean nextFound = false;
			boolean setChange = false;

			List children = parentElement.getChildren();
			// Only element children are examined. Once this element is found, every later sibling
			// element is detached, but text siblings are kept.
			for (int m = 0; m < children.size(); m++)
			{
				Object curObj = children.get(m);
				if (curObj instanceof Element)
				{
					Element curEle = (Element) curObj;
					if (nextFound)
					{
						curEle.detach();
						m--;
						setChange = true;
					} else if (curEle.equals(_elem))
					{
						nextFound = true;
					}

				}
			}
			// A parent is marked changed only if something was actually detached from it.
			if (setChange && DataUtilities.isUnchangedAction(parentElement))
				parentElement.setAttribute("obvivia.action", "c");
			//go up a level
			detachRemainingContent(parentElement);
		}
	}
}
