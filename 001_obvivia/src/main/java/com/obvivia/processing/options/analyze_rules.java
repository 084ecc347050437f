package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.Iterator;

import org.jdom.Element;

/**
 *
 * Analyzes the loaded structure for completeness.
 * The first thing to do is to make sure that we support processing of this method
 * during the post entity load time.
 *
 * Then, we will get the first element and pass the entity and children of that entity
 * to the recursive AnalyzeAll.  If AnalyzeEntity returns incompletes, those will
 * be added to the incompleteCount and rolled up through the calls.
 *
 * The update inside of the events is simple.  It is on the postLoad event, so if there
 * are incompletes found, then we will update the entity with the id that we got
 * from getPrimaryEntityId of the first element with a status flag of 'i'.
 *
 * For processing of the entity, we first get the entity completeness status from the
 * DataService and the currently stored completeness status from the element.  If they are
 * not the same, then we have to update the currently stored status on that entity
 * to the one that was just found.
 *
 */

public class analyze_rules extends BaseOption
{

  /**
   * The primary is flagged 'i' only when some element in the tree is newly set to 'i' during this
   * pass; nothing here sets the primary back to 'd'.
   */
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
  {
    // Initialize the number of incompletes that are found
    int nIncompleteCount = 0;

    // Make sure that we support this method being called during the specified event
    CheckOptionEventSupport("analyze_rules", "load_entity_post", _data);

    // Check to see that we have the required parameters
    CheckOptionParameters("analyze_rules", _data, 21);

    try
    {
      // Analyze all of the entities and their children
      nIncompleteCount = AnalyzeAll(_data.getElement(), _data.getDataService(), _data.getLoadView().getEditView());

      // Flag the primary entity as incomplete if any incompletes were found
      if (nIncompleteCount > 0)
      {
        _data.getDataService().getPersistProcessor().updateProdEntityWithNewStatusFlag(new Double(DataUtilities.getPrimaryEntityId(_data.getElement())), "i", _data.getDataService().getCreateDate());
      }
    }
    catch (Exception ex)
    {
      throw new ObviviaOptionNotFoundException(ex.getMessage());
    }
  }

  /**
   * Walks _element and all of its descendants depth first and returns the total number of elements
   * newly flagged incomplete.
   */
  protected int AnalyzeAll(Element _element, DataService _dataService, ObviviaEditView _editView) throws ObviviaException
  {
    // Initialize the number of incompletes that are found
    int nIncompleteCount = 0;

    // Analyze the first element for completeness
    nIncompleteCount += AnalyzeEntity(_element, _dataService, _editView);

    Iterator itr = _element.getChildren().iterator();

    while (itr.hasNext())
    {
      Element childElement = (Element) itr.next();

      if (childElement != null)
      {
        // Recursively call this method for all of the children of the parent
        nIncompleteCount += AnalyzeAll(childElement, _dataService, _editView);
      }
    }

    return nIncompleteCount;
  }

  /**
   * Returns 1 only when this call changes the stored flag to 'i'. An element that already carries
   * "i" in obvivia.currentstatus and is still invalid returns 0.
   */
  protected int AnalyzeEntity(Element _element, DataService _dataService, ObviviaEditView _editView) throws ObviviaException
  {
    // Initialize the number of incompletes that are found
    int nIncompleteCount = 0;

    try
    {
      // Check to see if this component/entity is valid
      boolean isValid = _dataService.isValid(_editView, _element);
      String currentStatus = _element.getAttributeValue("obvivia.currentstatus");
      boolean currentCompleteness = true;

      if (currentStatus != null)
      {
        if (currentStatus.equalsIgnoreCase("i"))
        {
          currentCompleteness = false;
        }
      }

      if (currentCompleteness != isValid)
      {
        String statusFlag = "i";
        if (isValid)
        {
          statusFlag = "d";
        }

        // Store the new status flag
        _dataService.getPersistProcessor().updateProdEntityWithNewStatusFlag(DataUtilities.getEntityId(_element), statusFlag, _dataService.getCreateDate());

        if (statusFlag.equalsIgnoreCase("i"))
        {
          nIncompleteCount = 1;
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure, including one from the persist processor, is wrapped as
      // ObviviaOptionNotFoundException, which stops the whole recursive walk.
      throw new ObviviaOptionNotFoundException("Encountered error during analyze_rules: " + ex.getMessage());
    }

    return nIncompleteCount;
  }
}
