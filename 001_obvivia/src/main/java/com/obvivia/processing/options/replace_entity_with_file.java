package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaDocument;
import com.obvivia.design.ObviviaDocumentFactory;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.ObviviaLoadController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/******************************************************************************
 * Replaces any custom <obvivia.entity.replace> tags with the real content of the image file. </p>
 * For example, you could start with <obvivia.entity.replace file="example.xml"> and replace that tag with the actual <data> 
 * node from the data inside the image.
 *
 ******************************************************************************/

public class replace_entity_with_file extends BaseOption
{
  /**
   * Replaces each obvivia.entity.replace element with the root element name of the attached file it
   * names. It records the image id, marks the element for the sub-load, and parses the attached
   * file for its own attachments.
   */
  static public void ReplaceEntityTagsWithRealTags(ObviviaLoadView _loadView, ObviviaDocument _obviviaDoc, DataService _dataService ) throws ObviviaException
  {
  	// Get a list of all <obvivia.entity.replace> tags
  	Iterator descendants = null;
		ElementFilter filter = new ElementFilter();
  	Document doc = _obviviaDoc.getDocument();
  	int nCounter = 0;
  	
  	if ( doc != null )
  	{
  		Element mainRootEle = doc.getRootElement();
  		if ( mainRootEle != null )
  		{
  			descendants = mainRootEle.getDescendants(filter);
  			while (descendants.hasNext()) 
				{
					Element current = (Element) descendants.next();
					if ( current.getName().equalsIgnoreCase("obvivia.entity.replace") )
					{
						String filename = current.getAttributeValue( "file" );
						if ( filename != null && filename.length() > 0 )
						{
  						// Get the image id for this filename
							double imageId = 0.0;
  						PreparedStatement stmnt = null;
  						ResultSet rs = null;
							try
							{
  							// The filename is compared in upper case on both sides, so the match
  							// ignores case.
  							String selectSql = new String( "SELECT raw_id FROM asynch_attachments " + 
  																						 " WHERE asynch_id = " + _obviviaDoc.getId() + 
  																						 " AND upper(filename) = ?" );
  							stmnt = _dataService.getConnection().prepareStatement( selectSql );
  							stmnt.setString( 1, filename.toUpperCase() );
  							rs = stmnt.executeQuery( );
  							if (rs.next())
  							{
  								// If no row matches, imageId stays 0 and the element is left
  								// unchanged. Its attachment record is still deleted.
  								imageId = rs.getDouble( 1 );
  							}
  							rs.close();
  							stmnt.close();
  						}
  						catch ( Exception ex )
							{
								throw new ObviviaException( "SQL Error in replace_entity_with_file.ReplaceEntityTagsWithRealTags : " + ex.getMessage() );
							}
							finally 
							{
								try 
								{ 
									if ( rs != null ) rs.close(); 
								} 
								catch ( SQLException e ) 
								{ 
								}
								try 
								{ 
									if ( stmnt != null ) stmnt.close(); 
								} 
								catch ( SQLException e ) 
								{ 
								}
							} 
							// Remove the attachment record for this file
  						PreparedStatement stmnt2 = null;
  						try 
  						{
    						// The attachment row is deleted before parsing, so each file is
    						// consumed once per load.
    						String sqlUpdate = new String( "DELETE\tasynch_attachments " +
																								 " WHERE asynch_id = " + _obviviaDoc.getId() + 
    						                             " AND upper(filename) = ?" );
    						stmnt2 = _dataService.getConnection().prepareStatement( sqlUpdate ); 
    						stmnt2.setString( 1, filename.toUpperCase() );
    						
    						stmnt2.executeUpdate( );
  						    stmnt2.close();
  						}
							catch (Exception ex)
							{
								throw new ObviviaException("SQL Error in replace_entity_with_file.ReplaceEntityTagsWithRealTags while trying to delete attachment record for subcomponent file load: " + ex.getMessage() );
							}
							finally 
							{
								try 
								{ 
									if ( stmnt2 != null ) stmnt2.close(); 
								} 
								catch ( SQLException e ) 
								{ 
								}
							} 						
				      // If we have an image, then parse it.
  						if ( imageId > 0 )
  						{
    						// Check for cancel
								if ( _dataService.checkForCancel( _obviviaDoc.getId() ) )
								{
									_dataService.writeStatusMessageToDB( _obviviaDoc.getId(), ObviviaLoadController.getServerCancelError("Load"), 0 );
									throw new ObviviaUserCancelException (ObviviaLoadController.getCancelError("Load"));
								}
  							nCounter++;
  							
  							// nCounter counts only files that are actually parsed, which gives the
  							// sequence shown in the status messages.
  							_dataService.writeStatusMessageToDB( _dataService.getLoadImageId(), "Parsing subcomponent file #" + nCounter, 3 );
  							
  							// Set an attribute in the tag we're replacing for the next stage
  							current.setAttribute( "obvivia.subload.imageId", Double.toString( imageId ) );
  							
                ObviviaDocumentFactory vdf = new ObviviaDocumentFactory( _dataService );
                if ( vdf != null )
                {
                  ObviviaDocument subObviviaDoc = null;
                  try
                  {
                  	// Convert imageId to double
                  	subObviviaDoc = vdf.createDocument( new Double( imageId ), true );
									}
									catch (Exception ex)
									{
										throw new ObviviaException("Error in replace_entity_with_file.ReplaceEntityTagsWithRealTags while trying to create a ObviviaDocument: " + ex.getMessage() );
									}
                  if ( subObviviaDoc != null )
  								{
  									Document subDoc = subObviviaDoc.getDocument();
  									if ( subDoc != null )
  									{
  										Element rootEle = subDoc.getRootElement();
                      if ( rootEle != null )
                      {
                        // Set the elmement name in the target doc "replace" tag
                        current.setName( rootEle.getName() );
                        // Set an attribute in the tag we're replacing for the next stage
                        current.setAttribute( "obvivia.subcomponentload", "yes" );
                        // Parse the sub-document for attachments
  											String[] errors = new String[1];
  	                  // The errors array is filled in by the callee but is not read afterwards.
  	                  _dataService.parseImageForAttachments( _loadView, _obviviaDoc.getId(), subObviviaDoc, false, errors );                          
                      }
                    }
                  }
                }
              }
            }
        	}
        }
      }
    }
  }
}
