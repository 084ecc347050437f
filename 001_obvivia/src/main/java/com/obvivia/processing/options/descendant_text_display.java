/*
 * Replaces the entity's display text with the result of the DESCENDANT_TEXT stored procedure on
 * the navigator_display event; GetTextDisplay is the step that subclasses also call.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.CallableStatement;

public class descendant_text_display extends child_text_display {
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException{
		CheckOptionEventSupport("descendant_text_display", "navigator_display", _data);
		CheckOptionParameters("descendant_text_display", _data, 1160);
		GetTextDisplay(_data);
	}
  
	protected void GetTextDisplay(ProcessingOptionData _data) throws ObviviaOptionNotFoundException{
		String outputString = _data.getText();
		try {
			// Inputs are the option id, product id, entity id and current text; parameter 5
			// returns the replacement text.
			CallableStatement cs = _data.getConnection().prepareCall("{call DESCENDANT_TEXT(?,?,?,?,?)}");
			cs.setDouble(1, _data.getProcessintOption().getId().doubleValue());
			cs.setDouble(2, _data.getObviviaEntity().getProductId().doubleValue());
			cs.setDouble(3, _data.getObviviaEntity().getId().doubleValue());
			cs.setString(4, _data.getText());
			cs.registerOutParameter(5, java.sql.Types.VARCHAR);
			cs.execute();
			outputString = cs.getString(5);
			cs.close();
		} catch ( Exception e ) {
			// On failure outputString still holds the original text, so the text stays unchanged;
			// a null out value does replace it with null.
			System.out.println(new StringBuffer("Failed Calling stored procedure DESCENDANT_TEXT:").append(e.getMessage()).toString());
		}
		_data.setText(outputString);
	}
}
