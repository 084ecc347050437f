package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 *
 * client_key_nav_display.java
 *
 * Defines a Processing Option that adds the entity client key to the text displayed in a navigator pane
 *
 * Used with the following Events:
 * ObviviaEntity
 *      navigator_display - used to build the entity text before it is displayed in a navigator pane
 *
 * <br/>Specific Behavior
 *      The client key is placed before or after the existing text, separated by the delimiter
 *
 * <br/>exceptions/Warnings
 *
 *
 **/

public class client_key_nav_display extends child_text_display{
    /**
     * Will concatenate the client key with the text already existing in the processing data if any based on the valid arguments<br>
     *
     *
     *
     * {@link com.obvivia.processing.ProcessingOptionData}
     * @throws ObviviaOptionNotFoundException */
      public  void  	fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
       {
			CheckOptionEventSupport("client_key_nav_display","navigator_display", _data);
            CheckOptionParameters("client_key_nav_display", _data, 1152);

            ObviviaEntity   entity = _data.getObviviaEntity();
            // The entity is assumed to be non-null; a missing client key leaves the text as it is.
            String clientKey = entity.getClientKey();
            if ((clientKey != null) && (clientKey.length() > 0))
            {
                String newValue = "";
                boolean isAfter = GetIsPostionAfter(_data);
                String delimiter = GetDelimiter(_data);
                String originalText = _data.getText();
                // When the original text is empty, no delimiter is added and the text becomes just
                // the key.
                if ((isAfter) && (originalText != null) && (originalText.length() > 0))
                {
                    newValue += originalText;
                    newValue += delimiter;
                }
                newValue += clientKey;
                // In the before position the result is key, delimiter, text; for example key "K1",
                // delimiter " - " and text "Intro" give "K1 - Intro".
                if ((isAfter == false) && (originalText != null) && (originalText.length() > 0))
                {
                    newValue += delimiter;
                    newValue += originalText;
                }
                _data.setText(newValue);
            }

       }

}
