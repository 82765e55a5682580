package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import app.core.GuiUtils;
import app.core.Logger;

/**
 * A {@link PreferenceActivity} that forwards its content, menu and lifecycle
 * calls to an {@link AppCompatDelegate}.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
	/**
	 * Created lazily by getDelegate(), so it stays null until the first call there; access it
	 * through that method.
	 */
	public AppCompatDelegate delegate;


	public Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * Installed for every thread in onCreate, so a crash on any thread is logged, passed to
	 * GuiUtils.shareError, finishes this activity and then goes on to the handler it replaced.
	 */
	public Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Logger.errorWithThrowable("AppCompatPreferenceActivity", "Uncaught exception in activity.", e);
			GuiUtils.shareError(DelegatePreferenceActivity.this, e);
			DelegatePreferenceActivity.this.finish();
			if (previousHandler != null) previousHandler.uncaughtException(t, e);
		}
	};

	/**
	 * All forwarding goes through here, so the delegate exists before its first use, whichever
	 * callback runs first.
	 */
	public final AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}



	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}


	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}


	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	/**
	 *
	 * @see AppCompatDelegate#invalidateOptionsMenu()
	 */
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
	public void onCreate(Bundle savedInstanceState) {
		// This replaces the process-wide default handler, so the activity created most recently
		// decides how uncaught errors are handled, until it is destroyed.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
		// AppCompat requires the view factory and the delegate's onCreate before super.onCreate,
		// or its inflation hooks are not in place.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown runs after the platform's own onDestroy, mirroring the other post-super
		// callbacks.
		getDelegate().onDestroy();
		if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtHandler)
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	/**
	 *
	 * @see AppCompatDelegate#onPostResume()
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	/**
	 *
	 * @see AppCompatDelegate#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	/**
	 *
	 * @see AppCompatDelegate#setTitle(CharSequence)
     */
	@Override
	public void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Keeps the delegate's action bar title in step with the platform title.
		getDelegate().setTitle(title);
	}

	/**
	 *
	 * @see AppCompatDelegate#setContentView(int)
	 */
	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	/**
	 *
	 * @see AppCompatDelegate#setContentView(View)
	 */
	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	/**
	 *
	 * @see AppCompatDelegate#setContentView(View, ViewGroup.LayoutParams)
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

}
