// Stand-in for iText 5's Path (AGPL, not used): the result of c_2.e, which PageInfoExtractor leaves null.
package t7;

public class l_2 {
}
