/*
 * Part of the stand-in for the app's server: the endpoints of the resource detail screen (tabs, episodes, chapters, comments, favourites).
 */
package server;

public class ResourceApi {

    public static void register(StubServer server) {
    }
}
