package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

/**
 *
 * client_key_load.java
 *
 *
 * Defines a Processing Option dealing with reading client_key during the load phase
 * Used with the following Events:
 * Attribute
 *      load_attribute     -
 *
 *
 * <br/>Validations
 *      * N/A
 *
 * <br/>Specific Behavior
 *      This will set the obvivia.clientKey attribute of the element from the value of the loaded attribute
  *       Parameters
 *                 * 'file_extension_exclude' - 'yes' or 'no' - default = no - Will remove any thing after the last dot (whether it is a file extension or not)
 *
 * <br/>Exceptions/Warnings
 *      ID - Description
 *
 **/

public class client_key_load extends BaseOption implements ProcOptInterface
{
    /**
     * fireProcessingOption - Takes the attribute value and writes it to the obvivia.clientKey attribute of the element
     *
     * {@link com.obvivia.processing.ProcessingOptionData}
     * @throws ObviviaOptionNotFoundException
     */
      public  void  	fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
       {


			CheckOptionEventSupport("client_key_load","load_attribute", _data);
            CheckOptionParameters("client_key_load", _data, 3);

            // get the value and SET it on the CLIENTKEY
            String value  = _data.getAttribute().getValue();
            // A null attribute value leaves obvivia.clientKey untouched, while an empty value is
            // still written as an empty key.
            if( value != null)
            {
                value = GetExtensionProcessedValue(_data, value);
                _data.getElement().setAttribute("obvivia.clientKey", value);
            }

       }

       protected String GetExtensionProcessedValue(ProcessingOptionData _data, String _value)
       {
            boolean fileExtensionExclude = false;
            ObviviaParameters params = _data.getProcessintOption().getParameters();
            if (params != null)
            {
                String exclude = params.getParameterValueString("file_extension_exclude");
                // Only "yes", in any case, turns the stripping on; "y" does not.
                if ((exclude != null) && (exclude.equalsIgnoreCase("yes")))
                {
                    fileExtensionExclude = true;
                }
            }
            if (fileExtensionExclude)
            {
                // is there a period in the string
                int nDotIndex = _value.lastIndexOf(".");
                // Cuts at the last dot only, so "a.b.xml" becomes "a.b", and ".hidden" becomes an
                // empty string.
                if (nDotIndex > -1)
                {
                    _value = _value.substring(0,nDotIndex);
                }
            }

            return _value;
       }
}
