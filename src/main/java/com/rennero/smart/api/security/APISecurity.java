/*
 * Declares two request checks: whether the caller is authenticated and whether they are
 * authorized.
 */
package com.rennero.smart.api.security;

import javax.servlet.http.HttpServletRequest;

public interface APISecurity {

    boolean isAuthenticatedUser(HttpServletRequest request) throws Exception;

    boolean isAuthorizedUser(HttpServletRequest request) throws Exception;
}
