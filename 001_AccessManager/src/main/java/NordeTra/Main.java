/*
 * Entry point in a second package that only constructs AccessManager's amTSAuthenticate and
 * returns.
 */
package NordeTra;

import AccessManager.amTSAuthenticate;

public class Main {

    public static void main(String[] args) {
        new amTSAuthenticate();
    }
}
