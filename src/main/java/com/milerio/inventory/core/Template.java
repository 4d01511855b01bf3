package com.milerio.inventory.core;

import com.milerio.commons.util.Converter;
import com.milerio.commons.util.ConverterException;
import com.milerio.commons.util.DateFormats;

/**
 * Common interface for all classes implementing item data model
 */
public interface Template
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// TEMPLATE FIELD TYPES
	///////////////////////////////////////////////////////////////////////////////////////////////

	public enum DataType
	{
		BOOLEAN, TEXT, INTEGER, DECIMAL, QUANTITY, DATE, DATE_EXPIRATION, TIME, TIMESTAMP, MULTIPLE_VALUE, IMAGE, IMAGEFILE, COLOR, PRICE;

		/**
		 * Returns true for types supporting maximum and minimum limits on item data.
		 */
		public boolean areLimitsSupported(Content content)
		{
			// A field with a specific content never takes limits, even when its type is numeric.
			// Null content counts as GENERIC.
			if ((content != null) && (content != Content.GENERIC))
			{
				return false;
			}

			switch (this)
			{
				case PRICE:
				case QUANTITY:
				case DECIMAL:
				case INTEGER:
					return true;

				default:
					return false;
			}
		}

		/**
		 * Get a textual representation of the given object of the same type
		 */
		public String getTextValue(Object value)
		{
			// Null in, null out, for every type.
			if (value == null)
			{
				return null;
			}

			// For a non-null value this never throws: any conversion failure is printed and
			// value.toString() is returned instead.
			try
			{
				long timestamp;
				switch (this)
				{
					case DATE:
					case DATE_EXPIRATION:
					case TIMESTAMP:
						timestamp = Converter.toTimestamp(value);
						return DateFormats.formatTimestamp(timestamp);

					case TIME:
						timestamp = Converter.toTimestamp(value);
						return Converter.TIME_FORMAT.format(timestamp);

					case IMAGE:
						if (value != null)
						{
							return "Not yet supported";
						}
						return null;

					case IMAGEFILE:
						return Converter.toText(value);

					default:
						return Converter.toText(value);
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				return value.toString();
			}
		}

		/**
		 * Checks the value for that type and returns it as the corresponding Java type. Throws an
		 * exception if the data type is not supported or it can't convert the value to the given
		 * data type.
		 * 
		 * @throws ConverterException
		 */
		public Object validate(Object value) throws ConverterException
		{
			// Every current constant has a case, so the default is reached only by a constant
			// added without one. PRICE, QUANTITY and DECIMAL all come back as Converter.toDecimal
			// results. All four date and time types come back as Converter.toTimestamp results.
			switch (this)
			{
				case BOOLEAN:
					return Converter.toBoolean(value);

				case TEXT:
					return Converter.toText(value);

				case PRICE:
				case QUANTITY:
				case DECIMAL:
					return Converter.toDecimal(value);

				case INTEGER:
					return Converter.toInteger(value);

				case DATE_EXPIRATION:
				case DATE:
				case TIMESTAMP:
				case TIME:
					return Converter.toTimestamp(value);

				case IMAGE:
					return Converter.toImage(value);

				case IMAGEFILE:
					return Converter.toText(value);

				case MULTIPLE_VALUE:
					return Converter.toText(value);

				case COLOR:
					return Converter.toText(value);

				default:
					throw new ConverterException("Unsupported type " + super.name(), value);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Template CONTENTS
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * All fields are either GENERIC or assigned to one of the names listed here
	 */
	public enum Content
	{
		UID, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, ORIGIN, KEY, TOTAL_QUANTITY, DESCRIPTION, NOTE, TAGS, CHECKS_STATE, GENERIC;

		/**
		 * UID, ORIGIN and both timestamps default to hidden. Every other content, GENERIC
		 * included, defaults to editable.
		 */
		public Access getDefaultAccess()
		{
			switch (this)
			{
				case TIMESTAMP_CREATED:
				case TIMESTAMP_MODIFIED:
				case ORIGIN:
				case UID:
					return Access.HIDDEN;

				default:
					return Access.EDITABLE;
			}
		}

		/**
		 * Only the two timestamps and TOTAL_QUANTITY get a non-text default type.
		 */
		public DataType getDefaultDataType()
		{
			switch (this)
			{
				case TIMESTAMP_CREATED:
				case TIMESTAMP_MODIFIED:
					return DataType.TIMESTAMP;

				case TOTAL_QUANTITY:
					return DataType.DECIMAL;

				default:
					return DataType.TEXT;
			}
		}

		/**
		 * UID is hidden by default yet has no default value. ORIGIN has one although its type
		 * defaults to TEXT.
		 */
		public boolean hasDefaultValue()
		{
			switch (this)
			{
				case TIMESTAMP_CREATED:
				case TIMESTAMP_MODIFIED:
				case TOTAL_QUANTITY:
				case ORIGIN:
					return true;

				default:
					return false;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Template FIELD ACCESS LEVELS
	///////////////////////////////////////////////////////////////////////////////////////////////

	public enum Access
	{
		EDITABLE, HIDDEN, READONLY
	};

	///////////////////////////////////////////////////////////////////////////////////////////////
	// FIELD OPTIONS INTERNAL INTERFACE
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * This interface defines the data items bound to a field having options
	 */
	public interface FieldOption
	{
		/** The key identifying the item */
		public Object getKey();

		/** The value of the option */
		public String getValue();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// TEMPLATE FIELDS INTERNAL INTERFACE
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * This interface defines the description of a data item associated to an item.
	 */
	public interface TemplateField
	{
		/** The name of the field */
		public String getName();

		public String getDescription();

		/** The content assigned to the field */
		public Content getContent();

		/**
		 * The default value of the field
		 */
		public Object getDefaultValue();

		/**
		 * Whether the field is editable, hidden or readonly
		 */
		public Access getAccess();

		/** Whether the field is required */
		public boolean isRequired();

		/**
		 * The data type of the field
		 */
		public DataType getType();

		/**
		 * The data format of the field
		 */
		public String getFormat();

		/**
		 * The set of options defined for that field, used by {@link DataType#MULTIPLE_VALUE} types
		 */
		FieldOption[] getOptions();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Template PROPERTIES
	///////////////////////////////////////////////////////////////////////////////////////////////

	/** Return the name of the template */
	public String getName();

	/**
	 * Returns the number of fields declared by that template
	 */
	public int getFieldCount();

	/**
	 * Returns the field bound to the fieldIndex of that template
	 * 
	 * @param fieldIndex - the index of the field to be retrieved
	 * @return the field
	 */
	public TemplateField getField(int fieldIndex);

	/**
	 * Get the index of the column holding the given content.
	 */
	public int indexOfContent(Template.Content content);
}
