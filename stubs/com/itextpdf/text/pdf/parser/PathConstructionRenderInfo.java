// Stand-in for iText 5's PathConstructionRenderInfo (AGPL, not used); PdfReaderContentParser sends no path callbacks.
package com.itextpdf.text.pdf.parser;

import java.util.List;

public class PathConstructionRenderInfo {
	public Matrix ctm;
	public int operation;
	public List<Float> segmentData;

	public Matrix getCtm() {
		return ctm;
	}

	public int getOperation() {
		return operation;
	}

	public List<Float> getSegmentData() {
		return segmentData;
	}
}
