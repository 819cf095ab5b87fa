/*
 * Declares the store operations a sync uses: the last update id, hashes over ranges given by start
 * and end, splitting and clearing such ranges, and applying received deletes and updates.
 */
package com.brinorio.data;

import com.brinorio.Message;
import com.brinorio.UUID;

import java.util.Hashtable;
import java.util.List;

/**
 * What a sync needs from the local store: update ids, range hashes, and applying received objects.
 */
public interface DataStorage {
  Message.RangeHash calculateHash(long start, long end);

  long lastUpdateId();

  List<Long> splitRange(long start, long end, int split, int minimum);

  void clearRange(long start, long end, Hashtable<UUID, ?> keep);

  void startUpdate();

  void finalizeUpdate();

  void delete(String type, UUID id);

  void update(String type, UUID id, Message.Item message, long uid, int hash);
}
