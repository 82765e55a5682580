// Stand-in for iText 5's ExtRenderListener (AGPL, not used): what PdfReaderContentParser tells of a page.
package com.itextpdf.text.pdf.parser;

public interface ExtRenderListener {
	void beginTextBlock();

	/** Clip path with the given fill rule. */
	void clipPath(int rule);

	void modifyPath(PathConstructionRenderInfo segment);

	void renderText(TextRenderInfo textInfo);

	Path renderPath(PathPaintingRenderInfo paintInfo);

	void endTextBlock();

	void renderImage(ImageRenderInfo renderInfo);
}
