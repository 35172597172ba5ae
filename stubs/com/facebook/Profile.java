// Stand-in for the Facebook SDK's Profile: the signed-in user's public profile (current one kept in memory).
package com.facebook;

public class Profile {
    private static Profile current;
    private final String name;

    public Profile(String name) { this.name = name; }
    public String getName() { return name; }

    public static synchronized Profile getCurrentProfile() { return current; }
    public static synchronized void setCurrentProfile(Profile profile) { current = profile; }
}
