package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reuses AnalyzeEntity from analyze_primary, but runs it on every incomplete entity under the
 * current primary instead of on the primary alone.
 */
public class analyze_incompletes extends analyze_primary
{

  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
  {
    // Make sure that we support this method being called during the specified event
    CheckOptionEventSupport("analyze_incompletes", "load_entity_post", _data);

    // Check to see that we have the required parameters
    CheckOptionParameters("analyze_incompletes", _data, 21);

    // Get the Primary Entity ID
    Double primaryEntityId = new Double(DataUtilities.getPrimaryEntityId(_data.getElement()));
    try
    {
      // Find all of the entities that have an entity_status_flag of 'i' and have the same primary
      // That way we can build one long list of incompletes that we can step through to determine
      // the completeness

      // Create a list of all of the entities that have to be processed through
      Vector incompleteEntities = new Vector();
      // The primary id comes from a Double, so the value is written into the SQL text in
      // Double.toString form, for example 42.0.
      String sql = "SELECT entity_id FROM prod_entity " +
          " WHERE primary_entity_id = " + primaryEntityId +
          " AND entity_status_flag = 'i'";
      Statement select = null;
      ResultSet results = null;

      try
      {
        select = _data.getDataService().getConnection().createStatement();
        if (select.execute(sql))
        {
          results = select.getResultSet();
          while (results.next())
          {
            incompleteEntities.add(new Double(results.getDouble("entity_id")));
          }
          results.close();
        }
        select.close();
      }
      catch (Exception ex)
      {
        // SQL failures are reported as ObviviaOptionNotFoundException, the only checked exception
        // this method declares.
        throw new ObviviaOptionNotFoundException("SQL error in processing option analyze_incompletes:" + ex.getMessage());
      }

      // Now take each one of the entities found above and pass them to the superclass version of the method
      // to determine their completeness.
      if (incompleteEntities.size() > 0)
      {
        ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getDataService().getConnection());

        if (vef != null)
        {
          Enumeration enumeration = incompleteEntities.elements();

          while (enumeration.hasMoreElements())
          {
            Double entityId = (Double) enumeration.nextElement();
            // Ids of zero or less are skipped; getDouble returns 0 for a SQL NULL.
            if (entityId != null && entityId > 0)
            {
              AnalyzeEntity(_data, vef, entityId);
            }
          }
        }
      }
    }
    catch (ObviviaException e)
    {
      throw new ObviviaOptionNotFoundException("Error while processing option analyze_incompletes:" + e.getMessage());
    }
  }
}
