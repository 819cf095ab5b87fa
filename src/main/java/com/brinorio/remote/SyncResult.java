/*
 * Collects the counters of one synchronization pass: SyncImplementation increments the protected
 * hash-check and object counts directly and sets progress and the sync-again flag through setters.
 */
package com.brinorio.remote;

public class SyncResult {
	
	protected int mismatchedHashChecks;
	protected int matchedHashChecks;
	protected int removedObjects;
	protected int receivedObjects;
	private int remainingObjects;
	private boolean shouldSyncAgain;
	private int downloadedObjects;
	
	@Override
	public String toString() {
		return "+" + receivedObjects + " -" + removedObjects + " H:" + mismatchedHashChecks + "," + matchedHashChecks;
	}

	/**
	 * Share of objects downloaded, e.g. 750 downloaded and 250 remaining gives 75; with nothing
	 * remaining it reports 100.
	 */
	public int getProgress() {
		if (remainingObjects > 0) {
			return downloadedObjects * 100 / (remainingObjects + downloadedObjects);
		}
		return 100;
	}

	public void setDownloadedObjects(int downloadedObjects) {
		this.downloadedObjects = downloadedObjects;
	}

	public void setRemainingObjects(int remainingObjects) {
		this.remainingObjects = remainingObjects;
	}

	public boolean isShouldSyncAgain() {
		return shouldSyncAgain;
	}

	public void setShouldSyncAgain(boolean shouldSyncAgain) {
		this.shouldSyncAgain = shouldSyncAgain;
	}
}
