package com.milerio.inventory.core;

/**
 * Entry of the item log.
 */
public interface ItemLog
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	///////////////////////////////////////////////////////////////////////////////////////////////

	public enum Event
	{
		/** A new item created manually */
		NEW_MANUAL,

		/** A new item created by synchronization */
		NEW_IMPORT,

		/** An existing item updated by synchronization */
		IMPORTED,

		/** An existing item updated by synchronization */
		EXPORTED,

		/** An existing item updated by synchronization */
		CHECKED,

		/**
		 * ItemsSets created and modified manually
		 */
		MODIFIED,

		/**
		 * Quantity changed manually
		 */
		QUANTITY,

		/** Flag or unflag the item */
		FLAGGED;

		/** Returns instance of a type for the given ordinal or null */
		static public Event getInstance(Number value) throws Exception
		{
			if (value == null)
			{
				return null;
			}

			// Lookup is by ordinal, so inserting or reordering constants changes what a number
			// yields. intValue truncates, so 2.9 gives IMPORTED. Anything below 0 or above 7
			// throws.
			Event[] list = values();
			int index = value.intValue();
			if ((index < 0) || (index >= list.length))
			{
				throw new Exception("Invalid " + ItemLog.class.getSimpleName() + " " + index);
			}

			return list[index];
		}

		public boolean isNewItem()
		{
			return (this == NEW_IMPORT) || (this == NEW_MANUAL);
		}
	}
}
