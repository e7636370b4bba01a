/*
 * Gives a PreferenceActivity an AppCompat action bar by routing content views, the menu inflater,
 * title changes and lifecycle events through a lazily created AppCompatDelegate. Subclasses reach
 * the bar through getSupportActionBar. The delegate calls sit beside the framework's own
 * callbacks, each in a fixed position before or after the super call.
 */
package nextapp.sp.ui.pref;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public abstract class ThemedPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    /**
     * The delegate is created once, on first use, with a null callback, and reused for the life of
     * the activity.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public android.support.v7.app.ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * The color is written into a private field of the view's runtime class found by
     * getDeclaredField, which does not search superclasses. Any exception is swallowed, so the
     * color is silently left unchanged when that field is absent.
     */
    public void setTitleTextColor(int color) {
        View v = findViewById(android.R.id.title);
        if(v == null) {
            return;
        }
        try {
            // Sets the title view's text color through its private field.
            Field f = v.getClass().getDeclaredField("mTextColor");
            if (f == null) return;
            f.setAccessible(true);
            f.setInt(v, color);
        } catch (Exception e) {
            // Ignore exceptions
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory and the delegate's onCreate run before super.onCreate, so AppCompat
        // is in place before the framework creates any views.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The new title is passed to the delegate so the AppCompat action bar shows it.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // All three setContentView overloads go through the delegate, which places the content
        // inside its own decor so the support action bar can be shown.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
