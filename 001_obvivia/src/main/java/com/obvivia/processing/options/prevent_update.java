/*
 * On the "load_pre_edit" event, sets the element's obvivia.action attribute to "p", unless
 * DataUtilities reports the element as an added action.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

public class prevent_update extends BaseOption implements ProcOptInterface
{

  public prevent_update() 
  {
  }
  
  
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
  {
    final String OPTION_NAME = "prevent_update";
    CheckOptionEventSupport(OPTION_NAME,"load_pre_edit",_data);
    CheckOptionParameters(OPTION_NAME,_data,ELEMENT);
    // don't switch to pointer if the Add flag is set
    if (DataUtilities.isAddedAction(_data.getElement()) == false)
    {
      // Unlike prevent_load_overwrite, the element's content is not removed; only the action
      // attribute changes.
      _data.getElement().setAttribute("obvivia.action", "p");
    }
  }
  
}
