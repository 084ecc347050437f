/*
 * Loads another product for an element only when one configured attribute of that element equals a
 * configured value, ignoring case. fireProcessingOption checks support for the load_component
 * event and checks the option's parameters. It then asks DoesProcOptFire and, on true, passes the
 * option, load view, element, connection and data service to the inherited doOtherProductLoad.
 * DoesProcOptFire turns the attribute name parameter, which holds an id, into a real attribute
 * name through the element's definition in the load view, then compares the element's value for
 * that attribute.
 */
package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;

import org.jdom.Element;

public class load_other_product_attr_required extends load_other_product implements ProcOptInterface
{
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		// check processing option event support
		this.CheckOptionEventSupport(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), "load_component", _data);		
		// The name checked is the runtime class's simple name, so
		// com.obvivia.processing.options.load_other_product_attr_required is checked as
		// load_other_product_attr_required.
		CheckOptionParameters(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), _data, 29);
		
		if ( DoesProcOptFire(_data.getDataService(), _data.getProcessintOption(), _data.getLoadView(), _data.getElement()) )
		{
			doOtherProductLoad(_data.getProcessintOption(),
							   _data.getLoadView(),
							   _data.getElement(),
							   _data.getConnection(),
							   _data.getDataService());
		}
	}
	
	public boolean DoesProcOptFire(DataService _dataAPI, ObviviaProcessingOption _vpo, ObviviaLoadView _loadView, Element _element)
	{
		ObviviaParameters params = _vpo.getParameters();

		if ( params != null )
		{
			String attrLinkIdString = params.getParameterValueString("attribute name");
			String attrValueToMatch = params.getParameterValueString("value");

			// both the linked attribute and the value to match must be set
			if (( attrLinkIdString != null ) && (attrLinkIdString.length() > 0) &&
				( attrValueToMatch != null ) && ( attrValueToMatch.length() > 0 ))
			{
				// look up the element's definition in the load view
				ObviviaElement obviviaElement = _loadView.find(_element);
				if (obviviaElement != null)
				{
					// The parameter holds a numeric attribute id; a non-numeric value makes new
					// Double throw NumberFormatException.
					ObviviaAttribute obviviaAttr = obviviaElement.getAttribute(new Double(attrLinkIdString));
					if ( obviviaAttr != null )
					{
						String attrName = obviviaAttr.getName();
						if ((attrName != null) && (attrName.length() > 0))
						{
							String attrValue = _element.getAttributeValue(attrName);
							// An element without the attribute never fires, and a value of YES
							// matches a parameter of yes.
							if (( attrValue != null ) && attrValue.equalsIgnoreCase(attrValueToMatch))
							{
								// value matches, so the load fires
								return true;
							} 

						}
					}						
				}
			} // end of if attribute linked to
		} // end of if we can get param list
		
		// A missing parameter, definition, attribute or name, or a mismatch, all end here, so no
		// load happens.
		return false;

	}
	
	
}
