package app.util;

import com.dortatro.cain.CainApplication;

public class LevelHelper {

    /**
     * Captures the application instance when the class initializes.
     */
    public static CainApplication app = CainApplication.getInstance();

    public static int getLevel(int exp) {
        // Thresholds are read from the app on each call. levelExpN is where level N starts, and
        // exp below levelExp1 returns 0.
        if (exp >= app.levelExp0 && exp < app.levelExp1) {
            return 0;
        } else if (exp >= app.levelExp1 && exp < app.levelExp2) {
            return 1;
        } else if (exp >= app.levelExp2 && exp < app.levelExp3) {
            return 2;
        } else if (exp >= app.levelExp3 && exp < app.levelExp4) {
            return 3;
        } else if (exp >= app.levelExp4 && exp < app.levelExp5) {
            return 4;
        } else if (exp >= app.levelExp5 && exp < app.levelExp6) {
            return 5;
        } else if (exp >= app.levelExp6) {
            return 6;
        }
        return 0;
    }

}
