package adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltetro.speechit.R;
import com.meltetro.speechit.reader.implementations.ium.IumPDFView;

import pdf.text.PdfInfoParser;

/**
 * One item per page of the view's document, drawn at the item's width with the text parser's
 * highlight over it.
 */
public class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.PageHolder> {
	/** Alpha of the highlight, 0 to 255. */
	public static final int HIGHLIGHT_ALPHA = 100;

	public final IumPDFView view;
	public final int pageCount;

	public PdfPageAdapter(IumPDFView view, int pageCount) {
		this.view = view;
		this.pageCount = pageCount;
	}

	@Override
	public int getItemCount() {
		return pageCount;
	}

	@Override
	public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_view_page, parent, false));
	}

	@Override
	public void onBindViewHolder(PageHolder holder, int position) {
		// A new item is not laid out yet; it fills the list's width.
		int width = holder.itemView.getWidth() > 0 ? holder.itemView.getWidth() : view.getWidth();
		Bitmap page = IumPDFView.renderPage(view.getContext(), view.getPdfDocument(), position, width);
		PdfInfoParser parser = view.getTextParser();
		// Only the highlighted page needs its text parsed here.
		if (parser.getHighlightText() != null && parser.getHighlightPage() == position)
			page = parser.drawHighlight(page, parser.getPageInfo(position), position, HIGHLIGHT_ALPHA);
		holder.image.setImageBitmap(page);
	}

	public static class PageHolder extends RecyclerView.ViewHolder {
		public final ImageView image;

		public PageHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(R.id.pdf_view_image);
		}
	}
}
