/*
 * Abstract loader manager whose getInstance creates a LoaderManagerImpl for an owner that is both
 * lifecycle owner and view-model store owner, passing that owner's ViewModelStore.
 */
package app.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class LoaderManager2 {

    public abstract void reload();

    @Deprecated
    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    public static <T extends LifecycleOwner & ViewModelStoreOwner> LoaderManager2 getInstance(T owner) {
        return new LoaderManagerImpl(owner, owner.getViewModelStore());
    }

}
