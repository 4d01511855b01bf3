/*
 * Splits a semicolon-separated tag string into trimmed entries and joins entries back together
 * with "; ".
 */
package app.items;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * List of tags
 */
public class TagList {
	public String tags[];
	
	/**
	 * Constructor
	 * @param tagString String representation
	 */
	public TagList(String tagString)
	{
		// Null or empty input leaves tags null, so size gives 0 and toString gives null.
		if (tagString == null || tagString.length() == 0)
		{
			this.tags = null;
		}
		else
		{
			ArrayList<String> fields = new ArrayList<String>();
			char seperator = ';';
			// StringTokenizer drops empty pieces between adjacent separators, but a blank piece
			// trims to an empty tag. For example, "a;;b" gives two tags while "a; ;b" gives three.
			StringTokenizer tokens = new StringTokenizer(tagString, String.valueOf(seperator));
			while (tokens.hasMoreTokens())
			{ 
				String token = tokens.nextToken().trim();			
				fields.add(token);
			}
			fields.toArray(this.tags = new String[fields.size()]);							
		}
	}
	
	/** Get tag cell at index */
	public String getTag(int index)
	{
		// Throws when tags is null or the index is out of range.
		return this.tags[index];
	}
	
	/** Number of values */
	public int size()
	{
		return this.tags == null ? 0 : this.tags.length;
	}
	
	/**
	 * Tags from list of label-beans
	 * @param tagBeans Tag attributes
	 * @return String set / null for no list
	 */
	public static String joinLabels(ItemStore.Record<Labeled>[] tagBeans)
	{
		if (tagBeans == null) return null;
		else
		{
			StringBuffer tagString = new StringBuffer();
			for (int i = 0; i < tagBeans.length; i++)
			{
				// A null entry still gets its separator, so [A, null, B] joins to "A; ; B".
				tagString.append(i == 0 ? "" : "; ");
				Labeled tag = tagBeans[i] == null ? null : tagBeans[i].get();
				if (tag != null) tagString.append(tag.getLabel());
			}		
			return tagString.toString();
		}
	}	
	
    @Override
    public String toString() 
    {
        int count = this.tags == null ? 0 : this.tags.length;
        if (count == 0) return null;
        
        StringBuffer tagString = new StringBuffer();
        for (int i = 0; i < count; i++)
        {
        	tagString.append(i == 0 ? "" : "; ");
        	tagString.append(this.tags[i]);
        }
        
        return tagString.toString();
    } 
}
