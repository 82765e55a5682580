package pdf.text;

import android.graphics.Bitmap;

import com.itextpdf.text.pdf.PdfReader;

import app.core.Logger;

import util.MessageTruncator;

import java.io.IOException;
import java.util.LinkedHashMap;

import com.itextpdf.text.pdf.parser.PdfReaderContentParser;

/**
 * Class to parse PDF files and draw the pages.
 * This class can...
 * parse PDF file pages.
 * render the page into a bitmap.
 *
 */
public class PdfInfoParser {

	/**
	 * =============Attributes ===========================
	 */

	/**
	 * Store the pages that have been processed
	 */
	public LinkedHashMap<Integer, PageInfoExtractor> pageCache =
			new LinkedHashMap<Integer, PageInfoExtractor>();

	/**
	 * Store a reference to the PDF reader.
	 */
	public PdfReader pdfReader;

	/**
	 * Keep track of the parser class.
	 */
	public PdfReaderContentParser parser;

	public boolean renderBitmaps;

	/*
	Text to hightlight
	 */
	public String highlightText;
	public int highlightPage;
	/**
	 * Zero means no forced text colour; PageInfoExtractor overrides run colours only when this is
	 * non-zero.
	 */
	public int textColor;

	/*
	 ==============METHODS ========================
	 */

	/**
	 * Creates an instance of every needed object.
	 *
	 * @throws IOException
	 */
	public PdfInfoParser(byte[] pdfData, boolean renderBitmaps) throws IOException {
		super();
		this.renderBitmaps=renderBitmaps;
		// read the pdf
		pdfReader = new PdfReader(pdfData);

		// prepare the parser
		parser = new PdfReaderContentParser(pdfReader);
	}

	/**
	 * Returns the text to highlight.
	 */
	public String getHighlightText(){
		return highlightText;
	}

	/**
	 * Returns the page of the text to highlight.
	 */
	public int getHighlightPage(){
		return highlightPage;
	}

	/**
	 * Gets the page count of the current document.
	 */
	public int getPageCount() {
		return pdfReader.getNumberOfPages();
	}

	/**
	 * Both ends are inclusive. Each page's text is read straight after getPageInfo, so ranges
	 * longer than the three-page cache still work.
	 */
	public String getTextRange(int firstPage, int page) {
		StringBuilder text = new StringBuilder();
		for(int i = firstPage; i < page + 1; i++){
			text.append(getPageInfo(i).getText());
		}
		return text.toString();
	}

	/**
	 * Draws the highlight text onto the bitmap when a highlight is set for this page.
	 */
	public Bitmap drawHighlight(Bitmap bmp, PageInfoExtractor pi, int page, int use_alpha) {

		if(highlightText != null && highlightPage == page)
			return pi.renderHighlight(bmp, highlightText, use_alpha);

		//no highlight for this page
		return bmp;
	}

	/**
	 * Gets the text data for a particular page.
	 *
	 * @param pageNumber The page to get the text from.
	 */
	public PageInfoExtractor getPageInfo(int pageNumber) {
		// check if the page is in the cache...
		PageInfoExtractor pagePI = pageCache.get(pageNumber);
		if (pagePI != null) {
			return pagePI;
		} else {
			// the page needs to be processed! Create a new renderer.
			pagePI = new PageInfoExtractor(true, false, textColor);

			// Page numbers in this class start at 0; the reader and parser get pageNumber + 1.
			pagePI.initBitmap(pdfReader.getPageSize(pageNumber + 1), renderBitmaps);

			try {
				String timing = Logger.startTiming("PDFInfoParser", "Processing page "+ (pageNumber + 1));

				// parse the page: the renderer will be used to render the content...
				pagePI = parser.processContent(pageNumber + 1, pagePI);

				Logger.logTiming(timing);

				// store the page in the cache!
				if(pageCache.size()>=3){
					pageCache.remove(pageCache.keySet().iterator().next());
				}
				pageCache.put(pageNumber, pagePI);
			} catch (Exception e) {
				// On failure nothing is cached, so the next request processes the page again. The
				// partly filled extractor is still returned.
				Logger.error( "PDFInfoParser",
						"Error processing content for page " + pageNumber + ". Error: "
								+MessageTruncator.truncate(e.getMessage(),2));
			}
		}
		return pagePI;
	}


	public void setHighlight(int page, String text) {
		highlightPage = page;
		highlightText = text;
	}

}
