/*
 * Runs a subclass's loadData() on a new background thread, then posts buildContent() back through
 * a Handler made in onCreateView, so the content is built on the thread that created the view. The
 * running flag is set in onAttach and cleared in onDetach. A load that finishes after detach is
 * dropped when its posted task checks that flag. Until content exists, the view is an empty
 * FrameLayout that showProgress() or getContentView() fills. Subclasses fill the list from
 * getContentView() and can read shared preferences through getDataCache().
 */
package nextapp.sp.ui.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.view.CardListView;

/**
 * Base Fragment that loads its data on a background thread and then builds
 * its content on the UI thread, provided the fragment is still attached.
 */
public abstract class LoadingFragment extends Fragment {
	/**
	 * Made with the no-argument constructor in onCreateView, so it is bound to the Looper of the
	 * thread that runs onCreateView.
	 */
	private Handler handler;
	private CardListView contentView;
	/**
	 * Created lazily by getDataCache(), which may be called from both the loading thread and the
	 * UI thread.
	 */
	private nextapp.sp.AppPreferences dataCache;
	private FrameLayout progressContainer;
	/**
	 * Read on the handler's thread before buildContent; a load that finishes after onDetach() has cleared
	 * it builds nothing.
	 */
	private boolean running;

	/**
	 * Called from the loading thread after loadData() returns; only the posted Runnable touches
	 * views.
	 */
	private void scheduleContentRefresh() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) {
					return;
				}
				buildContent();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The Handler must exist before startLoading(), because the loading thread posts through
		// it when it finishes.
		handler = new Handler();
		startLoading();

		// Every onCreateView starts a new load and drops the old list, so the next
		// getContentView() builds a fresh CardListView.
		progressContainer = new FrameLayout(getActivity());
		contentView = null;

		return progressContainer;
	}

	@Override
	public void onAttach(Context activity) {
		// Set before super.onAttach, so the flag is already true for any load started once the
		// fragment is attached.
		running = true;
		super.onAttach(activity);
	}

	public abstract void loadData();

	public abstract void buildContent();

	protected void showProgress() {
		// Needs the container from onCreateView(LayoutInflater, ViewGroup, Bundle); anything already in it is
		// removed.
		progressContainer.removeAllViews();

		FrameLayout.LayoutParams pbLayoutParams = LayoutHelper.createFrameLayoutParams(false, false);
		pbLayoutParams.gravity = Gravity.CENTER;

		ProgressBar progressBar = new ProgressBar(getActivity());
		progressBar.setLayoutParams(pbLayoutParams);
		progressContainer.addView(progressBar);
	}
	
	protected FrameLayout getProgressContainer() {
	    return progressContainer;
	}

	protected CardListView getContentView() {
	    // Built once per view. The padding comes from dimension resources, and
	    // setClipToPadding(false) lets cards scroll through the padding.
	    if (contentView == null) {
	        Resources r = getResources();
	        
	        contentView = new CardListView(getActivity());
	        
	        final int horizontalPadding = r.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
	        final int verticalPadding = r.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
	        contentView.setPadding(horizontalPadding, verticalPadding, 
	                horizontalPadding, verticalPadding);
	        contentView.setClipToPadding(false);
	    }
	    // The first call replaces whatever the container holds, such as the progress bar, with the
	    // list; later calls see a parent and leave the container alone.
	    if(contentView.getParent() == null) {
	        progressContainer.removeAllViews();
	        progressContainer.addView(contentView);
	    }
	    
	    return contentView;
	}

	protected nextapp.sp.AppPreferences getDataCache() {
		// Locking on this means two threads calling at once still create only one instance.
		synchronized (this) {
			if (dataCache == null) {
				dataCache = nextapp.sp.AppPreferences.from(getActivity());
			}
			return dataCache;
		}
	}

	protected void startLoading() {
		// Each call starts a separate thread with no cancellation, so two calls give two loads and
		// two buildContent() posts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadData();
				scheduleContentRefresh();
			}
		}).start();
	}

	@Override
	public void onDetach() {
		running = false;
		super.onDetach();
	}
}
