// Stand-in for pdfium-android's PdfiumCore (a native renderer that cannot load here): PDFBox opens the
// document, gives the page sizes and draws the pages.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PdfiumCore {

	public PdfiumCore(Context context) {
	}

	public PdfDocument newDocument(byte[] data) throws IOException {
		return new PdfDocument(Loader.loadPDF(data));
	}

	public int getPageCount(PdfDocument doc) {
		return doc.document.getNumberOfPages();
	}

	/** PDFBox loads pages when used, so there is nothing to open; gives the page index. */
	public long openPage(PdfDocument doc, int pageIndex) {
		return pageIndex;
	}

	/** Width in points as shown, i.e. after the page's rotation. */
	public int getPageWidthPoint(PdfDocument doc, int index) {
		PDPage page = doc.document.getPage(index);
		return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
	}

	public int getPageHeightPoint(PdfDocument doc, int index) {
		PDPage page = doc.document.getPage(index);
		return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
	}

	/** Draws the page stretched to drawSizeX x drawSizeY at startX, startY of the bitmap. */
	public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
		BufferedImage image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setBackground(Color.WHITE);
		graphics.clearRect(0, 0, drawSizeX, drawSizeY);
		try {
			doc.renderer.renderPageToGraphics(pageIndex, graphics, (float) drawSizeX / getPageWidthPoint(doc, pageIndex),
					(float) drawSizeY / getPageHeightPoint(doc, pageIndex));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			graphics.dispose();
		}
		// Android's setPixels throws if this area reaches past the bitmap, for example with a
		// negative startX, while pdfium clips its drawing to the bitmap.
		bitmap.setPixels(image.getRGB(0, 0, drawSizeX, drawSizeY, null, 0, drawSizeX), 0, drawSizeX, startX, startY, drawSizeX, drawSizeY);
	}

	public void closeDocument(PdfDocument doc) {
		try {
			doc.document.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
