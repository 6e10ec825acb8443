/*
 * Part of the stand-in for the app's server: the endpoints of the main screen (home, schedule, user stats, activation codes, scene search).
 */
package server;

public class MainApi {

    public static void register(StubServer server) {
    }
}
