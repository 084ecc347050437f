package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

/**
 *
 * Analyzes a primary entity for completeness.
 * The first thing to check is to make sure that we are supposed to process this
 * option type for this event.
 *
 * Then we get the primary_entity_id from our current element and use the ObviviaEntityFactory
 * to load the entity, at which point we pass it to be analyzed for completeness.
 *
 */

public class analyze_primary extends BaseOption
{

  /**
   * The primary entity is loaded by id through ObviviaEntityFactory and then checked for
   * completeness.
   */
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
  {
    // Make sure that we support this method being called during the specified event
    CheckOptionEventSupport("analyze_primary", "load_entity_post", _data);

    // Check to see that we have the required parameters
    CheckOptionParameters("analyze_primary", _data, 21);

    // Get the Primary Entity ID
    Double primaryEntityId = new Double(DataUtilities.getPrimaryEntityId(_data.getElement()));

    try
    {
      // Get the entity for that primary entity id
      ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getDataService().getConnection());

      // Analyze the entity for completeness
      if (vef != null)
      {
        AnalyzeEntity(_data, vef, primaryEntityId);
      }
    }
    catch (Exception ex)
    {
      throw new ObviviaOptionNotFoundException("Error in analyze_primary.fireProcessingOption :" + ex.getMessage());
    }
  }

  /**
   * The stored status flag is rewritten only when it disagrees with the computed completeness: 'i'
   * when incomplete, 'd' when complete. A missing or unknown flag counts as complete.
   */
  protected void AnalyzeEntity(ProcessingOptionData _data, ObviviaEntityFactory _vef, Double _entityId) throws ObviviaException
  {
    ObviviaEntity ve = _vef.getEntityFromId(_entityId);
    if (ve != null)
    {
      String currentStatusFlag = ve.getStatusFlag();
      boolean currentCompleteness = true;
      if (currentStatusFlag != null)
      {
        if (currentStatusFlag.equalsIgnoreCase("i"))
        {
          currentCompleteness = false;
        }
      }

      // Completeness here comes from isComplete on the loaded entity, whereas analyze_rules uses
      // isValid on the element.
      boolean isValid = _data.getDataService().isComplete(_data.getLoadView().getEditView(), ve);

      if (currentCompleteness != isValid)
      {
        String statusFlag = "i";
        if (isValid)
        {
          statusFlag = "d";
        }

        // Store the new status flag
        _data.getDataService().getPersistProcessor().updateProdEntityWithNewStatusFlag(_entityId, statusFlag, _data.getDataService().getCreateDate());
      }
    }
  }
}
