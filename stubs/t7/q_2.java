// Stand-in for iText 5's PdfReaderContentParser (AGPL, not used) under the name PdfInfoParser calls:
// PDFBox reads the page, and each string it shows goes to the listener as one text run, in stream
// order. No path or image callbacks are sent.
package t7;

import com.pdfApi.text.pdf.h0_2;

import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.contentstream.operator.color.*;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.StringWriter;

public class q_2 {
	public final h0_2 reader;

	public q_2(h0_2 reader) {
		this.reader = reader;
	}

	/** Processes page (from 1) into the listener and returns it. */
	public <E extends c_2> E a(int page, E listener) throws IOException {
		RunReader runs = new RunReader(listener);
		runs.setStartPage(page);
		runs.setEndPage(page);
		runs.writeText(reader.document, new StringWriter());
		return listener;
	}

	/** PDFTextStripper for its text operators, plus the colour ones; glyphs are gathered per shown string. */
	static class RunReader extends PDFTextStripper {
		final c_2 listener;
		float cropX, cropY;
		StringBuilder text;
		d_2 gs;
		t_2 start, ascentStart, descentStart, end, ascentEnd, descentEnd;
		float ascent, descent, spaceWidth;

		RunReader(c_2 listener) {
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
			listener.a();
		}

		@Override
		public void endText() throws IOException {
			super.endText();
			listener.f();
		}

		@Override
		protected void showText(byte[] string) throws IOException {
			text = new StringBuilder();
			gs = null;
			super.showText(string);
			if (gs != null)
				listener.d(new s_2(text.toString(), gs, new i_2(start, end), new i_2(ascentStart, ascentEnd),
						new i_2(descentStart, descentEnd), spaceWidth,
						getGraphicsState().getTextState().getRenderingMode().intValue()));
		}

		@Override
		protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
			if (gs == null) {
				PDGraphicsState state = getGraphicsState();
				String name = font.getName();
				gs = new d_2(new d_2.Font(name == null ? "" : name), state.getTextState().getFontSize(),
						state.getLineWidth(), colour(state.getNonStrokingColor()), colour(state.getStrokingColor()));
				// Metrics are in thousandths of text space, save in Type 3 fonts with their own matrix.
				PDFontDescriptor fd = font.getFontDescriptor();
				float toText = font instanceof PDType3Font ? font.getFontMatrix().getScaleY() : 0.001f;
				ascent = fd == null ? 0 : fd.getAscent() * toText;
				descent = fd == null ? 0 : fd.getDescent() * toText;
				start = point(trm, 0, 0);
				ascentStart = point(trm, 0, ascent);
				descentStart = point(trm, 0, descent);
				spaceWidth = point(trm, font.getSpaceWidth() * toText, 0).f(start).d();
			}
			end = point(trm, displacement.getX(), 0);
			ascentEnd = point(trm, displacement.getX(), ascent);
			descentEnd = point(trm, displacement.getX(), descent);
			String unicode = font.toUnicode(code);
			if (unicode != null)
				text.append(unicode);
		}

		/** A text space point in page coordinates, from the crop box's lower left corner. */
		t_2 point(Matrix trm, float x, float y) {
			Point2D.Float p = trm.transformPoint(x, y);
			return new t_2(p.x - cropX, p.y - cropY, 1);
		}

		static d_2.Colour colour(PDColor colour) {
			try {
				return new d_2.Colour(0xFF000000 | colour.toRGB());
			} catch (Exception e) {
				// patterns and colour spaces PDFBox cannot convert have no plain colour
				return null;
			}
		}
	}
}
