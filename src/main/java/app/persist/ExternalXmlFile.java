package app.persist;

import license.LicenseException;
import android.content.Context;

import app.compat.FileUtils;
import app.compat.StorageUtils;
import app.log.Logger2;

import java.io.File;
import java.io.IOException;

public abstract class ExternalXmlFile extends XmlFileBase {

  /**
   * Synchronization states of external file against internal file.
   * 
   */
  public static enum SyncState {
    /**
     * External file has not been synchronized.
     */
    NotSynchronized,

    /**
     * External file was not available for synchronization.
     */
    NotApplicable,

    /**
     * External file was available and has been synchronized to internal file.
     */
    Synchronized
  }

  public boolean changed;
  public File externalFile;
  public File internalFile;

  /**
   * Name used for the stored state of the cached file.
   */
  public final String stateName;

  /**
   * Context used to resolve the files.
   */
  public final Context context;

  public CachedFileState state;

  /**
   * Files and state stay null until applyFileName() is called. The logger is used directly here
   * and must not be null.
   */
  public ExternalXmlFile(Context context, String fileName, String stateName, Logger2 logger) {
    super(logger);

    this.context = context;
    this.stateName = stateName;
    this.state = null;
    this.changed = false;

    logger.info("LIC: XMLFileBaseExt: file name='%s'", fileName);
  }

  public void applyFileName(String fileName) {
    this.logFormat("LIC: XMLFileBaseExt.applyFileName: file name='%s'", fileName);

    // A null name clears both files and the state, and getSyncState() then reports NotApplicable.
    if (fileName == null) {
      this.internalFile = null;
      this.externalFile = null;
      this.state = null;
    } else {
      this.internalFile = FileUtils.getInternalFile(context, fileName);

      resolveExternalFile();
      // The state tracks the external file, so its stored size and time describe the external
      // copy, not the internal one. Stored values are reread on each call.
      this.state = new CachedFileState(context, this.stateName, this.externalFile, logger);
      this.state.read();
    }
  }

  /**
   * Clears change state of file.
   */
  public void clearChanged() {
    this.changed = false;
  }

  public SyncState copyExternal() throws IOException {
    SyncState result = null;
    
    copyFiles();      
    result = SyncState.Synchronized;

    logDebug("LIC: XMLFileBaseExt.synchronizeFile: file synchronized.");

    return result;
  }

  /**
   * Copies the external file to the internal file.
   */
  public void copyFiles() throws IOException {
    FileUtils.copyFile(this.externalFile, this.internalFile);
  }


  /**
   * Deletes internal file if it exists.
   */
  public void deleteInternalFile() {
    if (hasInternalFile()) {
      this.logDebug("LIC: XMLFileBaseExt.deleteFiles: try to delete internal file.");
      
      if (!internalFile.delete()) {
        this.logWarn("Could not delete internal file '%s'.", internalFile.getAbsolutePath());
      }
    }
  }

  /**
   * Returns whether an external file exists.
   */
  public boolean hasExternalFile() {
    return externalFile != null && externalFile.exists();
  }

  /**
   * Returns whether an internal file exists.
   */
  public boolean hasInternalFile() {
    return internalFile != null && internalFile.exists();
  }

  /**
   * Deletes the external file if it is the file in the cache directory.
   */
  public void deleteExternalFile() {
    if (externalFile != null) {
      // internalFile is non-null whenever externalFile is, because both are set together. Only a
      // copy in the cache directory is deleted, and files in other locations are left alone.
      String name = internalFile.getName();
      File cacheFile = new File(context.getCacheDir(), name);

      if (cacheFile.equals(externalFile)) {
        externalFile.delete();
      }
    }
  }

  /**
   * Returns the absolute file path of the resolved external file, <b>null</b>
   * if the external file has not been resolved.
   */
  public String getExternalPath() {
    return externalFile == null ? null : externalFile.getAbsolutePath();
  }

  /**
   * Returns the absolute file path of the internal file, <b>null</b> if the
   * internal file has not been resolved.
   */
  public String getInternalPath() {
    return internalFile == null ? null : internalFile.getAbsolutePath();
  }

