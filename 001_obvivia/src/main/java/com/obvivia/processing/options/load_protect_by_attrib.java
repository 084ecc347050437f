package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Pre-load option that protects an element and strips its child elements when a chosen attribute
 * matches.
 */
public class load_protect_by_attrib extends BaseOption
{
	public load_protect_by_attrib()
	{
	} // end of constructor

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		// check processing option event support
		this.CheckOptionEventSupport("load_protect_by_attrib", "load_component_pre", _data);
		CheckOptionParameters("load_protect_by_attrib", _data, 17);

		ObviviaElement obviviaElement = _data.getLoadView().find(_data.getElement());
		boolean bProtectMe = false;
		Element ele = _data.getElement();
		if ( obviviaElement != null )
		{
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if ( params != null )
			{
				// The "attribute name" parameter holds a numeric attribute id; a non-numeric value
				// throws NumberFormatException.
				ObviviaParameter param = params.getNewStyleParameterByName("attribute name");
				if ( param != null )
				{
					String attributeIdString = param.getValue();
					if( attributeIdString != null )
					{
						ObviviaAttribute obviviaAttribute = obviviaElement.getAttribute(Double.valueOf(attributeIdString));

						if ( obviviaAttribute != null )
						{
							String value = ele.getAttributeValue(obviviaAttribute.getName());
							// A missing or empty attribute value never protects the element.
							if ( value != null && value.length() > 0)
							{

								ObviviaParameter valueParam = params.getNewStyleParameterByName("value");
								if ( valueParam != null )
								{
									// Comparison ignores case; a value parameter that exists but
									// returns null would throw here.
									if( valueParam.getValue().equalsIgnoreCase(value))
									{
										bProtectMe = true;
									}
								}
								else
								{
									// if there is no value in the parameter list, just protect it because it obviously is an attribute that has a value
									// (above)
									bProtectMe = true;
								}

							}

						}
					}
				}
			}
		}

		if ( bProtectMe )
		{
			// lock or protect the root element
			ele.setAttribute("obvivia.action", "p");
			// Marks the element protected and prevents descendants from being updated, so the
			// removed children are not reloaded.
			ele.setAttribute("obvivia.prevent_update_descendants", "yes");
			List contents = ele.getContent();

			// remove the child elements
			for ( int nI = 0 ; nI < contents.size(); nI++ )
			{
				Content content = ele.getContent(nI);
				if( content instanceof Element)
				{
					content.detach();
					// the live content list shifted down, so recheck this index
					nI--;
				}
			}
		}
	}
}
