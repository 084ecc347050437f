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

/**
 * Load option that fires unless the record matching the element's client key already has primary
 * status "a".
 */
public class load_other_product_status extends load_other_product implements ProcOptInterface
{
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		// check processing option event support
		this.CheckOptionEventSupport(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), "load_component", _data);		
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
	
	/**
	 * Returns true only when a product or collection id, an attribute id, and a non-empty client
	 * key are all present.
	 */
	public boolean DoesProcOptFire(DataService _dataService, ObviviaProcessingOption _vpo, ObviviaLoadView _loadView, Element _element)
	{
		ObviviaParameters params = _vpo.getParameters();
		if ( params != null )
		{
			String productIdString = params.getParameterValueString("product");
			if (( productIdString == null ) || ( productIdString.length() == 0 ))
			{
				// "product" takes precedence; "collection" is the fallback id when "product" is
				// missing or empty.
				productIdString = params.getParameterValueString("collection");
			}
			String attrLinkIdString = params.getParameterValueString("attribute name");

			if (( productIdString != null ) && ( productIdString.length() > 0 ) && (attrLinkIdString != null) && (attrLinkIdString.length() > 0))
			{
				// look up the element's definition in the load view
				ObviviaElement obviviaElement = _loadView.find(_element);
				if (obviviaElement != null)
				{
					// The "attribute name" parameter holds a numeric attribute id; a non-numeric
					// value throws NumberFormatException here.
					ObviviaAttribute obviviaAttr = obviviaElement.getAttribute(new Double(attrLinkIdString));
					if ( obviviaAttr != null )
					{
						String attrName = obviviaAttr.getName();
						if ((attrName != null) && (attrName.length() > 0))
						{
							// the client key is read from the xml element
							String clientKey = _element.getAttributeValue(attrName);
							if ( clientKey != null && clientKey.length() > 0 )
							{
								boolean doLoad = true;

								// based on attribute value, determine whether to load the file or not here
								String statusFlag = null;
								// A failed lookup is swallowed and leaves statusFlag null, so the
								// load still fires.
								try
								{
									// determine whether this needs to be loaded based on the original's status flag
									statusFlag = _dataService.getPrimaryStatusFromClientKey(clientKey, Double.valueOf(productIdString));
								}
								catch(Exception ex) { }

								// Only status "a", ignoring case, blocks the load; any other or
								// missing status lets it through.
								if ( statusFlag != null && statusFlag.equalsIgnoreCase("a"))
								{
									doLoad = false;
								}

								if (doLoad)
								{
									// fires unless the original's primary status flag is "a"
									return true;
								}

							} // end of if we had a clientkey
						}
					}						
				}
			} // end of if attribute linked to
		} // end of if we can get param list
		
		return false;

	}
	
	
}
