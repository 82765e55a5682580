package pdf.text;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.itextpdf.text.Rectangle;

import app.core.Logger;

import util.MessageTruncator;

import app.viewer.TextCollector;

import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.pdf.parser.ExtRenderListener;
import com.itextpdf.text.pdf.parser.GraphicsState;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.PathConstructionRenderInfo;
import com.itextpdf.text.pdf.parser.PathPaintingRenderInfo;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

/*
Handle rendering of PDFs to bitmaps and holds the bitmaps for the page.
 */
public class PageInfoExtractor implements ExtRenderListener {

	/*
	Width of the cache bitmap; reduced when a bitmap of this width cannot be created.
	 */
	public static float maxBitmapWidth = 2000f;
	public Rect textBounds = new Rect();
	public int bitmapWidth, bitmapHeight;
	public int textColor;

	public Bitmap cacheBitmap;
	public Canvas canvas;
	public Paint strokePaint;
	public Path currentPath;
	public Paint textPaint;
	public Paint bitmapPaint ;

	public boolean drawEnabled,extractText,captureImages;
	public byte[] imageData;

	/**
	 * Pixels per document unit, set by initBitmap; e.g. a width of 2000 over a pdfPage.getWidth() of 500
	 * gives 4.
	 */
	public float scale;//bitmap/document coords
	public String lastFontName;
	public Vector previousPoint;
	public Vector previousBaseline;
	public float lastSpaceWidth;
	public final TextCollector textCollector = new TextCollector();

	/**
	 * @param extractText:  true->extract text
	 * @param captureImages: true->process images
	 * @param textColor: may be used to force certain text color
	 */
	public PageInfoExtractor(boolean extractText, boolean captureImages, int textColor) {
		this.extractText=extractText;
		this.captureImages=captureImages;
		this.textColor=textColor;

		// initBitmap writes this static flag again from renderBitmaps, and that value holds for
		// the parse that follows.
		PdfContentStreamProcessor.skipImages = !captureImages;
		// The shared font caches are emptied for every new extractor, so each processed page
		// rebuilds its typefaces.
		TypefaceManager.clearCaches();

		textPaint = new Paint();
	}


	/**
	 * Logs the start of a text block.
	 */
	@Override
	public void beginTextBlock() {
		Logger.debug("PageInfoExtractor","beginTextBlock");
	}

	/**
	 * Draws the current path when a clip operation occurs.
	 */
	@Override
	public void clipPath(int rule) {
		// The drawing callbacks need strokePaint and canvas, which initBitmap creates only when
		// rendering bitmaps.
		if(!drawEnabled)return;
		flushPath();
		Logger.debug("PageInfoExtractor", "clipPath; rule "+rule);
	}

