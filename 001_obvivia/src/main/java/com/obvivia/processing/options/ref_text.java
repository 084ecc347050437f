/*
 * During component extraction, replaces the option data's text with the text of the entity the
 * current entity points to, wrapped in the optional "Prefix" and "Suffix" parameters. Nothing
 * changes when there is no positive pointee id or the text is null or empty. An ObviviaException
 * is written to debug output.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

public class ref_text extends BaseOption
{
  public ref_text() 
  {
  }
  

  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
  {
    final String OPTION_NAME = "ref_text";
    CheckOptionEventSupport(OPTION_NAME,"extract_component",_data);
    CheckOptionParameters(OPTION_NAME,_data,(1164));

    ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection()); 
    if (vef != null)
    {
      try
      {
        Double pointeeEntityId = vef.getPointerData(_data.getObviviaEntity());
        if (pointeeEntityId != null && pointeeEntityId > 0)
        {
          String text = null;
            ObviviaEntity entity = vef.getEntityFromId(pointeeEntityId);
            text = vef.getTextData(entity);
          if (text != null && text.length() > 0)
          {
            ObviviaParameters params = _data.getProcessintOption().getParameters();
            // With no parameters, the unwrapped text is still set.
            if (params != null)
            {
              String prefix = params.getParameterValueString("Prefix");
              String suffix = params.getParameterValueString("Suffix");
              // Example: prefix "(", text "abc" and suffix ")" give "(abc)"; each part is added
              // only when it is non-empty.
              if (prefix != null && prefix.length() > 0)
              {
                text = new StringBuffer(prefix).append(text).toString();
              }
              if (suffix != null && suffix.length() > 0)
              {
                text = new StringBuffer(text).append(suffix).toString();
              }
            }
            _data.setText(text);
          }
        }
      }
      catch (ObviviaException ex)
      {
        _data.getDataService().debugOut(ex);
      }
    }
  }
}
