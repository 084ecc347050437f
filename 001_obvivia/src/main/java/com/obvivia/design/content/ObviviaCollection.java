/*
 * A document-type node of the content tree that holds one edit view and ordered lists of load and
 * extract views. It points back to the collection group and content type it was added under. Those
 * back-references are filled in by CollectionGroup.addCollection or ContentType.addCollection, not
 * by this class.
 */
package com.obvivia.design.content;

import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaExtractView;
import com.obvivia.design.ObviviaIdentifier;
import com.obvivia.design.ObviviaLoadView;

import java.util.Vector;

public class ObviviaCollection extends ObviviaIdentifier {

	// collection group where this document type belongs
	private CollectionGroup collectionGroup;
	/**
	 * When the collection is added through CollectionGroup.addCollection, this is copied from the
	 * group, so it is the type that group held at that moment, or null if it had none.
	 */
	private ContentType contentType;

	// edit view under this document type
	private ObviviaEditView editView;
	// load views under this document type
	private Vector loadViews = null;
	// extract views under this document type
	private Vector extractViews = null;

	private String name;
	private String abbreviation;

	/**
	 * Both view lists start empty and have no setter, so getLoadViews and getExtractViews never
	 * return null; editView stays null until set.
	 */
	public ObviviaCollection() {
		super();
		extractViews = new Vector();
		loadViews = new Vector();
	}

	public CollectionGroup getCollectionGroup() {
		return collectionGroup;
	}

	public void setCollectionGroup(CollectionGroup collectionGroup) {
		this.collectionGroup = collectionGroup;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public ObviviaEditView getEditView() {
		return editView;
	}

	public void setEditView(ObviviaEditView editView) {
		this.editView = editView;
	}

	public Vector getLoadViews() {
		return loadViews;
	}

	public Vector getExtractViews() {
		return extractViews;
	}

	public void AddLoadView(ObviviaLoadView _loadView) {
		if (loadViews == null)
			loadViews = new Vector(1);
		loadViews.add(_loadView);
	}

	public void AddExtractView(ObviviaExtractView _extractView) {
		if (extractViews == null)
			extractViews = new Vector(1);
		extractViews.add(_extractView);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

}
