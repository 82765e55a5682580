/*
 * Reads a PDF through a DocumentView and its text parser, and supplies page text for reading.
 * Before text is returned, lines repeated at the top or bottom of pages are dropped. The first
 * page seen with at least five lines supplies reference header and footer lines, and later pages
 * lose lines similar to those. Page changes from the viewer flow back through applyPosition to
 * setupPage.
 */
package app.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.meltetro.speechit.R;

import app.core.Logger;
import app.tts.DocumentReader;
import app.ui.ZoomRecyclerView;
import pdf.text.PdfInfoParser;
import document.DocumentView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfReader extends DocumentReader {
	public List<String> headerLines = new ArrayList<String>(),
						 footerLines = new ArrayList<String>();

	public PdfInfoParser textParser;
	public int basePage;
	
	@Override
	public void load(byte[] data) {
		setContent(data);
		
		headerLines.clear();
		footerLines.clear();
		// Resetting the reference lists and basePage makes the next page read become the reference
		// for the new document.
		basePage = -1;
	}
	
	@Override
	public void setCurrentPage(int page) {
		setupPage(page, getTotalPages());
        
		DocumentView viewer =(DocumentView)view;
		try {
			viewer.goToPage(page);
		} catch(Exception e) {
			Logger.error("PDFReader", "Error scrolling pdfview to page " + page);
		}

		// While sentences is still empty after setupPage, the reader moves on with one recursive
		// call per page, stopping at the last page.
		if(sentences.size() == 0 && page < getTotalPages() - 1)
			setCurrentPage(page + 1);
	}
	
	public final String getLineAt(List<String> lines, int line) {
		if(lines.size() <= line)
			return null;
		return lines.get(line);
	}
	
	public final String removeDuplicateLines(String text) {
		int page = getCurrentPage();
		
		if(text.length() == 0)
			return text;
		
		StringBuilder noDupes = new StringBuilder();
		// The -1 limit keeps trailing empty lines, so line positions at the end match the page's
		// layout.
		String[] lines = text.split("\n", -1);
		
		captureBaseLines(headerLines, page, lines, 1);
		captureBaseLines(footerLines, page, lines, -1);

		for(int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Blank lines, and every line of the reference page itself, are always kept.
			boolean delete = line.trim().length() > 0 && basePage != page;

			if(delete && i < 5) {
				String headerLine = getLineAt(headerLines, i);
				if(headerLine != null && isSimilarLine(headerLine, line)) {
					Logger.info("PDFReader", "Removing duplicated line " + i);
					continue;
				}
			}
			
			if(delete && i >= lines.length - 5) {
				// Maps line i to its position among the last five lines. With 20 lines, i = 15
				// gives footer index 0 and i = 19 gives 4.
				String footerLine = getLineAt(footerLines, Math.abs(lines.length - i - 5));
				if(footerLine != null && isSimilarLine(footerLine, line)) {
					Logger.info("PDFReader", "Removing duplicated line " + i);
					continue;
				}
			}				
			
			noDupes.append(line);
			noDupes.append("\n");
		}
			
		return noDupes.toString();
	}
	
	public final void captureBaseLines(final List<String> lines, final int page, String[] text, final int direction) {
		// Reference lines are captured again while fewer than five are held, so a short page does
		// not remain the reference. Each capture also makes the current page the base page.
		if(lines.size() < 5) {				
			lines.clear();

			int start = direction > 0 ? 0 : Math.max(0, text.length + direction * 5);
			int end = direction < 0 ? text.length : Math.min(text.length, direction * 5); 

			for(int j = start; j < end; j ++) {
				lines.add(text[j]);
			}
			
			Logger.info("PDFReader", "Base page for duplicates " + page);
			basePage = page;
		}
	}
	
	@Override
	public void setupView(View v) {
		view = v.findViewById(R.id.pdfDocument);
		
		DocumentView pdfView = (DocumentView)view;

		try {
			pdfView.loadDocument(content, getDocument().getName());
		} catch(Exception e) {
			// After a failure textParser stays unset, so the page count is 0 and the page text is
			// empty.
			DocumentReader.notifyError(3, e.getMessage());
			return;
		}
			
		textParser = pdfView.getTextParser();
		pdfView.openDocument(getCurrentPage(), new DocumentView.LoadListener() { 
				@Override
				public void onPageChanged(int page, int pageCount){
					applyPosition(PdfReader.this, page, pageCount);
				}
				@Override
				public void onPageCount(int pageCount){
					// Once the page count is known, stopAll reports reading as done.
					stopAll();
				}
			}
		);
	}

	@Override
	public Bitmap getThumbnail(Context context, int size) {
		DocumentView pdfView = (DocumentView)view;		
		return pdfView.getThumbnail(size);
	}

	@Override
	public int getCurrentPage() {
		return history.getLastPage(history.getLastUri());
	}
		
	@Override
	public int getTotalPages() {
		return textParser == null ? 0 : textParser.getPageCount();
	}
	
	@Override
	public String getPageText(int start, int end) {
		if(textParser == null)
			return "";

		String text = textParser.getTextRange(start, end);
		return applyReplacements(removeDuplicateLines(text));
	}
	
	@Override
	public void highlightCurrentSentence() {
		if(!history.isFreshInstall())
			return;
		if(view instanceof ZoomRecyclerView == false)
			return;
		if(textParser == null)
			return;
		
		ZoomRecyclerView zoom =(ZoomRecyclerView)view;
		int page = getCurrentPage();
		
		int hlPage = textParser.getHighlightPage();
		// Adapter positions are page indexes. The previously highlighted page is redrawn once the
		// highlight moves to a different page.
		if(textParser.getHighlightText() != null && hlPage != page) {
			zoom.getAdapter().notifyItemChanged(hlPage);
		}		
		
		String textToHighlight = getCurrentSentence();

		if(textToHighlight == null)
			return;
		
		textParser.setHighlight(page, textToHighlight);
		zoom.getAdapter().notifyItemChanged(page);
	}
	
	public static boolean isSimilarLine(String line1, String line2) {
		if(line1.equals(line2))
			return true;
		
		// The two lengths must be within about 10% of each other in both directions: 100 and 95
		// characters pass, while 100 and 85 fail.
		float areaRatio = (float)line1.length() / line2.length(),
			  inverseRatio = (float)line2.length() / line1.length();
		if(areaRatio < 0.9 || inverseRatio < 0.9)
			return false;
		
		List<String> parts1 = Arrays.asList(line1.split(" ")),
					 parts2 = Arrays.asList(line2.split(" "));
		
		if(parts1.size() != parts2.size())
			return false;
		
		// More than 60% of line1's words must appear in line2. "Chapter 3 page 12" against
		// "Chapter 3 page 13" matches 3 of 4 words, or 0.75, so the lines count as similar.
		int val = 0;
		for(String part : parts1) {
			if(parts2.contains(part)) {
				val++;
			}
		}
		
		
		return ((float)val / (float)parts1.size()) > 0.6f;
	}
	
	public static void applyPosition(PdfReader reader, final int page, final int pageCount) {
		reader.setupPage(page, pageCount);	
	}
		
	public static void stopAll() {
		DocumentReader.notifyDone();	
	}
}
