/*
 * Keeps a local DataStorage in step with a server through SYNC calls on a RemoteService. Each
 * synchronize call builds one request from two static work lists, dirtyRegions sent as hash checks
 * and missingDataRegions requested as data, plus a request for objects above the highest known
 * update id. The response is applied under a storage update and an object-store lock, hashes are
 * compared only once no missing data is pending, and mismatched ranges are split or queued for
 * download. The lists and counters are static, so all instances share them until
 * clearTemporaryData resets them.
 */
package com.brinorio.remote;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.UserError;
import com.brinorio.data.DataStorage;
import com.brinorio.data.ObjectStore;
import com.brinorio.log.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SyncImplementation {
	
	private static Logger log = Logger.get("SynchronizeService");
		
	/**
	 * Ranges waiting for a hash comparison with the server; a mismatched range is replaced here by
	 * smaller sub-ranges.
	 */
	private static Vector<Message.ObjectRange> dirtyRegions = new Vector<Message.ObjectRange>();
	/**
	 * Ranges whose data must be fetched; an entry with end 0 is open-ended and stops the request
	 * loop in nextUpdateCheck.
	 */
	private static Vector<Message.ObjectRange> missingDataRegions = new Vector<Message.ObjectRange>();
	private static boolean initialSetup = false;
	/**
	 * Countdown to a full integrity check, which fires at 10; starting at 5, the first check comes
	 * five idle syncs later.
	 */
	private static int syncCounter = 5;
	private static int downloaded = 0;
	private static int remaining = 0;
	/**
	 * getNextUpdateId takes the larger of this and storage.lastUpdateId().
	 */
	private static long lastuid = 0;

	/**
	 * Resets the shared lists and counters; initialSetup keeps its value.
	 */
	public static void clearTemporaryData() {
		dirtyRegions.clear();
		missingDataRegions.clear();
	    syncCounter = 5;
	    downloaded = 0;
	    remaining = 0;
	    lastuid = 0;
	}
	
	private DataStorage storage;
	private RemoteService remote;

	public SyncImplementation(RemoteService remote) {
		this.remote = remote;
	}
	
	/**
	 * Half-open range over every id up to the next one, e.g. [0,42) when the highest known update
	 * id is 41.
	 */
	private Message.ObjectRange cycleRange () {
		Message.ObjectRange.Builder range = Message.ObjectRange.newBuilder();
		range.setStart(0);
		range.setEnd(getNextUpdateId());
		return range.build();
	}
	
	/**
	 * Must be called before synchronize, with an ObjectStore, since processData casts the storage
	 * to it.
	 */
	public void setDataStorage(DataStorage storage) {
		this.storage = storage;
	}
	
	/**
	 * A ConcurrentModificationException here reaches compareHashes, which aborts the remaining
	 * checks.
	 */
	private int calculateHash(Message.ObjectRange range) throws ConcurrentModificationException {
		long start = range.getStart();
		long end = range.getEnd();
		Message.RangeHash rh = storage.calculateHash(start, end);
		return rh.getHash();
	}
	
	private static String rangeString(Message.ObjectRange range) {
		return  "[" + range.getStart() + "," + range.getEnd() + ")";
	}

	/**
	 * The && short-circuits, so syncCounter only advances while both lists are empty; every dirty
	 * range, new or old, is sent as a hash check on each call.
	 */
	private void nextIntegrityCheck(Message.SyncRequest.Builder request) {
		// If there is no dirty region, start after the countdown
		if (dirtyRegions.isEmpty() && missingDataRegions.isEmpty() && ++syncCounter >= 10) {
			dirtyRegions.add(cycleRange());
		}
		for (Message.ObjectRange range : dirtyRegions) {
			request.addHashChecks(range);			
		}
	}

	/**
	 * Example: lastuid 40 and storage reporting 37 gives 41.
	 */
	private long getNextUpdateId() {
		long last = lastuid;
		long l = storage.lastUpdateId();
		if (l > last) {
			last = l;
		}		
		return 1 + last;
	}
	
	/**
	 * Every missing region is requested with initialSetup set, but the loop stops at the first
	 * open-ended one (end 0), and the new-object request is then left out.
	 */
	private void nextUpdateCheck(Message.SyncRequest.Builder request) {
		// Check for missing regions
		boolean openEnded = false;
		for (int i = 0; i < missingDataRegions.size(); i++) {
			Message.ObjectRange range = missingDataRegions.elementAt(i);
			Message.DataRequest.Builder dr = Message.DataRequest.newBuilder();
			dr.setRange(range);
			dr.setObjectLimit(250);
			dr.setInitialSetup(true);
			request.addDataRequests(dr);
			log.trace("Requesting remaining data on " + rangeString(range));
			if (range.getEnd() == 0) {
				openEnded = true;
				break;
			}
		}
		
		// Check for new objects if we are not waiting on an open ended request
		if (!openEnded) {
			// The update range sets only a start, asking for everything from nextId on; nextId 1
			// means neither source has an id above 0, which turns initialSetup on.
			long nextId = getNextUpdateId();
			Message.ObjectRange.Builder updateRange = Message.ObjectRange.newBuilder();
			updateRange.setStart(nextId);
			Message.DataRequest.Builder dr = Message.DataRequest.newBuilder();
			dr.setRange(updateRange);
			dr.setObjectLimit(250);
			if (nextId == 1) {
				initialSetup = true;
			}
			dr.setInitialSetup(initialSetup);
			request.addDataRequests(dr);
			log.trace("Requesting new objects on " + rangeString(updateRange.clone().build()));
		}
	}
	
	/***
	 * Update state for a dirty region, decide whether to break into smaller dirty regions
	 * or plan to pull all data in range.
	 * @param region
	 */
	private void checkDirtyRegion(Message.RangeHash region) {
		Message.ObjectRange range = region.getRange();
		List<Long> ranges = storage.splitRange(range.getStart(), range.getEnd(), 10, 15);
		
		// A split list of zero or one entries queues the whole range for download instead of
		// splitting it.
		if (ranges.size() <= 1) {
			missingDataRegions.add(range);
		} else {
			// Otherwise the first entry starts the first sub-range and the range end is appended,
			// so [0,100,200] for [0,300) yields dirty ranges [0,100), [100,200) and [200,300).
			long start = ranges.get (0);
			ranges.remove (0);
			ranges.add (range.getEnd());
			for (long end : ranges) {				
				Message.ObjectRange subRange = Message.ObjectRange.newBuilder()
					.setStart (start)
					.setEnd (end)
					.build ();
				dirtyRegions.add (subRange);
				start = end;
			}
		}
	}
	
	/**
	 * Adding 10 lets the countdown reach 10 at the next idle integrity check, forcing a full-range
	 * hash check.
	 */
	public SyncResult synchronize(boolean full) throws IOException, UserError {
		if (full) {
			syncCounter += 10;
		}
		return synchronize();
	}
	
	public SyncResult synchronize() throws IOException, UserError {
		log.info("Synchronizing");
				
		Message.SyncRequest.Builder request = Message.SyncRequest.newBuilder();
		nextIntegrityCheck(request);
		nextUpdateCheck(request);
		
		// Make request
		ByteString response = remote.call(Message.Request.Type.SYNC, request.build());
		Message.SyncResponse sr = Message.SyncResponse.parseFrom(response);
		
		return processResponse(sr);
	}
	
	private ObjectStore getObjectStore () {
		return (ObjectStore) storage;
	}
	
	/**
	 * Removes every entry with the same start and end, walking backwards so a removal doesn't
	 * shift indices still to be visited.
	 */
	private void removeRange(Vector<Message.ObjectRange> ranges, Message.ObjectRange range) {
		for (int i = ranges.size() - 1; i >= 0; i--) {
			Message.ObjectRange compare = ranges.get(i);
			if (compare.getStart() == range.getStart() && compare.getEnd() == range.getEnd()) {
				ranges.remove(i);
			}
		}
	}
	
	/**
	 * time is in milliseconds and the absolute gap in whole minutes may be at most 10; e.g. 15
	 * minutes off reports the time, more than 23 hours off reports the date.
	 */
	private void checkTime(long time) throws UserError {
		long current = System.currentTimeMillis();
		
		long diffMins = Math.abs((time - current) / 1000 / 60);
		if (diffMins > 10) {
			if (diffMins > (23 * 60)) {
				throw new UserError("Device date is incorrect, please set the date.");
			}
			
			throw new UserError("Device time is incorrect, please set the time.");
		}
	}
	
	private SyncResult processResponse(Message.SyncResponse sr) throws UserError {		
		
		Logger.SYSTEM.logStatus();
		
		if (sr.hasServerTime()) {
			// Server time arrives in seconds.
			checkTime(sr.getServerTime() * 1000);
		}
		
		SyncResult result = new SyncResult();
		
		// A response with no data and no hashes leaves all shared state alone and returns a result
		// with default values.
		if (sr.getDataCount() != 0 || sr.getHashesCount() != 0) {
			// remaining is rebuilt from this response alone, while downloaded keeps adding up
			// across passes until no missing data remains, so progress spans several syncs.
			remaining = 0;
			try {
				// finalizeUpdate runs even if applying the data throws.
				storage.startUpdate();
				processData(sr, result);
			} finally {
				storage.finalizeUpdate();
				log.trace("Finalized update");
			}
			result.setDownloadedObjects(downloaded);
			result.setRemainingObjects(remaining);
			
			// Hashes are compared only once every missing range has arrived; until then
			// dirtyRegions stays as it is and is sent again next time.
			if (missingDataRegions.isEmpty()) {
				initialSetup = false;
				remaining = 0;
				downloaded = 0;
				compareHashes(sr, result);
			}
			
			if (missingDataRegions.isEmpty() && dirtyRegions.isEmpty()) {
				result.setShouldSyncAgain(false);
				storage.clearRange(0, 0, null);
			} else {
				result.setShouldSyncAgain(true);
			}
		}
		return result;
	}
		
	private void processData(Message.SyncResponse sr, SyncResult result) {
		for (int i = 0; i < sr.getDataCount(); i++) {
			Message.DataResponse dr = sr.getData(i);
			Message.ObjectRange range = dr.getRange();
			
			remaining += dr.getRemainingObjects();
			downloaded += dr.getObjectsCount();
			
			String logMessage = "Received data on " + rangeString(range) + ", " + dr.getObjectsCount();
			if (dr.getMoreData()) {
				logMessage += " +" + dr.getRemainingObjects();
			}
			log.trace(logMessage);
			
			ObjectStore objectStore = getObjectStore();
			Hashtable<UUID, Boolean> dontClear = new Hashtable<UUID, Boolean>();
			// This local shadows the static lastuid; starting at start-1 makes a batch with no
			// objects resume at the same start.
			long lastuid = range.getStart()-1;
			
			// Only trace individual objects for small batches
			boolean trace = dr.getObjectsCount() < 10;
			
			// The exclusive lock covers only the loop applying objects and is released in finally.
			objectStore.exclusiveLock();
			try {
				for (int j = 0; j < dr.getObjectsCount(); j++) {
					Message.SyncObject object = dr.getObjects(j);
					UUID id = UUID.from(object.getId().toByteArray());
					
					if (object.getDeleted ()) {
						result.removedObjects++;
					}
					
					if (object.getDeleted()) {
						if (trace) {
							log.trace("Deleting " + object.getType() + " " + id);
						}
						storage.delete(object.getType(), id);
					} else {
						dontClear.put(id, true);
						
						if (trace) {
							log.trace("Updating " + object.getType() + " " + id + " " + object.getUpdateId());
						}
						
						Message.Item item;
						try {
							// A parse failure is logged and the object skipped, but its id stays
							// in dontClear and its update id still advances lastuid.
							item = Message.Item.parseFrom(object.getData());
							storage.update(object.getType(), id, item, object.getUpdateId(), object.getHash());
							result.receivedObjects++;
						} catch (InvalidProtocolBufferException e) {
							log.error("Error parsing message", e);
						}
						
					}
					if (object.getUpdateId() > lastuid) {
						lastuid = object.getUpdateId();													
					}
				}				
			} finally {
				objectStore.unlock();
			}
			
			if (lastuid > SyncImplementation.lastuid) {
				SyncImplementation.lastuid = lastuid;
			}
		
			// Open-ended ranges (end 0) are not cleared; bounded ones pass the ids of the
			// non-deleted objects received in this batch.
			if (range.getEnd () != 0) {
				storage.clearRange(range.getStart(), range.getEnd(), dontClear);
			}
			
			// The answered range leaves the list; with more data it returns with its start past
			// the highest update id seen, e.g. [0,500) with last id 249 becomes [250,500), and
			// syncCounter jumps so a full hash check follows once both lists empty.
			removeRange(missingDataRegions, range);
			
			if (dr.getMoreData()) {
				Message.ObjectRange newRange = Message.ObjectRange.newBuilder(range).setStart(lastuid + 1).build();
				missingDataRegions.add(newRange);
				syncCounter += 10;
			}
		}		
	}
	
	private void compareHashes(Message.SyncResponse sr, SyncResult result) {
		try {
			for (int i = 0; i < sr.getHashesCount(); i++) {
				Message.RangeHash hash = sr.getHashes(i);					
				Message.ObjectRange range = hash.getRange();
				log.trace("Calculating hash for the range " + rangeString(range));
				int localHash = calculateHash(hash.getRange());
				// The range leaves dirtyRegions whether or not it matched; a mismatch re-adds
				// smaller pieces or queues it for download.
				removeRange(dirtyRegions, range);
				
				if (localHash != hash.getHash()) {
					result.mismatchedHashChecks++;
					log.warn("Hash check failed for the range " + rangeString(range) + " " + localHash + " != " + hash.getHash() + " (" + hash.getObjectCount() + ")");
					initialSetup = false;
					checkDirtyRegion(hash);
				} else {
					result.matchedHashChecks++;
				}
			}
			
			// If we had hashes start the counter again
			if (sr.getHashesCount() > 0) {
				// Restarts the countdown, so the next full check comes after ten idle syncs.
				syncCounter = 0;
			}
		} catch (ConcurrentModificationException e) {
			log.trace("Data modified, aborting hash checks");
		}
	}
		
	@Override
	public String toString() {
		return "Synchronize Service";
	}
}
