/*
 * A vertical list that scales as a whole under pinch and double-tap and reports its most visible
 * item as the current page. setOnPageChangeListener wires a layout manager, a scroll listener that
 * recomputes the page, and a ScaleAndClickListener driving zoomListener, which stores the zoom and
 * applies it as scaleX and scaleY.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ZoomRecyclerView extends RecyclerView {
	/**
	 * Static, so every instance in the process shares one zoom value.
	 */
	public static float currentZoom = 1.0f;
	public float minZoom = 1.0f;
	public float maxZoom = 2.5f;
	public int currentPage;

	public static float getCurrentZoom() {
		return currentZoom;
	}

	public static float setCurrentZoom(float zoom) {
		currentZoom = zoom;
		return zoom;
	}

	public ScaleAndClickListener.ZoomController zoomListener = new ScaleAndClickListener.ZoomController() {
		@Override
		public void setScale(float scale) {
			// Skipping an unchanged value makes the re-apply in ScaleListener.onScaleEnd a no-op
			// here.
			if (getCurrentZoom() == scale) {
				return;
			}
			setCurrentZoom(scale);
			ZoomRecyclerView.this.setScaleX(getCurrentZoom());
			ZoomRecyclerView.this.setScaleY(getCurrentZoom());
		}

		@Override
		public float getScale() {
			return getCurrentZoom();
		}

		@Override
		public float getMaxZoom() {
			return ZoomRecyclerView.this.getMaxZoom();
		}

		@Override
		public float getMinZoom() {
			return ZoomRecyclerView.this.getMinZoom();
		}
	};

	public void resetZoom() {
		// Only the stored value changes; the view keeps its scaleX and scaleY until setScale
		// applies a different value.
		currentZoom = 1.0f;
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public float getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(float minZoom) {
		this.minZoom = minZoom;
	}

	public ZoomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface PageChangeListener {
		void onPageChanged(int visibleIndex, int size);
	}

	/**
	 * Each call adds another divider and scroll listener and replaces the layout manager and touch
	 * listener.
	 */
	public void setOnPageChangeListener(final PageChangeListener listener) {
		addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		setLayoutManager(layoutManager);
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				Rect rcParent = new Rect();
				Rect rcItem = new Rect();
				getGlobalVisibleRect(rcParent);
				int start = layoutManager.findFirstVisibleItemPosition();
				int end = layoutManager.findLastVisibleItemPosition();
				float ratio = 0f;
				int maxIndex = currentPage;
				// the item with the largest visible fraction is the current page
				for (int i = start; i <= end; i++) {
					View view = layoutManager.findViewByPosition(i);
					if (view == null) {
						continue;
					}
					if (view.getHeight() <= 0) {
						continue;
					}
					if (view.getGlobalVisibleRect(rcItem)) {
						float visiblePercent = 0;
						// With a height of 1000 and a parent from 0 to 1200, an item from 800 to
						// 1800 gives (1200-800)/1000 = 0.4, while one from -300 to 700 gives 0.7
						// and wins; the strict > keeps the earlier index on ties.
						if (rcItem.bottom >= rcParent.bottom) {
							visiblePercent = Math.min((float) (rcParent.bottom - rcItem.top) / view.getHeight(), 1);
						} else {
							visiblePercent = Math.min((float) (rcItem.bottom - rcParent.top) / view.getHeight(), 1);
						}
						if (visiblePercent > ratio) {
							maxIndex = i;
							ratio = visiblePercent;
						}
					}
				}
				// Because maxIndex starts at currentPage, the page stays unchanged and no callback
				// fires when no item is measurable.
				if (maxIndex != currentPage) {
					currentPage = maxIndex;
					listener.onPageChanged(currentPage, getAdapter().getItemCount());
				}
			}
		});
		setOnTouchListener(new ScaleAndClickListener(this, zoomListener, null));
	}

	public void setAdapter(Adapter adapter) {
		super.setAdapter(adapter);
		// -1 matches no position, so the first scroll after a new adapter always reports a page.
		currentPage = -1;
	}

	@Override
	public void scrollToPosition(int position) {
		RecyclerView.LayoutManager layoutManager = getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
		} else {
			super.scrollToPosition(position);
		}
	}
}
