package com.obvivia.processing.options;

import com.obvivia.design.ObviviaComponent;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** This is useful when trying to display a relationship record from a many to many
 *  mapping. If a common client key exists in the components related with the relationship
 *  record do not display the relationship record in the display navigator.
 *
 */
public class no_client_key_match extends pointer_display_pointee_collection
{
    @Override
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
        //Make sure we support this event
        CheckOptionEventSupport("no_client_key_match","navigator_display", _data);
        // The client key compared here is the one on the displayed entity, and the child rule
        // comes from the mapped relationship record.
        CheckOptionParameters("no_client_key_match",_data,1192);

        //Get the client key from the obvivia entity.
        String clientKey = _data.getObviviaEntity().getClientKey();

        //Get an instance of the related map record.
        ObviviaComponent vc = _data.getEditView().getMappedItem(_data.getObviviaEntity().getRuleRelationId());
        // The child rule id is appended straight into the SQL text, while the client key is bound
        // as a parameter.
        Double childRuleId = vc.getRuleId();

        // The record is shown by default; only a count above zero from the query hides it.
        boolean displayIt = true;

        try
        {
            //All we do is check for component client keys within the scope of the related components.
            // We write our SQL to return a result set with one record, 0 or a greater value.
            // 0 means there is not a clientKeyMatch, so we display.
            //   Anything else means we should not display.

            String sql =  new String( new StringBuffer("SELECT COUNT(pe.client_key) as theCount ")
                                                .append(" FROM prod_entity pe, rule_relation rr ")
                                                .append(" WHERE client_key = ?")
                                                .append(" AND pe.rule_relation_id = rr.rule_relation_id ")
                                                .append(" AND rr.child_rule_id = ").append(childRuleId).toString());

            PreparedStatement select = _data.getConnection().prepareStatement(sql);
            select.setString(1, clientKey);
            // COUNT always returns one row, so a result with no row also leaves the record
            // displayed.
            if (select.execute())
            {
                ResultSet results = select.getResultSet();
                if (results.next())
                {
                    double theCount  = results.getDouble("theCount");
                    if (theCount > 0)
                    {
                        displayIt = false;
                    }
                }
                results.close();
            }
            select.close();
        }
        catch(Exception e)
        {
            // Any SQL failure is rethrown as the option exception, so no label is written when the
            // query fails.
            throw new  ObviviaOptionNotFoundException("Error in processing option no_client_key_match: "+e.getMessage());
        }

        if (displayIt)
        {
            String text = "";

             // When position is after, the label follows the existing text; otherwise it precedes
             // it. An empty original text yields only the label.
             boolean isAfter = GetIsPostionAfter(_data);
             String label = GetLabel(_data);

             String originalText = _data.getText();
             if (isAfter && (originalText != null && originalText.length() > 0))
                text += originalText;

             text += label;

             if (!isAfter && (originalText != null && originalText.length() > 0))
                text += originalText;

            _data.setText(text);
        }
    }
}
