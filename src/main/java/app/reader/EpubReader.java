/*
 * Shows an EPUB one chapter at a time through the HTML reader it extends. load parses the book and
 * builds the chapter list, and a page number is an index into that list. Changing the page stores
 * it in history, loads that chapter's bytes as HTML content and rebuilds the web view. The reading
 * position is kept in the history store under the last URI, not in fields of this class.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import app.core.Logger;
import app.tts.DocumentReader;

import io.documentnode.epub4j.domain.Book;
import io.documentnode.epub4j.domain.Resource;
import io.documentnode.epub4j.domain.ResourceReference;
import io.documentnode.epub4j.domain.SpineReference;
import io.documentnode.epub4j.domain.TOCReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EpubReader extends HtmlReader {
	public Book epub;
	public List<Resource> chapters = new ArrayList<Resource>();
	
	@Override
	public void load(byte[] data) throws IOException {
		epub = new io.documentnode.epub4j.epub.EpubReader().readEpub(new ByteArrayInputStream(data));
		// collectChapters only appends, so the list is emptied first; otherwise a second load
		// would keep the previous book's chapters.
		chapters.clear();
		collectChapters();
	}

	@Override	
	public void setCurrentPage(int page) {
		history.setLastPage(history.getLastUri(), page);
		// A newly chosen chapter is read from its first paragraph.
		history.setLastParagraph(history.getLastUri(), 0);

		loadChapter(page);

		// View changes must run on the UI thread. When the view's context is not an Activity, the
		// cast fails and the view is set up on the calling thread instead.
		try {
			final Activity activity = (Activity) view.getContext();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupView(getView());
				}
			});
		} catch (ClassCastException exc){
			setupView(view);
		}
	}
	
	private View getView() {
		return view;
	}

	@Override
	public void setupView(View v) {
		view = v;
		loadChapter(getCurrentPage());
		super.setupView(v);
		view.setVisibility(View.VISIBLE);
	}
		
	@Override
	public Bitmap getThumbnail(Context context, int size) {
		Bitmap thumb = null;
		
		try {
			byte[] imgData = epub.getCoverImage().getData();
			thumb = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
			
			// The size argument is not used, and the cover is always scaled to 512 by 512. A book
			// without a cover ends up in the catch and yields null.
			thumb = Bitmap.createScaledBitmap(thumb, 512, 512, false);
		} catch(Exception e) {
			Logger.info("EPUBReader", "Could not generate thumbnail for epub. " + e.getClass() + " " + e.getMessage());
		}
		
		return thumb;
	}
	
	@Override
	public int getCurrentIndex() {
		return getCurrentParagraph();
	}
	
	@Override
	public int getCurrentPage() {
		return history.getLastPage(history.getLastUri());
	}
	
	@Override
	public int getTotalPages() {
		return chapters.size();
	}
	
	@Override
	public String getPageText(int start, int end) {
		// start and end are not used; the whole text of the loaded chapter is returned.
		return super.getLoadedText();
	}
	
	// -------------------------------------------------------------------------------
	//
	// -------------------------------------------------------------------------------
	
	public void loadChapter(int page) {
		try {
			// An index outside the chapter list throws here, and the error is reported through
			// notifyError with code 0 instead of propagating.
			byte[] chapterData = chapters.get(page).getData();
			super.load(chapterData);
		} catch (Exception e) {
			DocumentReader.notifyError(0, e.getMessage());
		}
	}
	
	public final void collectChapters() {
		// Chapters come from the table of contents when it has entries, otherwise from the spine
		// order. These loops do not walk nested entries.
		List<TOCReference> chapts = epub.getTableOfContents().getTocReferences();
		if(chapts != null && chapts.size() > 0) {
			for(ResourceReference chap : chapts) {
				this.chapters.add(chap.getResource());
			}
		} else {
			List<SpineReference> itemChapts = epub.getSpine().getSpineReferences();
			if(itemChapts != null && itemChapts.size() > 0) {
				for(ResourceReference chap : itemChapts) {
					this.chapters.add(chap.getResource());
				}
			}
		}
	}
}