	/**
	 * Adds a path segment to the current path.
	 */
	@Override
	public void modifyPath(PathConstructionRenderInfo segment) {

		if(!drawEnabled)return;

		if(currentPath == null){
			currentPath = new Path();
			strokePaint.setColor(Color.TRANSPARENT);
		}
		int x = 0, y = 0, x1, y1, x2, y2, width, height;
		try {
			List<Float> segData = transformCoordinates(segment.getCtm(), segment.getSegmentData());
			try {
				x = scaleToPixels(segData.get(0));
				// Bitmap y grows downward, so document y is flipped against the bitmap height.
				y = bitmapHeight - scaleToPixels(segData.get(1));
			} catch (Exception e) {}
			// Op 7 adds a rectangle, 1 moves, 2 adds a line, and 6 draws and ends the path. Ops 3
			// to 5 become one quadratic curve, or two when more than five values are given.
			switch (segment.getOperation()) {
			case 7:
				width = scaleToPixels(segData.get(2));
				height = scaleToPixels(segData.get(3));
				// At least one pixel each way keeps zero-size rectangles visible.
				currentPath.addRect(x, y, x + Math.max(1, width), y - Math.max(1, height), Path.Direction.CW);
				break;
			case 1:
				currentPath.moveTo(x, y);
				break;
			case 6:
				flushPath();
				break;
			case 2:
				currentPath.lineTo(x, y);
				break;
			case 3:
			case 4:
			case 5:
				x1 = scaleToPixels(segData.get(2));
				y1 = bitmapHeight - scaleToPixels(segData.get(3));
				currentPath.quadTo(x, y, x1, y1);
				if (segData.size() > 5) {
					x2 = scaleToPixels(segData.get(4));
					y2 = bitmapHeight - scaleToPixels(segData.get(5));
					currentPath.quadTo(x1, y1, x2, y2);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Logger.info("PageInfoExtractor", "Error with operation " + segment.getOperation());
		}
		Logger.debug("PageInfoExtractor", "modifyPath; opperation " + segment.getOperation() +
				" segmentData " + segment.getSegmentData() +
				" ctm " + segment.getCtm().toString());
	}

	/**
	 * Handles a text run when text extraction is enabled.
	 */
	@Override
	public void renderText(TextRenderInfo textInfo) {

		if(extractText) showTextRun(textInfo);
	}

	/**
	 * Sets up the stroke paint from the paint info and draws the current path.
	 */
	@Override
	public com.itextpdf.text.pdf.parser.Path renderPath(PathPaintingRenderInfo paintInfo) {
		if(!drawEnabled)return null;
		GraphicsState gs = paintInfo.getGraphicsState();

		switch (paintInfo.getOperation()) {
		case 2:
			strokePaint.setStyle(Paint.Style.FILL);
			if (gs.getFillColor() != null)
				strokePaint.setColor(gs.getFillColor().getRGB());
			else if (gs.getStrokeColor() != null)
				strokePaint.setColor(gs.getStrokeColor().getRGB());
			break;
		case 0:
		case 1:
			strokePaint.setStyle(Paint.Style.STROKE);
			if (gs.getStrokeColor() != null)
				strokePaint.setColor(gs.getStrokeColor().getRGB());
			break;
		default:
			break;
		}

		paintInfo.getRule();

		switch (paintInfo.getLineCapStyle()) {
		case 0: strokePaint.setStrokeCap(Paint.Cap.BUTT); break;
		case 1: strokePaint.setStrokeCap(Paint.Cap.ROUND); break;
		case 2: strokePaint.setStrokeCap(Paint.Cap.SQUARE); break;
		default:
			break;
		}

		switch (paintInfo.getLineJoinStyle()) {
		case 0: strokePaint.setStrokeJoin(Paint.Join.MITER); break;
		case 1: strokePaint.setStrokeJoin(Paint.Join.ROUND); break;
		case 2: strokePaint.setStrokeJoin(Paint.Join.BEVEL); break;
		default:
			break;
		}
		// A minimum of one pixel keeps zero-width strokes visible.
		strokePaint.setStrokeWidth(Math.max(gs.getLineWidth(), 1));

		flushPath();
		Logger.debug("PageInfoExtractor", "renderPath; opperation " + paintInfo.getOperation() +
				" rule " + paintInfo.getRule() +
				" linecap " + paintInfo.getLineCapStyle() +
				" joinstyle " + paintInfo.getLineJoinStyle() +
				" ctm " + paintInfo.getCtm().toString());

		return null;
	}

	/**
	 * Logs the end of a text block.
	 */
	@Override
	public void endTextBlock() {
		Logger.debug("PageInfoExtractor", "endTextBlock");
	}

	/**
	 * Captures the image bytes and, when drawing is enabled, draws the image onto the cache bitmap.
	 */
	@Override
	public void renderImage(ImageRenderInfo renderInfo) {
		if(!captureImages && !drawEnabled)return;

		byte[] imageBytes, maskBytes;

		try{
			PdfImageObject image = renderInfo.getImage();
			imageBytes = image.getImageAsBytes();
			maskBytes = image.getMaskAsBytes();
		}catch(Exception e){
			Logger.info("PageInfoExtractor", "Error rendering image.");
			return;
		}

		if(captureImages) imageData = imageBytes;
		if(!drawEnabled)return;
		Vector startLoc = renderInfo.getStartPoint();

		Bitmap cutImage = null;
		try {
			cutImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}catch(Throwable e){
			Logger.error("PageInfoExtractor","Error decoding image. "
					+ MessageTruncator.truncate(e.getMessage(),3));
		}
		if(cutImage == null)return;

		int width = scaleToPixels(renderInfo.getImageCTM().get(0));
		int height = scaleToPixels(renderInfo.getImageCTM().get(4));
		// A negative height marks a flipped image. Its size is made positive, the bitmap is
		// flipped below and y is shifted back. With height -200 the two terms cancel, so the top
		// edge lands at the start point.
		int heightTranslationPerRotation = Math.min(height, 0);
		height = Math.abs(height);

		try {
			//scale mask
			if(maskBytes != null){

				//scale down to a width of at most 500
				float factor = (cutImage.getWidth() > 500) ?  500f / cutImage.getWidth(): 1f;

				Bitmap scaledMask = BitmapFactory.decodeByteArray(maskBytes, 0, maskBytes.length);
				scaledMask = Bitmap.createScaledBitmap(scaledMask,(int)(scaledMask.getWidth() *factor),
						(int)(scaledMask.getHeight() * factor),false);

				int w = cutImage.getWidth();
				int h = cutImage.getHeight();
				// Scaling to the same size returns the decoded bitmap, which is immutable; the copy
				// takes the mask.
				cutImage = Bitmap.createScaledBitmap(cutImage,(int)( w * factor),(int)(h * factor),false).copy(Bitmap.Config.ARGB_8888, true);
				applyMask(cutImage,scaledMask);
				scaledMask.recycle();
				cutImage.setHasAlpha(true);
			}
			// A zero or negative target size throws, and the image is skipped.
			cutImage = Bitmap.createScaledBitmap(cutImage, width, height, false);
		} catch (Exception e) {
			Logger.info("PageInfoExtractor", "Error scaling image " + e.getMessage());
			return;
		}
		if (heightTranslationPerRotation < 0) {
			Matrix rotationMatrix = new Matrix();
			// flip vertically
			rotationMatrix.postScale(1, -1, cutImage.getWidth() / 2f, cutImage.getHeight() / 2f);

			cutImage = Bitmap.createBitmap(cutImage, 0, 0, cutImage.getWidth(), cutImage.getHeight(),
					rotationMatrix, true);
		}

		int x = scaleToPixels(startLoc.get(0));
		int y = bitmapHeight - scaleToPixels(startLoc.get(1)) - height-heightTranslationPerRotation;
		canvas.drawBitmap(cutImage, x, y, null);
	}


	/*
	Add segment content to text collector
	 */
	public final void appendText(TextRenderInfo info, CharSequence content){
		drawTextSegment(info, content);
	}

	/**
	 * do not call until path is complete and needs to be drawn
	 */
	public final void flushPath(){
		if(currentPath != null){
			// close() joins the last point to the first, so stroked open paths gain a closing
			// segment. Clearing the field makes the next segment start a fresh transparent path.
			currentPath.close();
			canvas.drawPath(currentPath, strokePaint);
			currentPath = null;
		}
	}

	/*
	 * Processes one text run and adds it, with any separating newline or space, to the text collector.
	 */
	public final void showTextRun(TextRenderInfo info) {
		GraphicsState gs = info.getGraphicsState();

		// An empty collector means the first run on the page, with no previous run to compare.
		boolean chunkSame = textCollector.isEmpty();

		LineSegment baseline = info.getBaseline();
		Vector start = baseline.getStartPoint();
		Vector end = baseline.getEndPoint();

		boolean newline = false;
		if (!chunkSame) {
			final Vector previousStart = previousPoint;
			final Vector previousEnd = previousBaseline;
			float startVector = previousEnd.subtract(previousStart).cross(previousStart.subtract(start)).lengthSquared();
			float endVector = previousEnd.subtract(previousStart).lengthSquared();
			float magnitude = startVector / endVector;
			if (magnitude > 1)
				newline = true;

		} else {
			if(gs == null)
				gs = info.getGraphicsState();
			lastFontName = gs.getFont().getPostscriptFontName().substring(gs.getFont().getPostscriptFontName().indexOf('+') + 1) + gs.getFontSize();
		}

		if (newline) {
			appendText(info,"\n");
			if(gs == null)
				gs = info.getGraphicsState();
			String newFontName = gs.getFont().getPostscriptFontName().substring(gs.getFont().getPostscriptFontName().indexOf('+') + 1) + gs.getFontSize();
			// A font change across a line break adds a second newline, leaving a blank line.
			if (lastFontName != null  && !lastFontName.equals(newFontName)) {
				appendText(info,"\n");
			}
			lastFontName = newFontName;
		} else if (!chunkSame && !info.getText().isEmpty() && info.getText().charAt(0) != ' ') {
			CharSequence lastTextRun = textCollector.getLastRun();
			boolean lastCharIsSpace = false;
			if (lastTextRun.length() > 0) {
				lastCharIsSpace = lastTextRun.subSequence(lastTextRun.length() - 1, lastTextRun.length()).charAt(0) == ' ';
			}
			if (!lastCharIsSpace) {
				float dist = previousBaseline.subtract(start).length();
				// A space is added only when neither side already has one and the gap exceeds half
				// a space. With a space width of 4, gaps above 2 count.
				if (dist > lastSpaceWidth / 2.0f) {
					appendText(info," ");
				}
			}
		}

		appendText(info,info.getText());
		previousPoint = start;
		previousBaseline = end;
		// Stored after the checks, so the next run is compared with this run's space width.
		lastSpaceWidth = info.getSingleSpaceWidth();
	}

	/**
	 * Transforms coordinates with the given matrix
	 */
	public final List<Float> transformCoordinates(com.itextpdf.text.pdf.parser.Matrix m, List<Float> coords) {
		if (coords == null)
			return null;
		List<Float> result = new ArrayList<Float>();
		int index = 0;
		float x;
		for (Float f : coords) {
			// Index 0 of the matrix scales x and index 4 scales y; 6 and 7 translate them.
			x = f * m.get(4 * index);
			x += m.get(6 + index);
			result.add(x);
			index = (index + 1) % 2;
		}
		return result;
	}

	/**
	 * Returns the text bounds of the page.
	 */
	public Rect getTextBounds(int paddingX, int paddingY) {
		return textCollector.getBounds(textBounds, paddingX, paddingY);
	}

	/** Returns the collected text. */
	public String getText() {
		return textCollector.getText();
	}

	public Bitmap renderHighlight(Bitmap bmp, String hl, int use_alpha) {
		return textCollector.drawHighlight(bmp, hl, use_alpha);
	}

	/**Scale to bitmap units*/
	public final int scaleToPixels(float num){
		return (int)(num * scale);
	}
	/**Scale to document units*/
	public final int scaleToDocument(float num){
		// This is not the inverse of scaleToPixels, because the extra 1.5 factor applies. With
		// scale 4, 400 pixels gives 150.
		return (int)((num / scale) * 1.5);
	}

	/**
	 * Draws a text segment onto the cache bitmap when drawing is enabled and adds it with its placement
	 * to the text collector.
	 */
	public final void drawTextSegment(TextRenderInfo info, CharSequence segment)
	{
		GraphicsState gs = info.getGraphicsState();

		String sText = segment.toString();
		// Whitespace-only runs keep their text but get no placement, so they never widen the
		// bounds.
		if (sText.trim().isEmpty()) {//add to text collector
			textCollector.add(segment, null);
			return;
		}

		Vector topLeft = info.getAscentLine().getStartPoint();
		Vector bottomRight = info.getDescentLine().getEndPoint();

		float x = scaleToPixels(topLeft.get(0));
		float y = bitmapHeight - scaleToPixels(topLeft.get(1));
		float xr = scaleToPixels(bottomRight.get(0));
		float yr = bitmapHeight - scaleToPixels(bottomRight.get(1));


		String postscriptFontName = gs.getFont().getPostscriptFontName();
		Typeface typeFace = TypefaceManager.getTypeface(postscriptFontName);
		textPaint.setTypeface(typeFace);

		// Text is drawn at a fixed size and then stretched to the box between the ascent and
		// descent lines. The glyph size therefore comes from the document, not from this value.
		float pointSize = 30;
		textPaint.setTextSize(pointSize);

		//bounds of a reference string covering the full text height, so all runs get the same height
		Rect maxHeightRect = new Rect();
		String height_text = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZabcdefghijklm\u00f1nopqrstuvwxyz,|";
		textPaint.getTextBounds(height_text,0,height_text.length(),maxHeightRect);

		//get render run dimensions for coordinate collection
		Rect runBounds = new Rect();
		textPaint.getTextBounds(sText,0,sText.length(),runBounds);
		int width = (int) textPaint.measureText(sText);

		if(width == 0){
			textCollector.add(segment, null);
			return;
		}

		if(xr - x <= 0) xr = x + width;
		if(yr - y <= 0) yr = y + maxHeightRect.bottom - maxHeightRect.top;

		if(drawEnabled){
			Bitmap bitmap = Bitmap.createBitmap(width, maxHeightRect.bottom - maxHeightRect.top, Bitmap.Config.ARGB_4444);
			Canvas bitmapCanvas = new Canvas(bitmap);

			//determine text render style
			int renderMode = info.getTextRenderMode();
			Paint.Style style = Paint.Style.FILL;
			if(renderMode == 1){
				style = Paint.Style.STROKE;
			}else if(renderMode != 0){
				style = Paint.Style.FILL_AND_STROKE;
			}
			textPaint.setStyle(style);

			int color = Color.BLACK;
			if(info.getFillColor() != null) color = info.getFillColor().getRGB();
			else if(info.getStrokeColor() != null) color = info.getStrokeColor().getRGB();
			// Only a textColor of 0 keeps the run colour; opaque black is non-zero and still
			// overrides.
			textPaint.setColor(textColor != 0 ? textColor : color);


			bitmapCanvas.drawText(sText, 0,-maxHeightRect.top, textPaint);
			//scale the text to its place on the page
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)(xr - x), (int)( yr - y), false);
			canvas.drawBitmap(bitmap, x, y, bitmapPaint);
		}

		//Add text and dimensions to text collector
		Rect textPlacement = new Rect();
		textPlacement.left = scaleToDocument(x);
		textPlacement.right = scaleToDocument(xr);
		textPlacement.top = scaleToDocument(y);
		textPlacement.bottom = scaleToDocument(yr);
		textCollector.add(segment, textPlacement);


		if(textBounds.left == 0 || textBounds.left > textPlacement.left) textBounds.left = textPlacement.left;
		if(textBounds.right == 0 || textBounds.right < textPlacement.right) textBounds.right = textPlacement.right;
		if(textBounds.top == 0 || textBounds.top > textPlacement.top) textBounds.top = textPlacement.top;
		if(textBounds.bottom == 0 || textBounds.bottom < textPlacement.bottom) textBounds.bottom = textPlacement.bottom;

	}

