/*
 * Part of the stand-in for the app's server: the endpoints of the account and user screens (login, register, profile, report, VIP, download, favourites).
 */
package server;

public class AccountApi {

    public static void register(StubServer server) {
    }
}
