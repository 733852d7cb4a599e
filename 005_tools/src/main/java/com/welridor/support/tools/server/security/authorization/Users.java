/*
 * Resolves the current user name from the security context and falls back to DEFAULT_USER. It
 * changes that user's password by loading the user by name, checking the current password against
 * the stored hash with the injected encoder, and then storing the encoded new one. The DAO and
 * encoder are field-injected, so modifyPassword works only on an injected instance, while the
 * static getCurrentUser needs neither.
 */
package com.welridor.support.tools.server.security.authorization;

import com.google.inject.Inject;
import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.dao.UserDAO;
import com.welridor.support.tools.server.entity.UserEntity;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The server's users: who is signed in, and their password change.
 */
public class Users {
  private static final Logger logger = LoggerFactory.getLogger(Users.class);

  /**
   * The owner of what is done when nobody is signed in (e.g. on the bundle monitor's thread).
   */
  public static final String DEFAULT_USER = "admin";

  @Inject
  UserDAO userDAO;

  @Inject
  PasswordEncoder passwordEncoder;

  public static String getCurrentUser() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // A null, unauthenticated or anonymous authentication all yield DEFAULT_USER, so a missing
    // sign-in gives admin rather than null.
    if (authentication == null || !authentication.isAuthenticated()
        || authentication instanceof AnonymousAuthenticationToken) {
      return DEFAULT_USER;
    }
    return authentication.getName();
  }

  public void modifyPassword(String currentPassword, String newPassword) throws SystemException {
    String userName = getCurrentUser();
    UserEntity user = userDAO.findUserByName(userName);
    if (user == null) {
      throw new EntityNotFoundException("User " + userName + " not found.");
    }
    // A null current password is refused before matches is called. Because the checks run in this
    // order, a wrong current password is reported even when the new one is empty.
    if (currentPassword == null || !passwordEncoder.matches(currentPassword, user.getPassword())) {
      logger.info("Password change of user {} refused: wrong current password.", userName);
      throw new SystemException("Current password is incorrect.");
    }
    if (StringUtils.isEmpty(newPassword)) {
      throw new SystemException("New password is empty.");
    }
    // Only the encoded form is stored; the plain new password goes no further.
    user.setPassword(passwordEncoder.encode(newPassword));
    userDAO.update(user);
    logger.info("Password of user {} changed.", userName);
  }
}
