/*
 * Part of the stand-in for the app's server: the endpoints of the anime player (stream URL, danmaku, watch time).
 */
package server;

public class AnimeApi {

    public static void register(StubServer server) {
    }
}
