package com.calrivel.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Two paired sessions on loopback play the drawing game through PairSession's own entry points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TogetherGameTest {
  private PairSession host, guest;

  @Before public void setUp() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Host.prepare(context);
    PairSession[] pair = TestPairs.pair(context, () -> { });
    host = pair[0];
    guest = pair[1];
    await("game support on both sides", () -> host.gameState().available && guest.gameState().available);
  }

  @After public void tearDown() {
    if (host != null) host.close();
    if (guest != null) guest.close();
  }

  @Test public void drawAndGuessScoresOnlyARightGuessAndHalfDrawingScoresBoth() throws Exception {
    // A right guess gives both sides the mode's points once the guesser confirms the reveal.
    UUID id = drawnByHost();
    guest.submitGuess(id, host.gameState().round.secret);
    awaitSettled();
    int points = TogetherGame.Mode.DRAW_AND_GUESS.points;
    assertScores(points, points);

    // A wrong guess is still confirmed, but scores 0. The guest drops invitations within a
    // second of the last one, so the next round waits that out.
    Thread.sleep(1100);
    id = drawnByHost();
    guest.submitGuess(id, (host.gameState().round.secret + 1) % TogetherGame.choices(host.gameState().round.topic).length);
    awaitSettled();
    assertEquals(0, host.gameState().round.points);
    assertEquals(0, guest.gameState().round.points);
    assertScores(points, points);

    // Half-drawing, started by the guest: both send a 240×480 half and both earn the points.
    Thread.sleep(1100);
    assertTrue(guest.startGame(TogetherGame.Mode.HALF_DRAWING));
    await("invitation at host", host::hasGameInvitation);
    UUID half = host.gameState().round.id;
    host.answerInvitation(half, true);
    await("guest drawing", () -> guest.gameState().round.phase == 1);
    assertTrue(host.submitDrawing(half, png(240)));
    assertTrue(guest.submitDrawing(half, png(240)));
    await("half-drawing settled", () -> !guest.gameState().resultPending && host.gameState().round.phase == 3);
    points += TogetherGame.Mode.HALF_DRAWING.points;
    assertScores(points, points);
  }

  @Test public void declinedInvitationEndsTheRoundAndATamperedRevealIsRefused() throws Exception {
    assertTrue(host.startGame(TogetherGame.Mode.HALF_DRAWING));
    await("invitation at guest", guest::hasGameInvitation);
    guest.answerInvitation(guest.gameState().round.id, false);
    assertEquals(4, guest.gameState().round.phase);
    await("host sees the decline", () -> host.gameState().round.phase == 4);

    // A drawer that changes its secret after the commitment, to match the guess, reveals a secret
    // and salt whose hash differs from the commitment: the guest refuses, nobody scores.
    Thread.sleep(1100);
    UUID id = drawnByHost();
    Field field = PairSession.class.getDeclaredField("round");
    field.setAccessible(true);
    int forged;
    synchronized (host) {
      TogetherGame.Round round = (TogetherGame.Round) field.get(host);
      round.secret = forged = (round.secret + 1) % TogetherGame.choices(round.topic).length;
    }
    guest.submitGuess(id, forged);
    await("host's result refused", () -> !host.gameState().resultPending && host.gameState().round.phase == 4);
    assertEquals(2, guest.gameState().round.phase);
    assertFalse(guest.gameState().resultPending);
    assertScores(0, 0);
  }

  /** Host invites to draw-and-guess, guest accepts, host draws; returns once the guest may guess. */
  private UUID drawnByHost() throws Exception {
    assertTrue(host.startGame(TogetherGame.Mode.DRAW_AND_GUESS));
    await("invitation at guest", guest::hasGameInvitation);
    UUID id = guest.gameState().round.id;
    guest.answerInvitation(id, true);
    await("host drawing", () -> host.gameState().round.phase == 1);
    assertTrue(host.submitDrawing(id, png(480)));
    await("guest guessing", () -> guest.gameState().round.phase == 2);
    return id;
  }

  private void awaitSettled() throws Exception {
    await("result settled", () -> !host.gameState().resultPending && host.gameState().round.phase == 3
        && guest.gameState().round.phase == 3);
  }

  private void assertScores(int hostScore, int guestScore) {
    assertEquals(hostScore, host.gameState().score);
    assertEquals(guestScore, guest.gameState().score);
  }

  private static byte[] png(int width) {
    Bitmap bitmap = Bitmap.createBitmap(width, 480, Bitmap.Config.ARGB_8888);
    Paint paint = new Paint();
    paint.setColor(Color.RED);
    new Canvas(bitmap).drawCircle(width / 2f, 240, 60, paint);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** Polls on a 20-second deadline, running what other threads posted to the main looper. */
  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + 20_000_000_000L;
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > deadline) fail("Timed out waiting for " + what);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
