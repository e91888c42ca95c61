package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Storage accessor for BlobEntity items. Inserts return generated ids, and deleteItems returns an
 * int.
 */
public interface ItemStore {

    /**
     * @return list of all items from the storage
     */
    List<BlobEntity> getItems();

    /** Clean up storage */
    void clear();

    /**
     * Add a new item into the database.
     *
     * @param item
     *            the input data.
     * @return the id of the newly inserted data.
     */
    long insertItem(BlobEntity item);

    /**
     * Remove items from the database.
     *
     * @param item
     *            the input data.
     */
    int deleteItems(final BlobEntity... item);

    /**
     * Add items into the database.
     *
     * @param items
     *            the input data.
     * @return the ids of the newly inserted data.
     */
    List<Long> insertItems(BlobEntity... items);

    /**
     * Update a item into the database.
     *
     * @param items
     *            the input data.
     */
    void updateItems(BlobEntity... items);
}
