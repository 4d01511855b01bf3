package com.milerio.inventory.core;

import com.milerio.commons.util.Converter;
import com.milerio.commons.util.ConverterException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * This class provides utility classes to manage item data described by a template: filter, check
 * constraints and manage multiple templates.
 */
public class TemplateAdapter2
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Mapping between two field of different templates
	 */
	public static class FieldMapping
	{
		/**
		 * Built from the target template. source and sourceIndex are a target-template field and
		 * its index. target and targetIndex are the source-template field with the same key, or
		 * null and -1 when none matches.
		 */
		private Template.TemplateField source;
		private Template.TemplateField target;
		private int targetIndex, sourceIndex;

		public FieldMapping(Template.TemplateField source, int sourceIndex)
		{
			this.source = source;
			this.sourceIndex = sourceIndex;
			this.target = null;
			this.targetIndex = -1;
		}

		public void setTarget(Template.TemplateField targetField, int index)
		{
			this.target = targetField;
			this.targetIndex = index;
		}

		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(source.getName());
			buffer.append("{" + sourceIndex);
			buffer.append("|" + source.getType());
			// Prints for example Qty{2|DECIMAL}=src=>{-1} for an unmatched field.
			buffer.append("}=src=>{" + targetIndex);
			if (target != null)
			{
				buffer.append("|" + target.getType());
			}
			buffer.append("}");
			return buffer.toString();
		}
	}

	/**
	 * A data row adapted to the target template, which can be matched against conditions
	 */
	public class FilteredRow implements DataRow
	{
		/**
		 * Wraps a row laid out like the source template and presents it in target-template order.
		 * result holds the outcome of the last matches call.
		 */
		private DataRow source;
		private Boolean result;

		public FilteredRow(DataRow source)
		{
			this.source = source;
			this.result = null;
		}

		/**
		 * Returns true if the row matches the specified filter. If the filter is null the
		 * conditions of the adapter are used
		 */
		public boolean matches(ItemConditions filter)
		{
			// Indexes are target-template indexes. The loop stops at the first failing field, and
			// a ConverterException counts as a failure rather than propagating.
			boolean ok = true;
			for (int i = 0; ok && (i < mappings.length); i++)
			{
				try
				{
					Enumeration<ItemConditions.Condition> conditions = null;
					if (filter != null)
					{
						conditions = filter.getConditions(i);
					}
					// Fall back to the conditions of the adapter if the filter has none for that field
					if ((conditions == null) && (TemplateAdapter2.this.conditions != null))
					{
						conditions = TemplateAdapter2.this.conditions.getConditions(i);
					}
					ok &= ConditionSet.matches(conditions, get(i));
				}
				catch (ConverterException ce)
				{
					ce.printStackTrace();
					ok = false;
				}
			}

			// From now on, get on the checks-state column reports this outcome instead of the
			// stored value.
			result = ok;
			return ok;
		}

		@Override
		public Object get(int index)
		{
			// Intercept filtered value
			if ((index == checksStateIndex) && (result != null))
			{
				// Only after matches has run: null for a matching row, 1 for a rejected one.
				return (result == Boolean.TRUE ? null : 1);
			}

			// Remap index
			FieldMapping mapping = null;
			if (index < mappings.length)
			{
				mapping = mappings[index];
			}

			// Return the value
			if ((source != null) && (mapping.targetIndex >= 0))
			{
				Object value = source.get(mapping.targetIndex);
				value = convertValue(mapping.source, mapping.target, value);
				return value;
			}
			// Reached for a null source row, or for a target field with no source match.
			return null;
		}
	}

	/**
	 * Exception thrown when source template don't cover all required keys
	 */
	public static class NoFieldsException extends Exception
	{
		private static final long serialVersionUID = 1L;
		private String columnsList;

		/**
		 * Lists the keys of template's fields that are absent from mapping. The constructor passes
		 * the source template with a map keyed by target-template keys. For example, source keys
		 * A,B,C against target key B give "A,C".
		 */
		public NoFieldsException(Template template, HashMap<String, FieldMapping> mapping)
		{
			super("Template " + template.getName());
			StringBuffer columns = new StringBuffer();
			for (int i = 0; i < template.getFieldCount(); i++)
			{
				String columnKey = TemplateAdapter2.getFieldKey(template.getField(i));
				if (!mapping.containsKey(columnKey))
				{
					columns.append((columns.length() == 0) ? "" : ",");
					columns.append(columnKey);
				}
			}
			columnsList = columns.toString();
		}

		/**
		 * @return the comma separated keys of the template columns without a mapping
		 */
		public String getColumnsList()
		{
			return columnsList;
		}
	}

	/**
	 * Exception thrown if a required field has invalid value
	 */
	public static class ItemValueException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		private Template.TemplateField field;
		private Template.DataType dataType;
		private Object value;

		public ItemValueException(Template.TemplateField field, Template.DataType dataType,
				Object value)
		{
			super("Invalid data value for column " + field.getName() + " (" + value + ")");
			this.field = field;
			this.dataType = dataType;
			this.value = value;
		}

		public Template.DataType getDataType()
		{
			return dataType;
		}

		public Template.TemplateField getField()
		{
			return field;
		}

		public Object getValue()
		{
			return value;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// FIELDS
	///////////////////////////////////////////////////////////////////////////////////////////////

	private Template template;
	private Template targetTemplate;
	private FieldMapping[] mappings;
	ItemConditions conditions;
	private int keyIndex;
	private int checksStateIndex;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructs an adapter from the source template and the current template
	 * 
	 * @param template - the source template
	 * @param targetTemplate - the current template
	 * @throws NoFieldsException
	 */
	public TemplateAdapter2(Template template, Template targetTemplate) throws NoFieldsException
	{
		this(template, targetTemplate, null);
	}

	/**
	 * Constructs an adapter from the source template and the current template; the given
	 * conditions are used by the filters if no other conditions are specified for a field.
	 * 
	 * @param template - the source template
	 * @param targetTemplate - the current template
	 * @param conditions - the available conditions
	 * @throws NoFieldsException - the key field is mandatory
	 */
	public TemplateAdapter2(Template template, Template targetTemplate, ItemConditions conditions)
			throws NoFieldsException
	{
		this.template = template;
		this.targetTemplate = targetTemplate;
		this.conditions = conditions;
		this.keyIndex = -1;
		// One mapping per target field, kept in target order.
		this.mappings = new FieldMapping[targetTemplate.getFieldCount()];
		this.checksStateIndex = targetTemplate.indexOfContent(Template.Content.CHECKS_STATE);

		// Key field defined by content
		String keyFieldName = null;

		// Initialize target mapping alone
		HashMap<String, FieldMapping> fields = new HashMap<String, FieldMapping>();
		for (int i = 0; i < mappings.length; i++)
		{
			// Get target field parameters
			Template.TemplateField field = targetTemplate.getField(i);
			// The first KEY field of the target template names the key. The source template is
			// consulted only when the target has none.
			String fieldName = getFieldKey(field);

			// Key fields defined by content
			if ((keyFieldName == null) && (field.getContent() == Template.Content.KEY))
			{
				keyFieldName = fieldName;
			}

			this.mappings[i] = new FieldMapping(field, i);
			// If target keys are duplicated, the later field replaces the earlier one in the map,
			// so only the later one can be matched.
			fields.put(fieldName, mappings[i]);
		}

		// Initialize target mapping by name
		for (int i = 0; i < template.getFieldCount(); i++)
		{
			// Get source field parameters
			Template.TemplateField field = template.getField(i);
			String fieldName = getFieldKey(field);

			// Key fields defined by content
			if ((keyFieldName == null) && (field.getContent() == Template.Content.KEY))
			{
				keyFieldName = fieldName;
			}

			// Match key with a field in the target template
			FieldMapping fieldInfo = fields.get(fieldName);
			// Source fields with no same-key target field are ignored. If several source fields
			// share a key, the last one wins the mapping.
			if (fieldInfo != null)
			{
				fieldInfo.setTarget(field, i);
				// keyIndex is the target-template index of the key field. It is set only once a
				// source field with the key name is found.
				if ((this.keyIndex < 0) && (keyFieldName != null) && fieldName.equals(keyFieldName))
				{
					this.keyIndex = fieldInfo.sourceIndex;
				}
			}
		}

		// If the key field is missed
		if (this.keyIndex < 0)
		{
			// Both templates must share the key field; otherwise construction fails and lists the
			// unmatched source columns.
			throw new NoFieldsException(template, fields);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC API
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Fill included fields with names from the source template and excluded fields with names from
	 * the target template
	 */
	public void compareFields(List<String> added, List<String> removed)
	{
		// removed gets the names of target fields with no source match. added gets the names of
		// source fields that no target field maps to. Both lists are appended to, never cleared.
		int srcSize = this.template.getFieldCount();
		int dstSize = this.targetTemplate.getFieldCount();

		// Key for each source field and whether is included in the target
		List<Integer> srcIds = new ArrayList<Integer>();
		for (int i = 0; i < srcSize; i++)
		{
			srcIds.add(i);
		}

		// Find removed fields and excluded source fields
		for (int i = 0; i < dstSize; i++)
		{
			int srcIndex = getSourceIndex(i);
			if (srcIndex == -1)
			{
				removed.add(this.mappings[i].source.getName());
			}
			else
			{
				// Null marks a source field as already mapped.
				srcIds.set(srcIndex, null);
			}
		}

		// Find included fields
		for (int i = 0; i < srcSize; i++)
		{
			Integer fieldId = srcIds.get(i);

			if (fieldId != null)
			{
				added.add(this.template.getField(i).getName());
			}
		}
	}

	/** Return the key field index on the target template */
	public int getKeyIndex()
	{
		return keyIndex;
	}

	/** Map targetIndex on the source template or -1 */
	public int getSourceIndex(int targetIndex)
	{
		// Returns -1 both for an out-of-range index and for a target field with no source match.
		if ((targetIndex < 0) || (targetIndex >= mappings.length))
		{
			return -1;
		}

		return mappings[targetIndex].targetIndex;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// UTILITIES
	////////////////////////////////////////////////////////////////////////////////////////////

	public static String getFieldKey(Template.TemplateField field)
	{
		// Use the column key if the field provides one
		String columnKey = null;
		// A column key, when present, takes precedence over the name. Fields with different names
		// but the same column key therefore map to each other.
		if (field instanceof ItemTemplate.ItemTemplateField)
		{
			columnKey = ((ItemTemplate.ItemTemplateField) field).getColumnKey();
		}

		// If not available use the name
		if (columnKey == null)
		{
			columnKey = field.getName();
		}

		return columnKey;
	}

	/**
	 * Creates the adapter to the given data row
	 * 
	 * @param row
	 * @return the adapted row
	 */
	public FilteredRow createFilter(DataRow row)
	{
		return new FilteredRow(row);
	}

	/**
	 * Translate conditions from the source fields order to the target
	 * 
	 * @param source
	 * @return the translated conditions or null
	 */
	public ItemConditions translateConditions(final ItemConditions source)
	{
		if (source == null)
		{
			return null;
		}

		// A condition is dropped if its index has no mapping or its field has no source match.
		// Kept values are converted before being stored.
		final ConditionSet target = new ConditionSet()
		{
			@Override
			public ConditionSet add(int index, ItemConditions.Type conditionType, Object value)
			{
				// Map index between source and target
				FieldMapping tmap = null;
				if (index < mappings.length)
				{
					tmap = mappings[index];
				}

				// Convert and copy the value
				if ((tmap != null) && (tmap.targetIndex >= 0))
				{
					value = convertValue(tmap.source, tmap.target, value);
					super.add(index, conditionType, value);
				}

				return this;
			}
		};

		target.addAll(template.getFieldCount(), source);
		return target;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// INTERNALS
	////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Converts a value of type sourceField to targetField type; throws an exception if can't allow
	 * the conversion
	 */
	protected Object convertValue(Template.TemplateField fromField, Template.TemplateField toField,
			Object value)
	{
		// Null passes through, and an equal type returns the value unchanged. Otherwise the switch
		// is on fromField's type.
		if (value == null)
		{
			return null;
		}

		// Same type we don't have to convert
		Template.DataType toType = toField.getType();
		Template.DataType fromType = fromField.getType();
		if (toType == fromType)
		{
			return value;
		}

		// Different
		try
		{
			// Any failure other than ItemValueException is wrapped, so callers only ever see
			// ItemValueException. For example, "3.5" as INTEGER gives a NumberFormatException,
			// which is wrapped.
			switch (fromType)
			{
				case IMAGE:
					// When the adapter's source template is a Templates.SimpleTemplate, image
					// values become placeholder text instead of an image.
					if (template instanceof Templates.SimpleTemplate)
					{
						return "Not yet supported";
					}
					return Converter.toImage(value);

				case IMAGEFILE:
					return toType.getTextValue(value);

				case TEXT:
					return toType.getTextValue(value);

				case INTEGER:
					return Long.parseLong(value.toString());

				case QUANTITY:
				case DECIMAL:
				case PRICE:
					return Double.parseDouble(value.toString());

				case DATE:
				case DATE_EXPIRATION:
					return Converter.toTimestamp(value);

				case TIME:
					return Converter.toTimestamp(value);

				case TIMESTAMP:
					return Converter.toTimestamp(value);

				case MULTIPLE_VALUE:
					// Accepted only when its string form equals one of fromField's option keys;
					// the key string is then returned. A field with no options rejects every
					// value.
					String key = value.toString();
					Template.FieldOption[] names = fromField.getOptions();
					for (int i = 0; (names != null) && (i < names.length); i++)
					{
						if (names[i].getKey().equals(key))
						{
							return key;
						}
					}
					throw new ItemValueException(toField, fromType, value);

				case BOOLEAN:
					if (value instanceof Boolean)
					{
						return (Boolean) value;
					}
					key = value.toString();
					// Matching ignores case: "ON" and "T" give TRUE, "Off" and "0" give FALSE.
					// Anything else, such as "yes", is rejected.
					if (key.equalsIgnoreCase("true") || key.equalsIgnoreCase("t")
							|| key.equalsIgnoreCase("on") || key.equalsIgnoreCase("1"))
					{
						return Boolean.TRUE;
					}
					if (key.equalsIgnoreCase("false") || key.equalsIgnoreCase("f")
							|| key.equalsIgnoreCase("off") || key.equalsIgnoreCase("0"))
					{
						return Boolean.FALSE;
					}
					throw new ItemValueException(toField, fromType, value);
				case COLOR:
					return value.toString();

				default:
					throw new ItemValueException(toField, fromType, value);
			}
		} catch (ItemValueException e)
		{
			throw e;
		} catch (Throwable t)
		{
			throw new ItemValueException(toField, fromType, value);
		}
	}
}
