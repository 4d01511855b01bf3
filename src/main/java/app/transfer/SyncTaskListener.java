package app.transfer;

/**
 * What runs a synchronization task hands to it. The tasks take no calls from it.
 */
public interface SyncTaskListener {
}
