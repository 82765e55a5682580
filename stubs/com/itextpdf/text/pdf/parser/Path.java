// Stand-in for iText 5's Path (AGPL, not used): the result of ExtRenderListener.renderPath, which PageInfoExtractor leaves null.
package com.itextpdf.text.pdf.parser;

public class Path {
}
