/*
 * During component extraction, replaces the option data's text with a full extract of the entity
 * the current entity points to. The pointee id comes from the entity factory's pointer data. The
 * version id comes from the "version_id" parameter, or is looked up from the pointee's rule
 * relation and product ids. The extract uses the blob hash of the current extract controller, and
 * only a non-empty result replaces the text.
 */
package com.obvivia.processing.options;

import com.obvivia.api.ObviviaExtractAPI;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaExtractController;

import java.util.Hashtable;

public class ref_extract extends BaseOption
{
	public ref_extract() 
	{
	}

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
	{
		final String OPTION_NAME = "ref_extract";
		CheckOptionEventSupport(OPTION_NAME,"extract_component",_data);
		CheckOptionParameters(OPTION_NAME,_data,(1676));

		ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection()); 
		if (vef != null)
		{
			try
			{
				Double pointeeEntityId = vef.getPointerData(_data.getObviviaEntity());
				if (pointeeEntityId != null && pointeeEntityId > 0)
				{
					String versionIdString = null;
					ObviviaParameters params = _data.getProcessintOption().getParameters();
					if (params != null)
					{
						versionIdString = params.getParameterValueString("version_id");
					}
					// Only a null parameter triggers the lookup; an empty "version_id" string is
					// not treated as missing and goes on to the Double constructor.
					if (versionIdString == null)
					{
						ObviviaEntity pointeeEntity = null;
						pointeeEntity = vef.getEntityFromId(pointeeEntityId);
						if (pointeeEntity != null)
						{
							// get version_id for pointee
							Double versionId = _data.getDataService().getExtractVersionIdFromEntityId(pointeeEntity.getRuleRelationId(), pointeeEntity.getProductId());
							// A looked-up id of zero or less leaves versionIdString null, so no
							// extract is made.
							if (versionId != null && versionId > 0)
							{
								versionIdString = versionId.toString();
							}
						}
					}

					if (versionIdString != null)
					{
						// The cast requires the data service's controller to be an
						// ObviviaExtractController.
						ObviviaExtractController vec = (ObviviaExtractController)_data.getDataService().getController();
						Hashtable hash = vec.GetBlobHash();

						ObviviaExtractAPI extractAPI = new ObviviaExtractAPI();
						String xmlExtracted = extractAPI.extract(pointeeEntityId, new Double(versionIdString), hash);

						if (xmlExtracted != null && xmlExtracted.length() > 0)
						{
							_data.setText(xmlExtracted);
						}
					}
				}
			}
			catch (ObviviaException ex)
			{
				// Only ObviviaException is caught; other exceptions leave the method.
				_data.getDataService().debugOut(ex);
			}
		}
	}
}
