/*
 * Checks the Kotlin helpers of UserManager from Java through UserManagerKt: the host and
 * current-user tests on the default local client id, the host lookup, the full-sync flag and
 * broadcastToAllGuests. The broadcast block records the ClientId current at each call and throws
 * on the first one. The final assertion therefore shows that each guest gets one call in the order
 * added, the host gets none, and a failing block stops neither the others nor the test.
 */
package com.jetbrains.rd.platform.codeWithMe.users;

import com.intellij.codeWithMe.ClientId;
import com.intellij.openapi.project.Project;
import com.jetbrains.codeWithMe.model.RdUserModel;
import kotlin.Unit;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UserHelpersTest {
  @Test
  void helpersAndBroadcastWorkOnTheSessionsUsers() {
    Project project = new Project("helpers");
    UserManager manager = UserManager.Companion.getInstance(project);
    RdUserModel host = new RdUserModel(ClientId.Companion.getDefaultLocalId().getValue(), "Host");
    RdUserModel guest = new RdUserModel("guest-1", "Guest");
    manager.getUsers().add(host);
    manager.getUsers().add(guest);
    assertTrue(UserManagerKt.isHost(host));
    assertTrue(UserManagerKt.isMe(host));
    assertFalse(UserManagerKt.isHost(guest));
    assertEquals(host, UserManagerKt.getHost(manager));
    assertFalse(UserManagerKt.isInFullSync(manager));
    manager.getFullSyncUsers().add(guest);
    assertTrue(UserManagerKt.isInFullSync(manager));

    manager.getUsers().add(new RdUserModel("guest-2", "Second guest"));
    List<ClientId> seen = new ArrayList<>();
    UserManagerKt.broadcastToAllGuests(project, () -> {
      seen.add(ClientId.getCurrent());
      if (seen.size() == 1) throw new IllegalStateException("the first block fails");
      return Unit.INSTANCE;
    });
    assertEquals(List.of(new ClientId("guest-1"), new ClientId("guest-2")), seen);
  }
}
