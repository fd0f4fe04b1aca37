package com.calrivel.lan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Pairs a host and a guest session of this process over loopback, through invite, TLS and approval. */
final class TestPairs {
  static PairSession[] pair(Context context, Runnable changed) throws Exception {
    Invite invite = Invite.create(context);
    PairSession host = new PairSession(context, PairStore.create(context, invite, true), changed);
    // Invite.parse rightly refuses the 0.0.0.0 that Host's loopback network names, so the guest
    // takes the code's parts as they are.
    PairSession guest = new PairSession(context, PairStore.create(context, new Invite(invite.address, invite.hostPin, invite.token), false), changed);
    try {
      host.start();
      guest.start();
      await(() -> host.state().phase == PairSession.Phase.APPROVAL && host.state().invitationId != null);
      host.approve(host.state().invitationId, true);
      await(() -> connected(host) && connected(guest));
      return new PairSession[] { host, guest };
    } catch (Throwable failed) {
      host.close();
      guest.close();
      throw failed;
    }
  }

  private static boolean connected(PairSession session) {
    PairSession.State state = session.state();
    return state.phase == PairSession.Phase.CONNECTED && state.paired;
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (!done.getAsBoolean()) {
      if (System.nanoTime() > deadline) throw new AssertionError("Pairing did not finish within 20 s");
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
