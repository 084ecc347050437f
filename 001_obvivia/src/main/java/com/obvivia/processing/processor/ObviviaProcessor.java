package com.obvivia.processing.processor;

import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaException;

import org.jdom.Attribute;
import org.jdom.Element;

// This interface should be implemented by any processor that runs on parts of a view.

public interface ObviviaProcessor {
  
  
  // Processes an element of a conformed ObviviaLoadView.
  public void processConformElement(ObviviaLoadView _design, Element _element) throws ObviviaException;
  
  // Processes an attribute of a conformed ObviviaLoadView.
  public void processConformAttribute(ObviviaLoadView _design, Attribute _attribute) throws ObviviaException;
  
  // Processes an element when it is persisted from a ObviviaEditView.
  public void processPersistElement(ObviviaEditView _design, Element _element) throws ObviviaException;
  
  // Flags that indicate whether this processor runs before or after ObviviaNodes are created
  public boolean getIsPreProcess();
  /**
   * These two flags decide whether the processor runs before or after ObviviaNodes are created.
   */
  public boolean getIsPostProcess();
}
