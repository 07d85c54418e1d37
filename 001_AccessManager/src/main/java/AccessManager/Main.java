/*
 * Entry point that only constructs an amTSAuthenticate and then returns.
 */
package AccessManager;

public class Main {
    public static void main(String[] args) {
        new amTSAuthenticate();
    }
}
