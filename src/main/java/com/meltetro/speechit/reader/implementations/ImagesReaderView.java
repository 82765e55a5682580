/*
 * Zoomable list of page images for the image reader. Page changes from the underlying
 * ZoomRecyclerView are forwarded to the PageView.Listener given to setListener. PageAdapter binds
 * each position to a bitmap from the shared list. The adapter can hold one substitute bitmap for
 * one position, which is shown in place of that page's original.
 */
package com.meltetro.speechit.reader.implementations;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.ZoomRecyclerView;
import app.viewer.PageView;

import com.meltetro.speechit.R;

import java.util.List;

public class ImagesReaderView
        extends ZoomRecyclerView {

    /**
     * Forwards without a null check, so setListener must be called before the first page change.
     */
    public ZoomRecyclerView.PageChangeListener internalListener = new ZoomRecyclerView.PageChangeListener() {
        @Override
        public void onPageChanged(int page, int pageCount) {
            pageListener.onPageChanged(page, pageCount);
        }
    };
    public PageView.Listener pageListener;

    public ImagesReaderView(Context context,
                            AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        // Registered in the constructor, so every instance forwards page changes from the start.
        setOnPageChangeListener(internalListener);
    }

    public ImagesReaderView(Context context,
                            AttributeSet attrs) {
        // The two-argument constructor is the one used when the view is inflated from XML, and it
        // passes default style 0.
        this(context, attrs, 0);
    }

    public void setListener(PageView.Listener listener) {
        pageListener = listener;
    }

    public static class PageViewHolder
            extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public PageViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.pdf_view_image);
        }
    }

    public static class PageAdapter
            extends RecyclerView.Adapter<PageViewHolder> {
        public List<Bitmap> pages;

        public Bitmap pendingBitmap;
        /**
         * Starts at 0, but while pendingBitmap is null, position 0 still shows its own page.
         */
        public int pendingPosition;

        /**
         * Constructor
         *
         * @param pages to bind
         */
        public PageAdapter(List<Bitmap> pages) {
            super();
            this.pages = pages;
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            ImageView imageView = holder.imageView;
            // The substitute is used only at its own position; with the pending position at 2, row
            // 2 shows the copy and every other row shows pages.
            Bitmap bitmap = position == pendingPosition && pendingBitmap != null ? pendingBitmap : pages.get(position);
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without attaching, because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.pdf_view_page, parent, false);
            return new PageViewHolder(view);
        }

        /**
         * Sends no notification, so the caller must notify the adapter for the row to redraw.
         */
        public void setPendingBitmap(int position, Bitmap bitmap) {
            pendingPosition = position;
            pendingBitmap = bitmap;
        }
    }
}
