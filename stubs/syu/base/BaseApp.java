// Stand-in for the maker's base library (syu.base): an Application that keeps the app-wide view models.
package syu.base;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public class BaseApp extends Application implements ViewModelStoreOwner {
    private final ViewModelStore store = new ViewModelStore();
    private ViewModelProvider provider;

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return store;
    }

    public ViewModelProvider getViewModelProvider() {
        if (provider == null) {
            provider = new ViewModelProvider(this);
        }
        return provider;
    }
}
