package app.items;

/**
 * Status of items
 */
public enum ItemStatus 
{
	/**
	 * TransferType.toStatus maps transfers onto a subset of these statuses.
	 */
	NEW_MANUAL,
	NEW_IMPORT,
	IMPORTED,
	EXPORTED,
	CHECKED,
	MODIFIED,
	QUANTITY,
	FLAGGED;
}
