/*
 * Builds navigator display text from an entity's children. It takes the first raw text segment
 * (raw_seq_no 1) of each child with the child_component rule relation, in entity_seq_no order.
 * Each child's text is wrapped in the prefix and postfix, the entries are joined with the
 * delimiter, and the result is combined with the existing text. The protected getters read the
 * parameters and fill in defaults; fireProcessingOption reads them all once before it queries.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

//*****************************************************************************
//				PUBLIC CLASSES
//*****************************************************************************

public class child_text_display extends BaseOption
{

	/**
	 * @param _data
	 * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( "child_text_display", "navigator_display", _data );
        CheckOptionParameters( "child_text_display", _data, 1160 );

		String childRRID = GetChildRuleRelation(_data);
		boolean isAfter = GetIsPostionAfter(_data);
		String delimiter = GetDelimiter(_data);
		String postfix = GetPostfix(_data);
		String prefix = GetPrefix(_data);
		
		// Without a child_component parameter, the text is left unchanged.
		if (childRRID != null)
		{
			String selectSQL = new StringBuffer( "SELECT rt.text as textValue " + "FROM raw_text rt, prod_entity pe " + 
					"WHERE rt.raw_id = pe.raw_id AND rt.raw_seq_no = 1 AND pe.rule_relation_id = ?" ).append(
					" AND pe.parent_entity_id = ?" ).append(
					" ORDER BY pe.entity_seq_no" ).toString();

			try
			{
				//get child text from db
				PreparedStatement select = _data.getConnection().prepareStatement( selectSQL );
				// The rule relation is bound as the parameter string, without numeric parsing.
				select.setString( 1, childRRID );
				select.setObject( 2, _data.getObviviaEntity().getId() );
				String fullText;
				String text = "";

				String originalText = _data.getText();
				// In the default "after" position, the child entries follow the original text. For
				// example, original "Parts", delimiter ", ", prefix "[", postfix "]" and children
				// "A" and "B" give "Parts, [A], [B]". In the "before" position they give "[A],
				// [B], Parts".
				if (isAfter && originalText != null && originalText.length() > 0 )
				{
					text = text + originalText;
					text = text + delimiter;
				}

				if ( select.execute() ) 
				{
					ResultSet results = select.getResultSet();
					boolean addDelimiter = false;

					while ( results.next() ) 
					{
						// The delimiter goes between entries, never in front of the first one.
						if ( addDelimiter )
						{
							text = text + delimiter;
						}
						else
						{
							addDelimiter = true;
						}

						text = text + prefix;

						fullText = results.getString( "textValue" );					
	
						// A null child text still adds the prefix and postfix.
						if ( fullText != null ) 
						{	
							// Long texts are cut to 250 characters plus "...", so one entry is at
							// most 253 characters before its prefix and postfix.
							if ( fullText.length() > 250 ) {
								text = text + fullText.substring( 0, 250 ) + "...";
							}
							else{
								text = text + fullText;
							}
						}

						text = text + postfix;

					}

					if ( !isAfter && originalText != null && originalText.length() > 0 )
					{
						text = text + delimiter;
						text = text + originalText;
					}

					// With no matching children in the "after" position, the text becomes the
					// original text plus the delimiter, for example "Parts, ".
					_data.setText(text);
					results.close();
				}

				select.close();
			} 
			catch( Exception ex ) 
			{
				throw new ObviviaOptionNotFoundException( "Error in child_text_display : " + ex.getMessage() );
			}
		}
	}


 	protected String GetChildRuleRelation( ProcessingOptionData _data  )
	{
		return _data.getProcessintOption().getParameters().getParameterValueString( "child_component" );
	}

 	protected boolean GetIsPostionAfter( ProcessingOptionData _data )
	{
		boolean isAfter = true;
		String position = _data.getProcessintOption().getParameters().getParameterValueString( "position" );
		// Only "before", in any case, switches the position; any other value or a missing
		// parameter keeps "after".
		if ( position != null && position.equalsIgnoreCase( "before" ) )
		{
			isAfter = false;
		}
		return isAfter;
	}

 	protected String GetDelimiter( ProcessingOptionData _data )
	{
		String delimiter = _data.getProcessintOption().getParameters().getParameterValueString( "delimiter" );
		if ( delimiter == null || delimiter.length() < 1 )
		{
			// An empty parameter counts as missing and also falls back to a single space.
			delimiter = " ";	// default to space
		}
		return delimiter;
	}

 	protected String GetPostfix( ProcessingOptionData _data )
	{
		String postfix = _data.getProcessintOption().getParameters().getParameterValueString( "postfix" );
		// A missing or empty postfix becomes "", so concatenation never adds "null".
		if ( postfix == null || postfix.length() < 1 )
		{
			postfix = "";
		}
		return postfix;
	}

 	protected String GetPrefix( ProcessingOptionData _data )
	{
		String prefix = _data.getProcessintOption().getParameters().getParameterValueString( "prefix" );
		// A missing or empty prefix becomes "", just like the postfix.
		if ( prefix == null || prefix.length() < 1 )
		{
			prefix = "";
		}
		return prefix;
	}


}
