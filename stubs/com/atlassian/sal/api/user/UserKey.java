// Stands in for the host application's API; the host supplies the real one.
package com.atlassian.sal.api.user;

public final class UserKey {

    private final String key;

    public UserKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
