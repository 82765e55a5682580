/*
 * Shows HTML content in a WebView and extracts its text for reading aloud. setupView configures
 * the WebView and loads the bytes. When a page finishes loading, an injected script passes the
 * body text, URL and title to ContentBridge, which records the document in history, stores the
 * text and restores the page and paragraph. Subclasses with several pages reuse this and move
 * between pages when the view is scrolled past an edge.
 */
package app.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltetro.speechit.R;
import com.meltetro.speechit.reader.DocumentInfo;

import app.core.Logger;
import app.core.SdkVersion;
import app.tts.DocumentReader;

import java.io.IOException;
import java.util.regex.Pattern;

public class HtmlReader extends DocumentReader {
	/**
	 * Matches a tag of letters only with at most one space before "/>". So "<br/>" and "<p />"
	 * match, but "<img src='a'/>" does not.
	 */
	public static Pattern SELF_CLOSING_TAG = Pattern.compile("<([a-zA-Z]+)[ ]?/>");
	public static Pattern TRAILING_DOTS = Pattern.compile("[\\.]*$");
	
	public DownloadHandler listener;
	public String text;
	
	@Override
	public void load(byte[] data) throws IOException {
		setContent(data);
		// Sentences from the previous content are dropped. New text arrives only after the WebView
		// reports the page through ContentBridge.
		sentences.clear();
	}
	
	@Override
	public void setCurrentPage(int page) {
	}
	
	@Override
	public boolean canGoBack() {
		return ((WebView)view).canGoBack();
	}
	
	@Override
	public void setupView(View v) {
		WebView webView = (WebView) (view = v.findViewById(R.id.htmlDocument));			
		
		webView.clearCache(false);
		// Clearing history keeps goBack from returning to pages of a previously shown document.
		webView.clearHistory();
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		
		// JavaScript must stay enabled so the injected script can reach this bridge under the name
		// INTERFACE.
		webView.addJavascriptInterface(new ContentBridge(), "INTERFACE");
		webView.setWebViewClient(new WebViewClient() {
			@Override
		    public void onPageFinished(WebView view, String url) {
		        // The script from getLoadTextScript is expected to define loadText, and the body
		        // text is passed back only when loadText is truthy.
		        view.loadUrl("javascript:" + DocumentReader.getLoadTextScript() + "if(loadText) { " +
		        	"window.INTERFACE.processContent(document.getElementsByTagName('body')[0].innerText, window.location.href, document.title);}");
		    }
		});
		if(listener != null) {
			webView.setDownloadListener(new DownloadListener() {
			    @Override
			    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			                                long contentLength) {
			    	listener.onDownload(url);
			    }
			});
		}
			
		((com.meltetro.speechit.reader.implementations.widget.WebView)webView).setOnAtTopOrBottomScrolled(new com.meltetro.speechit.reader.implementations.widget.WebView.ScrollEdgeListener() {
			@Override
			public void onTopReached() {
				// Scrolling past the top or bottom moves one page, bounded by 0 and
				// getTotalPages() - 1. With the single page here nothing changes, while subclasses
				// with more pages step through them.
				int page = getCurrentPage();
				if(page > 0) {
					setCurrentPage(page - 1);
				}			
			}
			
			@Override
			public void onBottomReached() {
				int page = getCurrentPage();
				if(page < getTotalPages() - 1) {
					setCurrentPage(page + 1);
				}
			}		
		});

		// Tags written as self-closing are rewritten as open and close pairs before loading:
		// "<div/>" becomes "<div></div>".
		String data = content == null ? "" : SELF_CLOSING_TAG.matcher(new String(content)).replaceAll("<$1></$1>");
		
		String documentPath = getDocument().getUri();
		if(documentPath != null) {
			// With the document URI as the base, relative links and images in the content resolve
			// against it.
			webView.loadDataWithBaseURL(documentPath, data, "text/html", null, "");
		} else {
			webView.loadData(data, "text/html", null);		
		}
			
		webView.setVisibility(View.VISIBLE);
	}
	
	public String getLoadedText() {
		return text;
	}
	
	@Override
	public Bitmap getThumbnail(Context context, int size) {
		return null;
	}
	
	public int getCurrentIndex() {
		return 0;
	}
	
	@Override
	public int getCurrentPage() {
		return 0;
	}
	
	public void setListener(DownloadHandler listener) {
		this.listener = listener;
	}
	
	@Override
	public int getTotalPages() {
		return 1;
	}

	@Override
	public String getPageText(int start, int end) {
		return text == null ? "" : text;
	}
	
	@Override
	public void goBack() {
		((WebView)view).goBack();
	}
	
	@Override
	public void highlightCurrentSentence() {
		// Highlighting runs only when history.isFreshInstall() returns true.
		if(!history.isFreshInstall())
			return;
		
		final int paragraph = getCurrentParagraph();
		
		Logger.debug("HTMLReader", "Trying to highlight paragraph " + (paragraph + 1) + "/" + sentences.size());				

		String sentence = paragraph < sentences.size() ? sentences.get(paragraph) : null;
		if(sentence == null)
			return;
		
		sentence = sentence.trim();
		// Trailing dots are removed before searching, so "End of story..." is searched as "End of
		// story".
		sentence = TRAILING_DOTS.matcher(sentence).replaceAll("");

		WebView webView = (WebView)view;
		if(SdkVersion.supportsFindAllAsync()) {
			webView.findAllAsync(sentence);
		} else {
			webView.findAll(sentence);
		}
	}
	
	public interface DownloadHandler {
		public void onDownload(String url);
	}
	
	public class ContentBridge {
			
		/**
		 * Called by the WebView through the JavaScript interface, which does not run on the UI
		 * thread.
		 */
		@JavascriptInterface
		public void processContent(String contents, String url, String title) {
			Logger.info("HTMLReader", "Page loaded. Processing content.");
			
			DocumentInfo doc = getDocumentInfo(url);
			setDocument(doc);
			
			if(title != null && !title.equals(""))
				doc.setTitle(title);
			saveToHistory(doc);				
			
			text = applyReplacements(contents);
			DocumentReader.notifyDone();
			
			// Page and paragraph are read before the history entry is set to -1, because
			// subclasses read the current page from that history entry.
			int page = getCurrentPage(), paragraph = getCurrentIndex();
			
			history.setLastPage(getDocument().getUri(), -1);
			setupPage(page, getTotalPages());
			setParagraph(paragraph);
		};
	}
}
