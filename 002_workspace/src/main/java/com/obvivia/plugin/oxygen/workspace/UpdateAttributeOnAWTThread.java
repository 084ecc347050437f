package com.obvivia.plugin.oxygen.workspace;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * Runnable that sets an attribute of an element through the document controller (and so through
 * the document filter); the actions run it on the event dispatch thread.
 */
public class UpdateAttributeOnAWTThread implements Runnable {

	private AuthorDocumentController controller=null;
	private String attributeName=null;
	private AttrValue attributeValue=null;
	private AuthorElement element=null;

	/**
	 * No argument is checked here; a null controller or element fails only when run() is called,
	 * on the thread that runs it.
	 */
	public UpdateAttributeOnAWTThread(AuthorDocumentController docController, String attrName, AttrValue attrValue, AuthorElement elem){
		controller=docController;
		attributeName=attrName;
		attributeValue=attrValue;
		element=elem;
	}

	@Override
	public void run() {
		controller.setAttribute(attributeName, attributeValue, element);
	}

}
