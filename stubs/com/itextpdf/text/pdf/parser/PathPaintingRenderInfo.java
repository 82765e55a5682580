// Stand-in for iText 5's PathPaintingRenderInfo (AGPL, not used); PdfReaderContentParser sends no path callbacks.
package com.itextpdf.text.pdf.parser;

public class PathPaintingRenderInfo {
	public Matrix ctm;
	public GraphicsState gs;
	public int lineCap, lineJoin, operation, rule;

	public Matrix getCtm() {
		return ctm;
	}

	public GraphicsState getGraphicsState() {
		return gs;
	}

	public int getLineCapStyle() {
		return lineCap;
	}

	public int getLineJoinStyle() {
		return lineJoin;
	}

	public int getOperation() {
		return operation;
	}

	public int getRule() {
		return rule;
	}
}
