/*
 * Appends to the navigator display text the names of tasks whose instance has status 'a' in a
 * workflow belonging to the current entity. One query joins task, task instance and workflow on
 * the entity id. Each returned name is added in result-set order. The combined string is then
 * appended to the existing text. When no row matches, the text is left untouched. Any failure
 * during the query is rethrown as ObviviaOptionNotFoundException carrying the cause's message.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.ResultSet;
import java.sql.Statement;

public class open_task_nav_display extends BaseOption
{

    @Override
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
         //Make sure we support this event
         CheckOptionEventSupport("open_task_nav_display","navigator_display", _data);
         CheckOptionParameters("open_task_nav_display",_data,1160);

         String selectSQL = new StringBuffer("SELECT t.task_name as taskname ")
                                     .append("FROM task t, workflow w, task_instance i ")
                                     .append("WHERE t.task_id = i.task_id ")
                                     .append("AND i.workflow_id = w.workflow_id ")
                                     .append("AND w.entity_id = ")
                                     .append(_data.getObviviaEntity().getId())
                                     .append(" AND i.status = 'a'").toString();
         String addOnText = "";
         try
         {
             Statement select = _data.getConnection().createStatement();
             if (select.execute(selectSQL))
             {
                 ResultSet results = select.getResultSet();
                 while (results.next())
                 {
                     // The space goes before each name, so two tasks named Review and Sign turn
                     // "Doc" into "Doc Review Sign".
                     addOnText += " ";
                     addOnText += results.getString("taskname");
                 }
                                
                 results.close();
             }
             select.close();
         }
         catch (Exception ex)
         {
             throw new  ObviviaOptionNotFoundException("Error in open_task_nav_display : "+ex.getMessage());
         }

         // An empty add-on means no rows matched, and skipping the update keeps the original text
         // exactly as it was.
         if (addOnText.length() > 0)
         {
            String text = _data.getText();
            text += addOnText;
            _data.setText(text);
         }

    }

}
