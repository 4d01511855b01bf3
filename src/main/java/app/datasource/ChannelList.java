/*
 * Indexed list of stream handles: add returns the new index or -1, and get returns null for an
 * index at or past the end.
 */
package app.datasource;

import java.util.ArrayList;

public class ChannelList
{
	public ArrayList<StreamHandle> items = new ArrayList<>();

	public int add(StreamHandle streamHandle)
	{
		if (items.add(streamHandle)) return items.size() - 1;
			else return -1;
	}

	public StreamHandle get(int index)
	{
		if (index < items.size()) return items.get(index);
			else return null;
	}
}
