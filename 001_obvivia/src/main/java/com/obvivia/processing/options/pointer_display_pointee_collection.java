/*
 * Adds the abbreviation of the pointee's product to a pointer's navigator text.
 * fireProcessingOption finds the pointee through the inherited GetPointee, takes its product id,
 * and passes it to DisplayIt with the position and delimiter read from the option. DisplayIt
 * builds the edit view for that product with a design factory and combines its abbreviation with
 * the current text. pointee_display_pointer_collection reuses DisplayIt, calling it once per
 * product.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaDesignFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * This will allow you display the collection abbreviation of a pointee via the pointer.
 */
public class pointer_display_pointee_collection extends pointee_attribute_display
{
    /**
      * This will allow you display a pointers pointee entity
      * @param _data
      * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
      */
    @Override
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
         //Make sure we support this event
         CheckOptionEventSupport("pointer_display_pointee_collection","navigator_display", _data);
         CheckOptionParameters("pointer_display_pointee_collection",_data,1192);

         boolean isAfter = GetIsPostionAfter(_data);
         String delimiter = GetDelimiter(_data);

        ObviviaEntity pointee = GetPointee(_data);
        if (pointee != null)
        {
            Double prodId = pointee.getProductId();
            // A null or non-positive product id leaves the text unchanged.
            if (prodId != null && prodId > 0)
                DisplayIt(_data, prodId, isAfter, delimiter);
        }
    }

    /**
     * The text is left as it is when the edit view is null or its abbreviation is empty. A failure
     * while building the view is rethrown as ObviviaOptionNotFoundException.
     */
    protected void DisplayIt(ProcessingOptionData _data, Double _prodId, boolean _isAfter, String _delimiter) throws ObviviaOptionNotFoundException
    {

        //Use our design factory to re-construct the edit view and get the abbreviation so we can write our display.
        ObviviaDesignFactory vdf = new ObviviaDesignFactory(_data.getConnection(),_data.getDataService());
        if (vdf != null)
        {
            ObviviaEditView ev = null;
            try
            {
                ev = vdf.createEditView(_prodId);
            }catch(Exception ex)
            {
                throw new ObviviaOptionNotFoundException("Error while trying to retrieve edit view in pointer_display_pointee_collection.DisplayIt : "+ex.getMessage());
            }
            if (ev != null)
            {
                String value = ev.getAbbreviation();
                if (value != null && value.length() > 0)
                {
                     String text = "";
                     String originalText = _data.getText();

                     // The delimiter is added only when there is original text, so empty text
                     // yields just the abbreviation. With original "Ptr", delimiter " - " and
                     // abbreviation "ABC", position after gives "Ptr - ABC" and position before
                     // gives "ABC - Ptr".
                     if (_isAfter && (originalText != null && originalText.length() > 0))
                     {
                        text += originalText;
                        text += _delimiter;
                     }
                      text += value;

                     if (!_isAfter && (originalText != null && originalText.length() > 0))
                     {
                        text += _delimiter;
                        text += originalText;

                     }
                     _data.setText(text);
                }
            }

        }
    }


 }
