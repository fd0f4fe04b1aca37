/*
 * Checks three pieces under Robolectric after Host.prepare: LocalVault sealing that opens only for
 * the same purpose string and only untouched bytes, a NoteChannel receiver that refuses a frame
 * larger than the limit it is given, and a PairStore invitation that is saved, reloaded, expires
 * once its creation time is old enough, and stops expiring once accepted.
 */
package com.calrivel.lan;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before public void setUp() throws Exception { Host.prepare(context); }

  @Test public void vaultOpensOnlyUntouchedDataForItsPurpose() throws Exception {
    byte[] sealed = LocalVault.seal("a", new byte[] { 1, 2, 3 });
    // Inbox reads at most 29 bytes past the largest note.
    assertTrue(sealed.length <= 3 + 29);
    assertArrayEquals(new byte[] { 1, 2, 3 }, LocalVault.open("a", sealed));
    // The same sealed bytes opened under purpose "b" instead of "a" must fail.
    assertThrows(IOException.class, () -> LocalVault.open("b", sealed));
    // Flipping the lowest bit of the last byte is enough change for open to refuse the data.
    sealed[sealed.length - 1] ^= 1;
    assertThrows(IOException.class, () -> LocalVault.open("a", sealed));
  }

  @Test public void channelRefusesAFrameOverItsLimit() throws Exception {
    DeviceIdentity identity = DeviceIdentity.get();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 takes any free port, and the backlog of 1 suits the single client.
    try (SSLServerSocket server = (SSLServerSocket) identity.tls(null).getServerSocketFactory().createServerSocket(0, 1, loopback)) {
      server.setNeedClientAuth(true);
      // accept runs on another thread because the handshake blocks until the client below
      // connects.
      CompletableFuture<NoteChannel> accepted = CompletableFuture.supplyAsync(() -> {
        try { SSLSocket socket = (SSLSocket) server.accept(); socket.startHandshake(); return new NoteChannel(socket); }
        catch (IOException e) { throw new RuntimeException(e); }
      });
      // Both ends use the one device identity, so the client pins its own pin.
      NoteChannel client = new NoteChannel((SSLSocket) identity.tls(identity.pin).getSocketFactory().createSocket(loopback, server.getLocalPort()));
      NoteChannel host = accepted.get();
      client.send(new byte[6]);
      // Six bytes against a limit of 5 must throw rather than return.
      assertThrows(IOException.class, () -> host.receive(5));
      client.close();
      host.close();
    }
  }

  @Test public void pendingInvitationIsKeptAndExpiresUnlessAccepted() throws Exception {
    PairStore made = PairStore.create(context, new Invite(InetAddress.getByName("10.0.0.2"), new byte[32], new byte[16]), false);
    PairStore loaded = PairStore.load(context);
    assertEquals(made.localId, loaded.localId);
    assertFalse(loaded.expired());
    assertArrayEquals(new byte[16], loaded.token);
    // Backdating the "created" time by 11 minutes makes the next load see the invitation as
    // expired.
    context.getSharedPreferences("pairing", 0).edit().putLong("created", System.currentTimeMillis() - 11 * 60_000).commit();
    loaded = PairStore.load(context);
    assertTrue(loaded.expired());
    // Accepting with a peer pin drops the token, and the store no longer reports expiry.
    loaded.accept(new byte[] { 7 });
    loaded = PairStore.load(context);
    assertFalse(loaded.expired());
    assertNull(loaded.token);
    assertArrayEquals(new byte[] { 7 }, loaded.peerPin);
  }
}
