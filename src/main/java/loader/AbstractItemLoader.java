package loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

/**
 * Loads a list of items in the background; subclasses say how the list is read. The last result
 * is kept and delivered again when the loader restarts.
 */
public abstract class AbstractItemLoader<T> extends AsyncTaskLoader<List<T>>
{
	public List<T> items;

	public AbstractItemLoader(Context context)
	{
		super(context);
	}

	public abstract List<T> loadData();

	@Override
	public List<T> loadInBackground()
	{
		return loadData();
	}

	@Override
	public void deliverResult(List<T> data)
	{
		items = data;
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStartLoading()
	{
		if (items != null)
			deliverResult(items);
		if (takeContentChanged() || items == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	protected void onReset()
	{
		onStopLoading();
		items = null;
	}
}
