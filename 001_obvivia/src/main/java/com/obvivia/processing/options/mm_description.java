package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

/**
 * Attribute option that splits a multimedia description into name and extension on load and
 * supplies the description on extract.
 */
public class mm_description  extends client_key_load implements com.obvivia.processing.ProcOptInterface
{
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		// check processing option event support
		Vector supportedEvents = new Vector(2);
		supportedEvents.add( "load_attribute" );
		supportedEvents.add( "extract_attribute" );
		this.CheckOptionEventSupport("mm_description", supportedEvents, _data);		

		// Usage picks the branch; any other usage does nothing after the event check.
		if (_data.getProcessintOption().getUsage().equalsIgnoreCase("load_attribute"))
		{
			CheckOptionParameters("mm_description", _data, 3);

			String mmDescription = _data.getAttribute().getValue();
			if ( mmDescription != null )
			{
				// place the mmDescription on an attribute for later use
				_data.getElement().setAttribute("obvivia.mmDescription", mmDescription);

				// get the description with no extension
				String mmDescriptionNoExtension = GetExtensionProcessedValue(_data, mmDescription);

				// if the last period of the mm description is not equal to or beyond the extension's end,
				// then add the attribute
				// we don't just check for a period because the description itself may contain a period
				if (( mmDescriptionNoExtension != null ) && ( mmDescription != null )
					&& (mmDescription.length() > mmDescriptionNoExtension.length()))
				{
					// work from the end to find the last period
					String mmExtension = null;
					int nWheresTheDot = -1;
					// Stops before index 0, so a leading dot, as in ".gif", is not treated as an
					// extension separator.
					for (int nI = mmDescription.length()-1; nI > 0; nI--)
					{
						if ( mmDescription.substring(nI,nI + 1).equals(".") )
						{
							nWheresTheDot = nI;
							break;
						}
					}
					if ( nWheresTheDot > -1 )
					{
						mmExtension = mmDescription.substring(nWheresTheDot + 1);
						_data.getElement().setAttribute("obvivia.mmExtension", mmExtension);

						// if there is an extension parsed off, store the description without it
						_data.getElement().setAttribute("obvivia.mmDescription", mmDescriptionNoExtension);
					} 
				} 

				// mark the element for rematching
				_data.getElement().setAttribute("obvivia.rematch", "y");
			}
		}
		else if ( _data.getProcessintOption().getUsage().equalsIgnoreCase("extract_attribute"))
		{
			CheckOptionParameters("mm_description", _data, 9352);

			// Extraction failures are only logged, leaving the text unchanged.
			try
			{
				ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
				if ( vef != null )
				{
					String description = vef.getMultimediaDescription(_data.getObviviaEntity());
					if ( description != null && description.length() > 0 ) 
					{
						_data.setText(description);
					}
				} // end if have a vef
			}
			catch(com.obvivia.exceptions.ObviviaException ex)
			{
				// don't error out, just log it
				_data.getDataService().debugOut(ex);
			}
		} // end of else if extract_attribute
	}
}
