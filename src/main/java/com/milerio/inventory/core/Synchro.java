package com.milerio.inventory.core;

public interface Synchro
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	///////////////////////////////////////////////////////////////////////////////////////////////

	public enum Type
	{
		/** Export from database to file */
		EXPORT,

		/** Import from file to database */
		IMPORT,

		/** Manual action from view */
		MANUAL;

		/**
		 * Returns the instance for the given value or null if non is null or throws an exception if
		 * the value is out of bounds
		 */
		static public Type getInstance(Number value) throws Exception
		{
			if (value == null)
			{
				return null;
			}

			// Lookup is by ordinal: 0 is EXPORT, 2 is MANUAL, and 3 or more throws. intValue
			// truncates fractions, so 1.5 gives IMPORT. Reordering constants changes the mapping.
			Type[] list = values();
			int index = value.intValue();
			if ((index < 0) || (index >= list.length))
			{
				throw new Exception("Invalid type index " + index);
			}

			return list[index];
		}

		/**
		 * Return the ItemLog.Event of that type
		 */
		public ItemLog.Event getItemLogEvent(boolean isNewItem)
		{
			// New items from EXPORT and from IMPORT both log NEW_IMPORT; only MANUAL logs
			// NEW_MANUAL.
			switch (this)
			{
				case EXPORT:
					return (isNewItem ? ItemLog.Event.NEW_IMPORT : ItemLog.Event.EXPORTED);
				case IMPORT:
					return (isNewItem ? ItemLog.Event.NEW_IMPORT : ItemLog.Event.IMPORTED);
				case MANUAL:
					return (isNewItem ? ItemLog.Event.NEW_MANUAL : ItemLog.Event.CHECKED);
			}

			// Reached only by a constant added without a case.
			return null;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// DATA ACCESSORS
	///////////////////////////////////////////////////////////////////////////////////////////////

	/** Returns the type of that synchronization */
	public Type getType();

	/** The template entry at synchronization time */
	public Registry.Entry<Template> getTemplate();
}
