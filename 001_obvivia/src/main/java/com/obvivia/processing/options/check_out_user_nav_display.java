/*
 * Builds navigator text that shows who has the entity checked out, and places it in front of any
 * text that earlier options produced. The result is, in order: the text parameter and the
 * additional info (cut to 30 characters) followed by a space, then the prefix, the user name, and
 * finally the delimiter and the original text. For example, text "Note: ", info "WIP", prefix "by
 * ", user "user1", delimiter " " and original "Report" give "Note: WIP by user1 Report".
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * override the text and bury ourselves below the text already processed.
 * 
 */

//*****************************************************************************
//				PUBLIC CLASSES
//*****************************************************************************

public class check_out_user_nav_display extends attribute_default_nav_display
{
    /**
	 * @param _data
	 * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( "check_out_user_nav_display", "navigator_display", _data );
        CheckOptionParameters( "check_out_user_nav_display", _data, 1192 );

		String additionalInfo = "";
		String userName = "";
		// Only the first row for the entity is read further down.
		String selectSQL = new StringBuffer( "SELECT username, additional_info FROM check_out WHERE entity_id = " ).append( _data.getObviviaEntity().getId() ).toString();

			try
			{
				//get check out info from db
				Statement select = _data.getConnection().createStatement();
  
				if ( select.execute( selectSQL ) ) 
				{
					ResultSet results = select.getResultSet();
					
					if ( results.next() ) 
					{
						additionalInfo = results.getString( "additional_info" );
						userName = results.getString( "username" );
					}
					results.close();
				}
				select.close();
			} 
			catch( Exception ex ) 
			{
				// A query failure is only logged; userName stays "", so the block below is skipped
				// and the text is left unchanged.
				System.out.println( "Warning - encountered error while executing SQL in check_out_user_nav_display:" + ex.getMessage());
			}

		// When the entity has no check-out user, the text is left as it was.
		if (( userName != null ) && ( userName.length() > 0 ))
		{
			String displayText = "";

			if ( additionalInfo != null ){

				// The additional info is cut to its first 30 characters before it is shown.
				if ( additionalInfo.length() > 30 )
				{
					additionalInfo = additionalInfo.substring( 0, 30 );
				}

				if ( additionalInfo.length() > 0 )
				{
					// The text parameter is shown only when there is additional info. Without
					// info, the display starts directly at the prefix.
					String text = _data.getProcessintOption().getParameters().getParameterValueString( "text" );
					if ( text != null && text.length() > 0 )
					{
						 displayText = text;
					}
					 displayText += additionalInfo + " ";

				}
			}

			String prefix = GetPrefix( _data );
			if ( prefix != null && prefix.length() > 0 ) 
			{
				displayText += prefix;
			}

			displayText = displayText + userName;			


			String delimiter = GetDelimiter( _data );

			String originalText = _data.getText();
			// The delimiter is added only when there is original text to follow it, so no trailing
			// delimiter appears.
			if ( originalText != null && originalText.length() > 0 )
			{
				displayText = displayText + delimiter;
				displayText = displayText + originalText;
			}

			_data.setText( displayText );
		}

	}

}