	/**
	 * Sizes the cache bitmap for the page, shrinking its width until the bitmap can be created,
	 * and sets up drawing when renderBitmaps is true.
	 */
	public void initBitmap(Rectangle pdfPage, boolean renderBitmaps) {
		float width = maxBitmapWidth;
		int height;
		// The width shrinks by 20% after each failed allocation, e.g. 2000, 1600, 1280. Error is
		// caught so OutOfMemoryError is included. Without renderBitmaps nothing is allocated, and
		// the first pass ends the loop.
		while(true){
			scale = width / pdfPage.getWidth() ;
			height =  scaleToPixels(pdfPage.getHeight());

			try {
				if (renderBitmaps) {
					cacheBitmap = Bitmap.createBitmap((int) width, height, Bitmap.Config.ARGB_4444);
				}
				// Stored statically, so later pages start from the width that worked, and it never
				// grows back.
				maxBitmapWidth=width;
				break;
			} catch (Exception | Error e) {
				Logger.info("PageInfoExtractor", "Cannot create cache bitmap for width " + width+" height "+height);
				width *= 0.8f;
			}
		}
		if(renderBitmaps){
			strokePaint = new Paint();
			bitmapPaint= new Paint();
			bitmapPaint.setStrokeCap(Paint.Cap.BUTT);
			bitmapPaint.setStrokeJoin(Paint.Join.MITER);
			bitmapPaint.setStrokeWidth(1);
			canvas = new Canvas(cacheBitmap);
		}

		drawEnabled = renderBitmaps;
		PdfContentStreamProcessor.skipImages= !renderBitmaps;

		bitmapWidth = (int)width;
		bitmapHeight = height;
		textCollector.setPageSize(scaleToDocument(bitmapWidth), scaleToDocument(bitmapHeight));
	}


	/**
	 * Pure black mask pixels make the image pixel fully transparent; all other pixels keep it.
	 */
	public final void applyMask(Bitmap bitmap, Bitmap mask) {
		for(int i = 0; i < mask.getWidth(); i++){
			for(int j = 0; j < mask.getHeight(); j++){
				bitmap.setPixel(i, j, mask.getPixel(i, j) == Color.BLACK ? 0 : bitmap.getPixel(i, j));
			}
		}
	}
}
