/*
 * Keeps the recorded size, last-modified time, initialized flag and synchronization state of one
 * file in SharedPreferences named after the package plus stateName. read loads these fields from
 * the preferences, and write takes size and time from the file itself before storing them. When
 * the context is null, prefs stays null, so read leaves the fields as they are and write only
 * updates the in-memory fields.
 */
package app.persist;

import android.content.Context;
import android.content.SharedPreferences;

import app.compat.ParseUtil;
import app.log.Logger2;
import app.persist.ExternalXmlFile.SyncState;

import java.io.File;

/**
 * Holds some state information of a possibly cached file.
 */
public class CachedFileState {
	public final SharedPreferences prefs;
	public Logger2 logger = null;
	public File file;

	public boolean initialized = false;
	public long size = 0;
	public long lastModified = 0;
	public SyncState syncState = SyncState.NotSynchronized;

	public CachedFileState(Context context, String stateName, File file, Logger2 logger) {
		setLogger(logger);
		setFile(file);
		
		if(context == null) {
		  this.prefs = null;
		} else {
  		// Example: package "com.example" and state "lic" give the preference file
  		// "com.example.lic".
  		String name = context.getPackageName() + '.' + stateName;
  		logger.debug("CachedFileState: state file name='%s'", name);
  		this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		}
	}
	
	public long getLastModified() {
		return lastModified;
	}

	public long getSize() {
		return size;
	}

	public SyncState getSyncState() {
		return syncState;
	}

	public void read() {
    if(prefs != null) {
  		this.initialized = prefs.getBoolean("init", false);
  		this.size = prefs.getLong("size",0);
  		this.lastModified = prefs.getLong("lastModified",0);
  		// A missing or unrecognized stored name is parsed with NotSynchronized passed as the
  		// fallback value.
  		this.syncState = ParseUtil.parseEnum(SyncState.class, prefs.getString("syncState", null), SyncState.NotSynchronized);
  		logger.debug("CachedFileState.read: initialized='%b'", initialized);
  		logger.debug("CachedFileState.read: file size='%d'", size);
  		logger.debug("CachedFileState.read: last modified='%d'", lastModified);
  		logger.debug("CachedFileState.read: synchronization state='%s'", syncState);
    }
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setLogger(Logger2 logger) {
		this.logger = logger;
	}

	public void write(SyncState syncState) {
		this.initialized = true;
		// File.length and File.lastModified return 0 for a file that does not exist, so those
		// zeros are what gets stored.
		this.size = file.length();
		this.lastModified = file.lastModified();
		this.syncState = syncState;

		if(prefs != null) {
  		final SharedPreferences.Editor e = prefs.edit();
  
  		e.putBoolean("init", this.initialized);
  		e.putLong("size", this.size);
  		e.putLong("lastModified", this.lastModified);
  		e.putString("syncState", ParseUtil.enumName(this.syncState));
  		// apply updates the in-memory preferences at once and writes them to disk in the
  		// background.
  		e.apply();
  
  		logger.debug("CachedFileState.write: initialized='%b'", initialized);
  		logger.debug("CachedFileState.write: file size='%d'", size);
  		// %tc formats the long millisecond value as a full date and time, unlike the plain %d used
  		// in read.
  		logger.debug("CachedFileState.write: last modified='%tc'", lastModified);
  		logger.debug("CachedFileState.write: synchronization state='%s'", this.syncState);
		}		
	}
}
