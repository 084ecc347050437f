/*
 * Supplies no-op defaults for every ObviviaProcessor method plus a holder for the data service, so
 * subclasses override only the handlers they need.
 */
package com.obvivia.processing.processor;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaException;

import org.jdom.Attribute;
import org.jdom.Element;

/** Base class for Obvivia load and edit processors
  * 
  */
public class ObviviaBaseProcessor implements ObviviaProcessor {
  
  /**
   * Stays null until setDataServiceAPI is called; subclasses reach it through this protected
   * field.
   */
  protected DataService dataAPI;
  
  /** Sets the data service. **/
  public void setDataServiceAPI(DataService _dataAPI) {
    this.dataAPI = _dataAPI;
  }
  
  public void processConformElement (ObviviaLoadView _design, Element _element) throws ObviviaException {
  }
  
  public void processPersistElement (ObviviaEditView _design, Element _element) throws ObviviaException {
  }
  
  public void processConformAttribute(ObviviaLoadView _design, Attribute _attribute) throws ObviviaException {
    
  }
  
  /**
   * Both phase flags default to false.
   */
  public boolean getIsPreProcess() {
    return false;
  }
  
  public boolean getIsPostProcess() {
    return false;
  }
  
}
