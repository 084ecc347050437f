package com.obvivia.plugin.oxygen.workspace;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Runnable that puts an XML fragment in place of the offsets from beginOffset up to (not including)
 * endOffset, or only inserts it at beginOffset when replace is false, and puts the caret there; the
 * actions run it on the event dispatch thread.
 */
public class InsertXMLFragmentWithReplaceOnAWTThread implements Runnable {

	private AuthorDocumentController controller=null;
	private WSAuthorEditorPage page=null;
	private boolean replace=false;
	private int beginOffset,endOffset;
	private String xmlFragment=null;

	public InsertXMLFragmentWithReplaceOnAWTThread(AuthorDocumentController docController, WSAuthorEditorPage editorPage, boolean replaceRange,
												   int begin, int end, String fragment){
		controller=docController;
		page=editorPage;
		replace=replaceRange;
		beginOffset=begin;
		endOffset=end;
		xmlFragment=fragment;
	}

	@Override
	public void run() {
		try {
			// The delete's end offset is included, so it stops one short of endOffset. A delete the
			// document filter refuses leaves the document as it was.
			if(replace && endOffset>beginOffset && !controller.delete(beginOffset, endOffset-1))
				return;
			// For example, begin 10 and end 15 delete offsets 10 to 14 (five in all), and the
			// fragment goes in at 10. An end at or before begin deletes nothing.
			controller.insertXMLFragment(xmlFragment, beginOffset);
			// The caret goes to the start of the fragment.
			page.setCaretPosition(beginOffset);
		} catch (AuthorOperationException e) {
			// A failed insert is only printed, and the caret stays where it was.
			e.printStackTrace();
		}
	}

}
