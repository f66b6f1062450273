package cn.pelveno.jevons.musicplayer.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's users. MainActivity asks for them once at start; no screen shows them yet.
 */
public class UserProvider {
    private static List<String> users = new ArrayList<>();

    public UserProvider() {}

    public static List<String> getUsers() {
        return users;
    }
}
