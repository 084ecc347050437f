package com.obvivia.processing.processor;

import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaLoadView;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Flags that this processor runs neither as a pre-process nor as a post-process.
 */
public class AfterPlacementProcessor extends ObviviaBaseProcessor implements ObviviaProcessor {
  
  
  public void processPersistElement(ObviviaEditView _design, Element _element) {
    
  }
  
  public boolean getIsPreProcess() {
    return false;
  }
  
  public boolean getIsPostProcess() {
    return false;
  }
  
  /**
   * Looks up the special placement of the element on the load view and changes nothing else here.
   */
  public void processConformElement(ObviviaLoadView _design, Element _element) {
    
    
    _design.findSpecialPlacement(_element);
    
    // Determine if this Element needs to look for special placement instructions
    // Set some information if necessary
    
  }
  
  public void processConformAttribute(ObviviaLoadView _design, Attribute _attribute) {
    
  }
}
