/*
 * Unit tests of Users on its own, with no server behind it. UserDAO is replaced by a stub that
 * knows only "alice" and records every update, and the Spring security context names alice as the
 * signed-in user. The tests check that a wrong current password changes nothing, that the right
 * one stores the new password encoded, and that "admin" is reported when nobody is signed in.
 */
package com.welridor.support.tools.server.security.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.dao.UserDAO;
import com.welridor.support.tools.server.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.StandardPasswordEncoder;

public class UsersTest {
  /**
   * The encoder salts each hash, so the tests check passwords with matches rather than comparing
   * encoded strings.
   */
  private final StandardPasswordEncoder encoder = new StandardPasswordEncoder();
  private final UserEntity alice = new UserEntity();
  private final List<UserEntity> updates = new ArrayList<UserEntity>();
  private Users users;

  @Before
  public void setUp() {
    alice.setId("1");
    alice.setUserName("alice");
    alice.setPassword(encoder.encode("secret"));
    users = new Users();
    // Users' collaborators are assigned directly to its fields, which this test can reach because
    // it is in the same package.
    users.passwordEncoder = encoder;
    // findUserByName returns alice's single entity, so the assertions can see changes made to it;
    // update only records the call.
    users.userDAO = new UserDAO() {
      @Override
      public UserEntity findUserByName(String userName) {
        return "alice".equals(userName) ? alice : null;
      }

      @Override
      public UserEntity update(UserEntity entity) {
        updates.add(entity);
        return entity;
      }
    };
    // SecurityContextHolder keeps the context per thread by default; alice is set here so
    // modifyPassword acts on her.
    SecurityContextHolder.getContext().setAuthentication(
        new UsernamePasswordAuthenticationToken("alice", null, AuthorityUtils.createAuthorityList("ROLE_USER")));
  }

  @After
  public void tearDown() {
    // The context is cleared so the signed-in user does not leak into tests that run later on this
    // thread.
    SecurityContextHolder.clearContext();
  }

  @Test
  public void wrongCurrentPasswordIsRefused() throws Exception {
    String stored = alice.getPassword();
    try {
      users.modifyPassword("wrong", "new-secret");
      fail("password changed with a wrong current password");
    } catch (SystemException e) {
      assertEquals("Current password is incorrect.", e.getMessage());
    }
    // Both the stored hash and the empty update list show the refusal happened before any change
    // was saved.
    assertEquals(stored, alice.getPassword());
    assertTrue(updates.isEmpty());
  }

  @Test
  public void rightCurrentPasswordSetsTheNewOne() throws Exception {
    users.modifyPassword("secret", "new-secret");

    assertEquals(1, updates.size());
    // The same entity object that the lookup returned is the one saved.
    assertSame(alice, updates.get(0));
    assertTrue(encoder.matches("new-secret", alice.getPassword()));
  }

  @Test
  public void adminIsTheUserWhenNobodyIsSignedIn() {
    // The first call sees alice from setUp; with the context cleared, getCurrentUser falls back to
    // "admin".
    assertEquals("alice", Users.getCurrentUser());
    SecurityContextHolder.clearContext();
    assertEquals("admin", Users.getCurrentUser());
  }
}
