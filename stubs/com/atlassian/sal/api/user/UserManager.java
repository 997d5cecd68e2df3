// Stands in for the host application's API; the host supplies the real one.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {

    UserKey getRemoteUserKey(HttpServletRequest request);

    boolean isSystemAdmin(UserKey key);
}
