package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.processor.DeleteProcessor;


/**
 * If the reference check passes deletes the component and primary entityfor the content of the
 *	identified  attribute
 * <p>
 *
 * @package	com.obvivia.processing.options
 * @see		com.obvivia.design.ObviviaEditView
 * @see		com.obvivia.processing.processor.DeleteProcessor
 */

public class delete_attribute_index extends attribute_to_component_index_edit {

    /**
     * Removes the index entry whose primary text equals the deleted entity's attribute value, then
     * removes that primary once it has no children left.
     */
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

    		//look for the event
    		CheckOptionEventSupport(

    				"delete_attribute_index", "post_delete", _data);

        //check the processing option parameters
        CheckOptionParameters( "delete_attribute_index", _data, 140);


        //takes the location attribute and then matches an entity and then finds the component in the index product

        //the ProcessingOptionData object has the entity being deleted and the attribute
       com.obvivia.design.ObviviaParameters params = _data.getProcessintOption().getParameters();

       if(params != null ){

		        //we need the attribute whose value identifies the index entry
		        com.obvivia.design.ObviviaParameter paramName = params.getNewStyleParameterByName("attribute name");

		        if(paramName != null)
		        {
				// The "attribute name" value is an attribute id, used as a Double key into the
				// entity's attribute table.
				String attrIdString = paramName.getValue();

				if(attrIdString != null && attrIdString.length() > 0)
				{
					//now find the attribute in the hashTable to get its value, we need to pass the tests
					java.util.Hashtable hashAttributes = _data.getObviviaEntity().getAttributes();

					if(hashAttributes != null){

						com.obvivia.design.ObviviaEntityAttribute entityAttr = (com.obvivia.design.ObviviaEntityAttribute)hashAttributes.get(new Double(attrIdString));


						if(entityAttr != null)
						{
							//we need the product_id of the index product
							com.obvivia.design.ObviviaParameter paramProduct = params.getNewStyleParameterByName("product");

							// "product" takes precedence, and "collection" is the fallback with
							// the same meaning.
							if(paramProduct == null) paramProduct = params.getNewStyleParameterByName("collection");

							//if we got one get its value and get the document
							if(paramProduct != null )
							{

								//the value of the argument is the product_id of the index product which we need
								String prodIdString = paramProduct.getValue();
								// A missing or non-numeric product value throws here, outside any
								// catch.
								Double prodId = new Double(prodIdString);

								//make a ObviviaDesignFactory to load the document if we need to
								com.obvivia.design.ObviviaDesignFactory vdf = new com.obvivia.design.ObviviaDesignFactory(	_data.getConnection(),
																					_data.getDataService());


								//make sure we have a good ObviviaDesignFactory
								if (vdf != null) {

									//load the index product
									com.obvivia.design.ObviviaEditView indexProducteditView = vdf.createSkeletalEditView(new Double(prodIdString));


									//get the primary component to work with
									if (indexProducteditView != null)
									{

										//finally we get the primary component of the edit view
										com.obvivia.design.ObviviaComponent primary = indexProducteditView.getRoot();

										//only continue if the index product has a primary component
										if (primary != null)
										{



											//get the value of the attribute so we can search
											String primaryText = entityAttr.getValue();

											//make sure we have text
											if (primaryText != null && primaryText.length() > 0)
											{

												//now find the matching primary entity in the index product
												Double primaryEntityId = findMatchingPrimary(

																		_data.getConnection(),
																		_data.getDataService(),
																		prodIdString,
																		primaryText);

												// Ids that are null or not positive mean no match,
												// so nothing is deleted.
												if(primaryEntityId != null && primaryEntityId.doubleValue() > 0)
												{

													//now find the matching child in the index product
													Double childEntityId = findMatchingChild(

																			_data.getConnection(),
																			_data.getDataService(),
																			prodId,
																			_data.getObviviaEntity(),
																			primaryEntityId);

													if(childEntityId != null && childEntityId.doubleValue() > 0)
													{


														//now delete the child entity --
														DeleteProcessor deleteProcessor = null;

														//we found the component-- delete it, then delete the primary

														try


														{


															//instantiate a delete processor object
															deleteProcessor = new DeleteProcessor(

																				indexProducteditView, //pass the design view
																				_data.getConnection(), //pass the connection
																				_data.getDataService());

															if (deleteProcessor != null)
															{

																// The child is deleted first so that the child count
																// below reflects its removal.
																deleteProcessor.deleteEntity(childEntityId);

																//If this was the last child of the primary then, delete it as well
																if( (_data.getDataService().getPersistProcessor().getEntityChildCount(primaryEntityId) ==0) )
																{

																	// The primary is removed only when it has no
																	// children left, so other entries under it keep it
																	// alive.
																	deleteProcessor.deleteEntity(primaryEntityId);
																}
															}
														}
														catch (Exception ex) { _data.getDataService().debugOut(ex);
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
		}
	}
}
