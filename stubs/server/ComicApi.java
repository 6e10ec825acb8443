/*
 * Part of the stand-in for the app's server: the endpoints of the comic reader (chapter pages, read time).
 */
package server;

public class ComicApi {

    public static void register(StubServer server) {
    }
}
