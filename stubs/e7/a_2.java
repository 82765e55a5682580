// Stand-in for ML Kit's text recognizer options (Latin script defaults), under the name the callers use.
package e7;

public class a_2 {
    public static final a_2 d = new a_2();
}