  public SyncState getSyncState() {
    return state == null ? SyncState.NotApplicable : state.getSyncState();
  }

  /**
   * Lookup order is the cache directory, then FileUtils.getExternalFile, then the legacy download
   * file if it exists. When none exists, externalFile keeps the non-existing path from
   * getExternalFile rather than null.
   */
  public void resolveExternalFile() {
    if (internalFile != null) {
      final String fileName = internalFile.getName();

      externalFile = new File(context.getCacheDir(), fileName);

      if (!externalFile.exists()) {
        externalFile = FileUtils.getExternalFile(context, fileName);
      }

      if (!externalFile.exists() && FileUtils.hasLegacyExternalStorage()) {
        File file = StorageUtils.getDownloadFile(fileName);

        if (file.exists()) {
          externalFile = file;
        }
      }
    } else {
      externalFile = null;
    }
  }
  
  /**
   * Returns whether the external file exists, its state is applicable and
   * either the internal file is missing or the external file differs in size
   * or modification time from the state of the last synchronization.
   */
  public boolean isExternalChanged() {
    boolean result = false;

    if (hasExternalFile()) {
      final boolean existsInternal = hasInternalFile();
      // state is non-null here because an existing external file implies applyFileName() created
      // it.
      final boolean applicable = state.getSyncState() != SyncState.NotApplicable;
      final boolean sizeChanged = externalFile.length() != state.getSize();
      final boolean timeChanged = externalFile.lastModified() != state.getLastModified();

      if (applicable) {
        logDebug("LIC: XMLFileBaseExt.isExternalFileChanged: File applicable.");

        if (!existsInternal) {
          logDebug("LIC: XMLFileBaseExt.isExternalFileChanged: No internal file.");
        } else if (sizeChanged) {
          logDebug("LIC: XMLFileBaseExt.isExternalFileChanged: Size changed.");
        } else if (timeChanged) {
          logDebug("LIC: XMLFileBaseExt.isExternalFileChanged: Date changed.");
        }
      }

      // NotApplicable blocks any sync. Otherwise a missing internal file, or a size or time
      // differing from the last stored values, counts as a change. A fresh state stores 0 for
      // both.
      result = applicable && ((!existsInternal) || sizeChanged || timeChanged);
    } else {
      logDebug("LIC: XMLFileBaseExt.isExternalFileChanged: No external file.");
    }

    return result;
  }
  
  public boolean hasAnyFile() {
    return hasInternalFile() || hasExternalFile();
  }

  /**
   * Returns whether data has been marked as changed or the external file has
   * changed.
   */
  public boolean needsSync() {
    return changed || isExternalChanged();
  }

  /**
   * Marks the data as changed.
   */
  public void markChanged() {
    this.changed = true;
  }


  /**
   * Synchronizes external with internal file if external file has changed.
   * 
   * @throws IOException
   */
  public SyncState synchronizeFile() throws IOException {
    // Both files must be resolved; a null file name in applyFileName() makes this throw.
    String externalPath = externalFile.getAbsolutePath();

    logDebug("LIC: XMLFileBaseExt.synchronizeFile: IN");
    logFormat("LIC: XMLFileBaseExt.synchronizeFile: internal='%s'", internalFile.getAbsolutePath());
    logFormat("LIC: XMLFileBaseExt.synchronizeFile: external='%s'", externalPath);

    if (isExternalChanged()) {
      // copyExternal() either returns Synchronized or throws. On an IOException the state is not
      // written and the data is not marked as changed.
      SyncState syncState = copyExternal();

      // This must come before state.write(), which reads the file's time. The stored time then
      // matches the file, and the next isExternalChanged() sees no change.
      externalFile.setLastModified(System.currentTimeMillis());
      state.write(syncState);
      
      markChanged();
    } else {
      logDebug("LIC: XMLFileBaseExt.synchronizeFile: external file not changed");
    }

    return getSyncState();
  }
    
  /**
   * Clears changed status after successful reading.
   */
  @Override
  public void readXml(String fileName) throws LicenseException {
    // The changed flag is cleared only when reading succeeds without an exception.
    super.readXml(fileName);
    
    clearChanged();
  }
  
  
  
  
}
