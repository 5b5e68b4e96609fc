/* Stand-in for the RTC SDK's user info: a user id and extra info. */
package com.ss.bytertc.engine;

public class UserInfo {

    private final String uid;

    public UserInfo(String uid, String extraInfo) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
