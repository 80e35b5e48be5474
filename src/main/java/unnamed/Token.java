package unnamed;

/* Parsing class */
public class Token {
    /**
     * Both are filled in by ChatClient.parseToken, one new instance per call.
     */
    public String text; // token text, null if no space follows
    public int position; // index after the token and its spaces, -1 if none
}
