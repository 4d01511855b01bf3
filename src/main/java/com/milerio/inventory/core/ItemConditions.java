/*
 * Gives, for each field index, the filter conditions to apply, each a comparison Type paired with
 * a value; Type also tells how comparisons relate and which bound a comparison sets.
 */
package com.milerio.inventory.core;

import java.util.Enumeration;

public interface ItemConditions
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// ENUM INTERNAL CLASSES
	///////////////////////////////////////////////////////////////////////////////////////////////

	public enum Type
	{
		NULL, NOT_NULL, NOT_EQUALS, EQUALS, EQUALS_GREATER, EQUALS_LESS, GREATER, LESS;

		/**
		 * True when this equals other or is listed under other: EQUALS and GREATER are both
		 * included in EQUALS_GREATER, and EQUALS_GREATER in GREATER; NULL, NOT_NULL and NOT_EQUALS
		 * only include themselves.
		 */
		public boolean isIncluded(Type other)
		{
			if (this == other)
			{
				return true;
			}

			switch (other)
			{
				case GREATER:
					return this == EQUALS_GREATER;
				case EQUALS_GREATER:
					return (this == EQUALS) || (this == GREATER);
				case LESS:
					return this == EQUALS_LESS;
				case EQUALS_LESS:
					return (this == EQUALS) || (this == LESS);
				default:
					return false;
			}
		}

		public boolean isMinLimit()
		{
			return (this == EQUALS_GREATER) || (this == GREATER);
		}

		public boolean isMaxLimit()
		{
			return (this == EQUALS_LESS) || (this == LESS);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// INNER INTERFACES
	///////////////////////////////////////////////////////////////////////////////////////////////

	public interface Condition
	{
		public Type getConditionType();

		public Object getValue();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// ACCESSING
	///////////////////////////////////////////////////////////////////////////////////////////////

	public Enumeration<Condition> getConditions(int fieldIndex);
}
