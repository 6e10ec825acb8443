/*
 * Part of the stand-in for the app's server: the endpoints of search and categories.
 */
package server;

public class SearchApi {

    public static void register(StubServer server) {
    }
}
