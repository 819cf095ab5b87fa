/*
 * Stand-in for the backend server: its object store. Not the real backend; it keeps the objects
 * devices upload in memory and answers sync requests from them.
 */
package stubserver;

import com.brinorio.Message;
import com.google.protobuf.ByteString;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * The served objects, by id and by update id. Every change an upload makes to an object gives it
 * the next update id; a deleted object stays as a tombstone under its last update id, so devices
 * syncing past it learn of the delete. An object's hash is the CRC-32 of the Message.Item bytes
 * sent as its SyncObject data, so a device's SUM(hash) over a range matches {@link #sync}'s.
 */
class ServerStore {

	private static class StoredObject {
		ByteString id;
		String type;
		Map<String, Message.Attribute> attributes = new LinkedHashMap<String, Message.Attribute>();
		/** Relationship name to the related (left) object's id. */
		Map<String, ByteString> relationships = new LinkedHashMap<String, ByteString>();
		long updateId;
		int hash;
		boolean deleted;
		ByteString data;

		Message.SyncObject toSyncObject() {
			Message.SyncObject.Builder object = Message.SyncObject.newBuilder()
					.setId(id).setType(type).setUpdateId(updateId).setHash(hash);
			if (deleted) {
				object.setDeleted(true);
			} else {
				object.setData(data);
			}
			return object.build();
		}
	}

	private final Map<ByteString, StoredObject> objects = new HashMap<ByteString, StoredObject>();
	private final TreeMap<Long, StoredObject> byUpdateId = new TreeMap<Long, StoredObject>();
	private long lastUpdateId = 0;

	/**
	 * Applies an uploaded CRUD message: creates and updates merge the attributes they carry (an
	 * attribute without a value is kept that way, so devices clear it), deletes leave a tombstone,
	 * adds and clears set or remove the owning (right) object's relationship. Each object changed
	 * gets a new update id, in the order first changed.
	 */
	synchronized void apply(Message.CRUD crud) {
		Set<StoredObject> changed = new LinkedHashSet<StoredObject>();
		for (Message.Item item : crud.getCreateList()) {
			changed.add(write(item));
		}
		for (Message.Item item : crud.getUpdateList()) {
			changed.add(write(item));
		}
		for (Message.Item item : crud.getDeleteList()) {
			StoredObject object = objects.get(item.getId());
			if (object != null) {
				object.deleted = true;
				object.attributes.clear();
				object.relationships.clear();
				changed.add(object);
			}
		}
		for (Message.Relationship rel : crud.getAddList()) {
			StoredObject object = getOrCreate(rel.getRight(), rel.getType());
			object.relationships.put(rel.getName(), rel.getLeft());
			changed.add(object);
		}
		for (Message.Relationship rel : crud.getClearList()) {
			StoredObject object = objects.get(rel.getRight());
			if (object != null) {
				object.relationships.remove(rel.getName());
				changed.add(object);
			}
		}
		for (StoredObject object : changed) {
			byUpdateId.remove(object.updateId);
			object.updateId = ++lastUpdateId;
			if (object.deleted) {
				object.data = null;
				object.hash = 0;
			} else {
				object.data = serialize(object);
				CRC32 crc = new CRC32();
				crc.update(object.data.toByteArray());
				object.hash = (int) crc.getValue();
			}
			byUpdateId.put(object.updateId, object);
		}
	}

	private StoredObject write(Message.Item item) {
		StoredObject object = getOrCreate(item.getId(), item.getType());
		object.deleted = false;
		for (Message.Attribute attribute : item.getAttributeList()) {
			object.attributes.put(attribute.getName(), attribute);
		}
		for (Message.Relationship rel : item.getRelationshipList()) {
			if (rel.hasLeft()) {
				object.relationships.put(rel.getName(), rel.getLeft());
			}
		}
		return object;
	}

	private StoredObject getOrCreate(ByteString id, String type) {
		StoredObject object = objects.get(id);
		if (object == null) {
			object = new StoredObject();
			object.id = id;
			object.type = type;
			objects.put(id, object);
		}
		return object;
	}

	private static ByteString serialize(StoredObject object) {
		Message.Item.Builder item = Message.Item.newBuilder().setId(object.id).setType(object.type);
		item.addAllAttribute(object.attributes.values());
		for (Map.Entry<String, ByteString> rel : object.relationships.entrySet()) {
			item.addRelationship(Message.Relationship.newBuilder().setName(rel.getKey()).setLeft(rel.getValue()));
		}
		return item.build().toByteString();
	}

	/**
	 * Hash checks get the count and wrapping sum of the hashes of the live objects with update id
	 * in [start, end), bounds taken literally as SQLiteStore does. Data requests get the objects
	 * (tombstones included) with update id in [start, end), or from start on when end is 0, in
	 * update id order, at most object_limit of them (0: no limit), with the rest counted as
	 * remaining.
	 */
	synchronized Message.SyncResponse sync(Message.SyncRequest request, long serverTime) {
		Message.SyncResponse.Builder response = Message.SyncResponse.newBuilder().setServerTime(serverTime);
		for (Message.ObjectRange range : request.getHashChecksList()) {
			int count = 0;
			int hash = 0;
			for (StoredObject object : range(range.getStart(), range.getEnd())) {
				if (!object.deleted) {
					count++;
					hash += object.hash;
				}
			}
			response.addHashes(Message.RangeHash.newBuilder().setRange(range).setHash(hash).setObjectCount(count));
		}
		for (Message.DataRequest dataRequest : request.getDataRequestsList()) {
			Message.ObjectRange range = dataRequest.getRange();
			Collection<StoredObject> inRange = range.getEnd() == 0
					? byUpdateId.tailMap(range.getStart()).values()
					: range(range.getStart(), range.getEnd());
			int limit = dataRequest.getObjectLimit();
			Message.DataResponse.Builder data = Message.DataResponse.newBuilder().setRange(range);
			int remaining = 0;
			for (StoredObject object : inRange) {
				if (limit > 0 && data.getObjectsCount() >= limit) {
					remaining++;
				} else {
					data.addObjects(object.toSyncObject());
				}
			}
			data.setRemainingObjects(remaining).setMoreData(remaining > 0);
			response.addData(data);
		}
		return response.build();
	}

	private Collection<StoredObject> range(long start, long end) {
		if (end <= start) {
			return Collections.emptyList();
		}
		return byUpdateId.subMap(start, end).values();
	}
}
