/*
 * Copies a child's text onto the processed component. It scans the entity's already-loaded
 * children in order and looks for the first one whose rule relation id equals the child_component
 * parameter. That child's text is fetched through an ObviviaEntityFactory on the option's
 * connection. With no parameters, an empty parameter, no children or no match, the text stays as
 * it was.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

public class child_component_text extends BaseOption
{

	/**
	 * Method fireProcessingOption. Sets the text of this component equal to a child's text.
	 * @param ProcessingOptionData _data - The processing data
	 * @throws ObviviaOptionNotFoundException
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( getClass().toString(), "extract_attribute", _data );
        CheckOptionParameters( getClass().toString(), _data, 1160 );

        ObviviaParameters params = _data.getProcessintOption().getParameters();

        if ( params != null )
        {
            String childComponentRRIdString = params.getParameterValueString( "child_component" );

            if (  childComponentRRIdString != null && childComponentRRIdString.length() > 0 )
            {
                // A non-numeric parameter makes Double.parseDouble throw NumberFormatException,
                // which is not caught here.
                double  childRRId  = Double.parseDouble( childComponentRRIdString );

                ObviviaEntityFactory vef = new ObviviaEntityFactory( _data.getConnection() );
                ObviviaEntity        entity = _data.getObviviaEntity();
                // Children come from the entity in memory; the factory is used only to read a
                // child's text.
                Vector              children = entity.getChildren();

                if ( children != null )
                {
                    for ( int nI = 0; nI < children.size(); nI++ )
                    {
                        ObviviaEntity child = (ObviviaEntity) children.get( nI );

                        // The comparison is exact double equality; for example, a parameter of
                        // "42" matches a rule relation id of 42.0.
                        if ( child.getRuleRelationId().doubleValue() == childRRId )
                        {
                            // Copy the first matching child's text onto this component.
                            try
                            {
                                String text = vef.getTextData( child );
                                // A null text keeps the component's current text instead of
                                // clearing it.
                                if ( text != null )
                                    _data.setText( text );
                            }
                            catch( Exception ex )
                            {
                                // The cause is kept only as message text inside the new exception.
                                throw new ObviviaOptionNotFoundException("Error while trying to retrieve child text while calling child_component_text: " + ex.getMessage() );
                            }

                            // The method returns after the first matching child even if that child
                            // had no text, so later matching children are never consulted.
                            return;
                        }
                    }
                }
            }
        }
    }

}
