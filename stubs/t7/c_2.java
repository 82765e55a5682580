// Stand-in for iText 5's ExtRenderListener (AGPL, not used): what q_2 tells of a page.
package t7;

public interface c_2 {
	/** Begin of a text block. */
	void a();

	/** Clip path with the given fill rule. */
	void b(int rule);

	/** Path segment. */
	void c(m_2 segment);

	/** Text run. */
	void d(s_2 textInfo);

	/** Path painting. */
	l_2 e(n_2 paintInfo);

	/** End of a text block. */
	void f();

	/** Image. */
	void g(e_2 renderInfo);
}
