package com.magic.client.model;

/**
 * A model whose records may be marked as the main one; its Meta gets a mainRecord field.
 */
public interface OwnedModel {
	Boolean getMainRecord();

	void setMainRecord(Boolean mainRecord);
}
