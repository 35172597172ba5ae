// Stand-in for the Facebook SDK's AccessToken: the signed-in user's id and token (current one kept in memory).
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token, userId;

    public AccessToken(String token, String userId) { this.token = token; this.userId = userId; }
    public String getToken() { return token; }
    public String getUserId() { return userId; }

    public static synchronized AccessToken getCurrentAccessToken() { return current; }
    public static synchronized void setCurrentAccessToken(AccessToken token) { current = token; }
}
