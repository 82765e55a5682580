/*
 * Reads plain text from an editable text field. The content bytes are shown in an EditText, and
 * reading takes either the selection or the text from the cursor onward. The current sentence is
 * highlighted with a background span while the view scrolls in step with reading progress. When no
 * document is set, a placeholder named from the current time is created.
 */
package app.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;

import com.meltetro.speechit.R;
import com.meltetro.speechit.reader.DocumentInfo;

import app.core.GuiUtils;
import app.core.Logger;
import app.tts.DocumentReader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlainTextReader extends DocumentReader {
	public static final DateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmm");
	public Object highlightSpan;
	
	@Override
	public void load(byte[] data) {
		setContent(data);
	}
	
	@Override
	public void readAloud(Context context, boolean continuous, boolean replace) {
		// Sentences are rebuilt from the current selection on every start, and a saved paragraph
		// beyond the new list restarts at 0.
		sentences.clear();
		
		try {
			sentences.addAll(splitSentences(getPageText(getCurrentPage(), getCurrentPage())));
		} catch(Exception e) {
			DocumentReader.notifyReadingError(e.getMessage());
			return;
		}
		
		if(getCurrentParagraph() >= sentences.size())
			setParagraph(0);
		super.readAloud(context, continuous, replace);
	}

	@Override
	public void setCurrentPage(int page) {
	}
	
	@Override
	public void setupView(View v) {
		view = v.findViewById(R.id.textDocument);
		// The colour comes from the theme's colorControlHighlight. This one span object is reused
		// for every highlight.
		highlightSpan = new BackgroundColorSpan(GuiUtils.getThemeColor(view.getContext(), R.attr.colorControlHighlight));

		try {
			EditText edit =(EditText)view;

			edit.setMovementMethod(new ScrollingMovementMethod());
			edit.setText(new String(content));
		} catch(Exception e) {
			Logger.debug("EditTextReader", "Error loading content");
		} catch(OutOfMemoryError oome) {
			// Running out of memory on a large file reports error 2 with the title, and skips
			// notifyDone and the page setup.
			DocumentReader.notifyError(2, getDocument().getTitle());
			return;
		}
		
		DocumentReader.notifyDone();
		setupPage(getCurrentPage(), getTotalPages());
	}
	
	@Override
	public Bitmap getThumbnail(Context context, int size) {
		return null;
	}
	
	@Override
	public int getCurrentPage() {
		return 0;
	}
		
	@Override
	public DocumentInfo getDocument() {
		DocumentInfo info = super.getDocument();
		
		if(info == null) {
			info = new DocumentInfo(null, 0, 0);
			info.setName(FILE_NAME_FORMAT.format(new Date()));
			setDocument(info);
			// Returns what the base class stores after setDocument, rather than the local object.
			info = super.getDocument();	
		}
		
		return info;
	}
	
	@Override
	public int getTotalPages() {
		return 1;
	}
	
	@Override
	public String getPageText(int start, int end) {
		int selectionEnd,
			selectionStart;
		String edit = getEditorText();
		
		if(view instanceof EditText) {
			EditText editText = (EditText)view;
			// A selection made backwards starts after its end.
			selectionStart = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
			selectionEnd = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		} else {
			selectionStart = selectionEnd = 0;
		}
				
		// Selection values are character offsets. With only a caret, start equals end, so reading
		// runs from the caret to the end of the text. A caret at the very end sets start to 0, so
		// the whole text is read. No selection (-1), or a view that is not an EditText, also gives
		// the whole text.
		if(selectionStart < 0 || selectionStart == edit.length())
			selectionStart = 0;
		if(selectionEnd == selectionStart || selectionEnd == -1)
			selectionEnd = edit.length();
		
		Logger.debug("EditTextReader", "Getting text for interval " + selectionStart + "-" + selectionEnd + " length " + edit.length());
		return applyReplacements(edit.substring(selectionStart, selectionEnd));
	}
	
	@Override
	public void highlightCurrentSentence() {
		if(!history.isFreshInstall())
			return;
		if(view == null)
			return;
		
		String text = getEditorText();
		if(text.trim().length() == 0)
			return;
		
		Spannable span = new SpannableString(text);
		String sentence = getCurrentSentence();
		
		if(sentence == null)
			return;
		
		// Only the first occurrence is highlighted, so a repeated sentence marks the earlier copy.
		int index = text.indexOf(sentence);
		if(index >= 0) {
			span.setSpan(highlightSpan, index, index + sentence.length(), 0);
		}
		
		EditText txtView = (EditText)view;
		txtView.setText(span);

		final int paragraph = getCurrentParagraph();
		// getLineBounds returns a baseline, so this adds the last line's baseline to the first
		// line's baseline to get the text height.
		final int textHeight = txtView.getLineBounds(txtView.getLineCount() - 1, null) + txtView.getLineBounds(0, null);
		final float viewHeight = txtView.getHeight();
		
		if(textHeight < viewHeight) {
			txtView.scrollTo(0, 0);
		} else {
			int step = (int)(textHeight - viewHeight);
			// The scroll follows progress through the sentences. Text 3000 px tall in a 1000 px
			// view at paragraph 5 of 20 scrolls 2000 * 5 / 20 = 500 px.
			int scroll = (step * paragraph) / sentences.size();
			txtView.scrollTo(0, scroll);
		}
	}
	
	public final String getEditorText() {
		EditText editText = view instanceof EditText ? (EditText)view : null;
		// Before setupView, the raw content bytes are decoded with the platform default charset.
		return editText != null ? editText.getText().toString() : new String(content);
	}	
}
