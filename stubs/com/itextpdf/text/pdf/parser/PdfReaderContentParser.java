// Stand-in for iText 5's PdfReaderContentParser (AGPL, not used): PDFBox reads the page, and each
// string it shows goes to the listener as one text run, in stream order. No path or image callbacks
// are sent.
package com.itextpdf.text.pdf.parser;

import com.itextpdf.text.pdf.PdfReader;

import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.contentstream.operator.color.*;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.StringWriter;

public class PdfReaderContentParser {
	public final PdfReader reader;

	public PdfReaderContentParser(PdfReader reader) {
		this.reader = reader;
	}

	/** Processes page (from 1) into the listener and returns it. */
	public <E extends ExtRenderListener> E processContent(int page, E listener) throws IOException {
		RunReader runs = new RunReader(listener);
		runs.setStartPage(page);
		runs.setEndPage(page);
		runs.writeText(reader.document, new StringWriter());
		return listener;
	}

	/** PDFTextStripper for its text operators, plus the colour ones; glyphs are gathered per shown string. */
	static class RunReader extends PDFTextStripper {
		final ExtRenderListener listener;
		float cropX, cropY;
		StringBuilder text;
		GraphicsState gs;
		Vector start, ascentStart, descentStart, end, ascentEnd, descentEnd;
		float ascent, descent, spaceWidth;

		RunReader(ExtRenderListener listener) {
			this.listener = listener;
			for (OperatorProcessor op : new OperatorProcessor[] { new SetStrokingColorSpace(this),
					new SetNonStrokingColorSpace(this), new SetStrokingColor(this), new SetNonStrokingColor(this),
					new SetStrokingColorN(this), new SetNonStrokingColorN(this), new SetStrokingDeviceGrayColor(this),
					new SetNonStrokingDeviceGrayColor(this), new SetStrokingDeviceRGBColor(this),
					new SetNonStrokingDeviceRGBColor(this), new SetStrokingDeviceCMYKColor(this),
					new SetNonStrokingDeviceCMYKColor(this) })
				addOperator(op);
		}

		@Override
		public void processPage(PDPage page) throws IOException {
			cropX = page.getCropBox().getLowerLeftX();
			cropY = page.getCropBox().getLowerLeftY();
			super.processPage(page);
		}

		@Override
		public void beginText() throws IOException {
			super.beginText();
			listener.beginTextBlock();
		}

		@Override
		public void endText() throws IOException {
			super.endText();
			listener.endTextBlock();
		}

		@Override
		protected void showText(byte[] string) throws IOException {
			text = new StringBuilder();
			gs = null;
			super.showText(string);
			if (gs != null)
				listener.renderText(new TextRenderInfo(text.toString(), gs, new LineSegment(start, end), new LineSegment(ascentStart, ascentEnd),
						new LineSegment(descentStart, descentEnd), spaceWidth,
						getGraphicsState().getTextState().getRenderingMode().intValue()));
		}

		@Override
		protected void showGlyph(org.apache.pdfbox.util.Matrix trm, PDFont font, int code, org.apache.pdfbox.util.Vector displacement) throws IOException {
			if (gs == null) {
				PDGraphicsState state = getGraphicsState();
				String name = font.getName();
				gs = new GraphicsState(new GraphicsState.Font(name == null ? "" : name), state.getTextState().getFontSize(),
						state.getLineWidth(), colour(state.getNonStrokingColor()), colour(state.getStrokingColor()));
				// Metrics are in thousandths of text space, save in Type 3 fonts with their own matrix.
				PDFontDescriptor fd = font.getFontDescriptor();
				float toText = font instanceof PDType3Font ? font.getFontMatrix().getScaleY() : 0.001f;
				ascent = fd == null ? 0 : fd.getAscent() * toText;
				descent = fd == null ? 0 : fd.getDescent() * toText;
				start = point(trm, 0, 0);
				ascentStart = point(trm, 0, ascent);
				descentStart = point(trm, 0, descent);
				spaceWidth = point(trm, font.getSpaceWidth() * toText, 0).subtract(start).length();
			}
			end = point(trm, displacement.getX(), 0);
			ascentEnd = point(trm, displacement.getX(), ascent);
			descentEnd = point(trm, displacement.getX(), descent);
			String unicode = font.toUnicode(code);
			if (unicode != null)
				text.append(unicode);
		}

		/** A text space point in page coordinates, from the crop box's lower left corner. */
		Vector point(org.apache.pdfbox.util.Matrix trm, float x, float y) {
			Point2D.Float p = trm.transformPoint(x, y);
			// Unlike iText, which reports points in the page's own user space, these are shifted
			// by the crop box corner: with a crop box from (36, 36), a glyph at x 100 comes out at
			// x 64.
			return new Vector(p.x - cropX, p.y - cropY, 1);
		}

		static GraphicsState.Colour colour(PDColor colour) {
			try {
				return new GraphicsState.Colour(0xFF000000 | colour.toRGB());
			} catch (Exception e) {
				// patterns and colour spaces PDFBox cannot convert have no plain colour
				return null;
			}
		}
	}
}
