package view.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class providing the adapter to populate pages.
 */
public abstract class PageAdapter {
	
    /**
     * Opens a batch of instantiateItem and destroyItem calls that finishUpdate closes. By the
     * destroyItem contract, removing views may wait until finishUpdate returns.
     */
    public abstract void startUpdate(ViewGroup container);
    
    /**
     * Returns a key object, which need not be a View. isViewFromObject must map the page view back
     * to this key.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);
    
    /**
     * Remove a page for the given position. The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract void finishUpdate(ViewGroup container);
    
    /**
     * @return the number of pages to display in this view.
     */
    public abstract int getCount();
    
    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(ViewGroup, int)}.
     * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)}
     *         is the same object as the given {@link View}.
     */
    public abstract boolean isViewFromObject(View view, Object object);

	public abstract Parcelable saveState();

	/**
	 * loader is the ClassLoader for reading custom Parcelable content inside state.
	 */
	public abstract void restoreState(Parcelable state, ClassLoader loader);

    //============================================================================================

	public final DataSetObservable observable = new DataSetObservable();

	//============================================================================================

    /**
     * Called when some item has been shown primarily.
     * 
     * @param container	The containing View in which the item is shown.
     * @param position	The position of the active item within the adapter's data set.
     * @param object	The instantiated view.
     */
    public abstract void setPrimaryItem(ViewGroup container, int position, Object object);

	/**
	 * @param object - This is the same object that was returned by {@link #instantiateItem(ViewGroup, int)}.
	 * @return -1 by default.
	 */
	public int getItemPosition(Object object) {
		return -1;
	}

	public CharSequence getPageTitle(int position) {
		return null;
	}

	public float getPageWidth(int position) {
		return 1.0f;
	}

	//============================================================================================

    public void registerObserver(DataSetObserver observer) {
        // DataSetObservable throws IllegalArgumentException for a null observer and
        // IllegalStateException for one already registered.
        observable.registerObserver(observer);
    }
    
    @SuppressWarnings("UnusedDeclaration")
    public void refreshObservers(DataSetObserver observer) {
        synchronized (this) {
            // nothing to do
        }
    }

	public void unregisterObserver(DataSetObserver observer) {
		// Throws IllegalStateException if the observer was never registered.
		observable.unregisterObserver(observer);
	}

}
