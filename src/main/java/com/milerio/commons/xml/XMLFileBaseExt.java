package com.milerio.commons.xml;

import android.content.Context;

import com.milerio.android.util.FileUtils;
import com.milerio.commons.logger.LogChannel;

import java.io.File;
import java.io.IOException;

/** Extends {@link XmlFileBase}. */
abstract public class XMLFileBaseExt extends XmlFileBase {

    // external file
    private File externalFile;
    // internal copy of the external file
    private File internalFile;
    // key passed to the SyncRecord
    private String settingsKey;
    private Context context;
    private SyncRecord syncRecord;
    private boolean changed;

    // result of synchronizeFile
    public enum SynchronizationState {
        NotSynchronized,
        NotApplicable,
        Synchronized
    };

    /**
     * Creates a XML file access object.
     * 
     * @param fileName
     *            the path name of XML file
     * @param settingsKey
     *            the key passed to the synchronization record
     */
    protected XMLFileBaseExt(Context context, String fileName, String settingsKey, LogChannel log) {
        super(log);

        this.context = context;
        this.settingsKey = settingsKey;
        this.syncRecord = null;

        changed = false;

        log.debug("LIC: XMLFileBaseExt: file name='%s'", fileName);
    }

    /**
     * A null name drops both files and the record, so the state reads NotApplicable and neither
     * file is reported as existing.
     */
    protected void applyFileName(String fileName) {
        traceFormat("LIC: XMLFileBaseExt.applyFileName: file name='%s'", new Object[]{fileName});
        if (fileName == null) {
            externalFile = null;
            internalFile = null;
            syncRecord = null;
        } else {
            externalFile = FileUtils.getExternalFile(fileName);
            internalFile = FileUtils.getInternalFile(context, fileName);

            // The record is keyed by settingsKey and loaded at once, so later checks compare
            // against the stored length and timestamp.
            syncRecord = new SyncRecord(context, settingsKey, externalFile, this.logger);
            syncRecord.load();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.commons.xml.XmlFileBase#setFileName(java.lang.String)
     */
    @Override
    public void setFileName(String fileName) throws XMLFileException {
        // The changed flag is reset only after the base class has accepted the new name.
        super.setFileName(fileName);
        clearChanged();
    }

    public void clearChanged() {
        changed = false;
    }

    protected void markChanged() {
        changed = true;
    }

    /**
     * @return {@link SynchronizationState.Synchronized}
     */
    protected SynchronizationState performSynchronization() throws IOException {
        copyExternalToInternal();
        trace("LIC: XMLFileBaseExt.synchronizeFile: file synchronized.");
        return SynchronizationState.Synchronized;
    }

    protected void copyExternalToInternal() throws IOException {
        FileUtils.copyFile(externalFile, internalFile);
    }

    /**
     * Try to delete internal file.
     */
    protected void deleteInternalFile() {
        boolean wasDeleted;

        if (hasInternalFile()) {
            trace("LIC: XMLFileBaseExt.deleteFiles: try to delete internal file.");
            wasDeleted = internalFile.delete();
            if (!wasDeleted)
                warn("Could not delete internal file '%s'.", internalFile.getAbsolutePath());
        }
    }

    /**
     * @return a boolean value indicating if the external file of the object exists.
     */
    public boolean hasExternalFile() {
        return externalFile != null && externalFile.exists();
    }

    /**
     * @return a boolean value indicating if the internal file of the object exists.
     */
    public boolean hasInternalFile() {
        return internalFile != null && internalFile.exists();
    }

    /**
     * @return the absolute external path
     */
    protected String getExternalPath() {
        return externalFile == null ? null : externalFile.getAbsolutePath();
    }

    /**
     * @return the absolute internal path
     */
    public String getInternalPath() {
        return internalFile == null ? null : internalFile.getAbsolutePath();
    }

    public SynchronizationState getSynchronizationState() {
        return syncRecord == null ? SynchronizationState.NotApplicable : syncRecord.getState();
    }

    /**
     * @return a boolean value indicating if the external file of the object is available and was modified or its size has changed.
     */
    protected boolean isExternalFileChanged() {
        boolean fileChanged = false;

        if (!hasExternalFile())
            trace("LIC: XMLFileBaseExt.isExternalFileChanged: No external file.");
        else {
            boolean hasLicenseFileInstalled = hasInternalFile();
            // Checked before use; an external file only exists here after a non-null name, which
            // also creates the record.
            boolean fileApplicable = syncRecord.getState() != SynchronizationState.NotApplicable;
            boolean fileSizeChanged = externalFile.length() != syncRecord.getFileLength();
            boolean fileDateChanged = externalFile.lastModified() != syncRecord.getLastModified();

            if (fileApplicable) {
                trace("LIC: XMLFileBaseExt.isExternalFileChanged: File applicable.");
                if (!hasLicenseFileInstalled)
                    trace("LIC: XMLFileBaseExt.isExternalFileChanged: No internal file.");
                else if (fileSizeChanged)
                    trace("LIC: XMLFileBaseExt.isExternalFileChanged: Size changed.");
                else if (fileDateChanged)
                    trace("LIC: XMLFileBaseExt.isExternalFileChanged: Date changed.");
            }
            if (fileApplicable && (!hasLicenseFileInstalled || fileSizeChanged || fileDateChanged))
                fileChanged = true;
        }
        return fileChanged;
    }

    /**
     * @return a boolean value indicating if an external or an internal file of this object exists.
     */
    protected boolean hasAnyFile() {
        return hasInternalFile() || hasExternalFile();
    }

    /**
     * @return a boolean value indicating if the object needs synchronization.
     */
    public boolean needsSynchronization() {
        // Stays true after a synchronization until clearChanged is called.
        return changed || isExternalFileChanged();
    }

    /**
     * If external file does not exist or was not changed then do nothing.<br>
     * <br>
     * Otherwise perform custom synchronization, which is the copying of the external file to the internal
     * by default.
     * 
     * @return {@link SynchronizationState.NotApplicable},<br>
     *         {@link SynchronizationState.NotSynchronized} or<br>
     *         {@link SynchronizationState.Synchronized}.
     * @throws IOException
     *             If any Exception occurs during performing synchronization.
     */
    public SynchronizationState synchronizeFile() throws IOException {
        // Requires a non-null file name to have been applied; both file paths are used directly.
        String absExternalPath = externalFile.getAbsolutePath();

        trace("LIC: XMLFileBaseExt.synchronizeFile: IN");
        traceFormat("LIC: XMLFileBaseExt.synchronizeFile: internal='%s'", new Object[]{internalFile.getAbsolutePath()});
        traceFormat("LIC: XMLFileBaseExt.synchronizeFile: external='%s'", new Object[]{absExternalPath});

        if (isExternalFileChanged()) {
            SynchronizationState synchRes = performSynchronization();
            // The external timestamp is touched before the record is updated, and only after the
            // copy succeeded.
            externalFile.setLastModified(System.currentTimeMillis());
            syncRecord.update(synchRes);
            // Flags the object so needsSynchronization reports true even once the files match the
            // record.
            markChanged();
        } else
            trace("LIC: XMLFileBaseExt.synchronizeFile: external file not changed");
        return getSynchronizationState();
    }
}
