/*
 * A content-tree node that can hold sub-groups and collections, and records both the content type
 * it belongs to and its parent group.
 */
package com.obvivia.design.content;

import java.util.Vector;

/***********
	The purpose of a collection group is to provide a hierarchy (object level tree) for Obvivia collections.

 *************/

public class CollectionGroup extends ContentType {

	private ContentType contentType = null;
	private CollectionGroup parentCollectionGroup = null;

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public CollectionGroup getParentCollectionGroup() {
		return parentCollectionGroup;
	}

	public void setParentCollectionGroup(CollectionGroup parentCollectionGroup) {
		this.parentCollectionGroup = parentCollectionGroup;
	}

	public void addGroup(CollectionGroup _group) {
		if (groups == null)
			groups = new Vector();
		groups.add(_group);
		// Unlike ContentType.addGroup, the child gets this group's content type rather than this
		// object. The value is copied once here, so a later setContentType on this group does not
		// reach children already added.
		_group.setContentType(getContentType());
		_group.setParentCollectionGroup(this);
	}

	public void addCollection(ObviviaCollection _collection) {
		if (collections == null)
			collections = new Vector();
		collections.add(_collection);
		_collection.setContentType(getContentType());
		_collection.setCollectionGroup(this);
	}


}
