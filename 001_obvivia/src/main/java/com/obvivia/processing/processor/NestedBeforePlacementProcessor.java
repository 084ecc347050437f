/*
 * Implements every ObviviaProcessor method as a no-op: the conform, persist and attribute handlers
 * leave their input untouched and both phase flags return false, so running it changes nothing.
 */
package com.obvivia.processing.processor;

import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaLoadView;

import org.jdom.Attribute;
import org.jdom.Element;

public class NestedBeforePlacementProcessor extends ObviviaBaseProcessor implements ObviviaProcessor {
  
  
  public void processPersistElement(ObviviaEditView _design, Element _element) {
  }
  
  public void processConformAttribute(ObviviaLoadView _design, Attribute _attribute) {
    
  }
  
  public boolean getIsPreProcess() {
    return false;
  }

  public boolean getIsPostProcess() {
    return false;
  }

  public void processConformElement(ObviviaLoadView _design, Element _element) {

    // Nothing is moved for nested before placement.
    
  }
  
}
