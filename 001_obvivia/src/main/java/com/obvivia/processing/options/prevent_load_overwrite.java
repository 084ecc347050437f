package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

/**
 * On a load match, turns an already existing entity into a pointer so its stored content is not
 * overwritten.
 */
public class prevent_load_overwrite extends BaseOption
{
  // load 
  public prevent_load_overwrite() 
  {
  }    
  
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
  {
    final String OPTION_NAME = "prevent_load_overwrite";
    CheckOptionEventSupport(OPTION_NAME,"load_match",_data);
    CheckOptionParameters(OPTION_NAME,_data,ELEMENT);

    Double entityId = DataUtilities.getEntityId(_data.getElement());
    // don't switch to pointer if the Add flag is set
    if ((entityId != null) && (entityId > 0) && (DataUtilities.isAddedAction(_data.getElement()) == false))
    {
      // switch the element to a pointer
      _data.getElement().setAttribute("obvivia.action", "p");
      // must remove content if we are switching to Pointer
      _data.getElement().removeContent();
    }
  }
  
}
