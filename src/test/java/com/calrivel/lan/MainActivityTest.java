package com.calrivel.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home screen as the host, against a guest session of the same run over loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
  private Context context;
  private ActivityController<MainActivity> home;
  private PairSession guest;

  @Before public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    Host.prepare(context);
  }

  @After public void tearDown() {
    if (guest != null) guest.close();
    if (home != null) home.destroy();
  }

  @Test public void pairsThroughTheShownCodeAndTheBoardArrivesWithAReceipt() throws Exception {
    View screen = pairFromHomeScreen();
    screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 720, 1280);
    View board = shown(screen).stream().filter(v -> "画板".equals(String.valueOf(v.getContentDescription()))).findFirst().get();
    long now = SystemClock.uptimeMillis();
    board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
    board.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 160, 0));
    board.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, 160, 0));
    // Host and guest share this app's storage, so the note in Inbox can only be the guest's copy.
    await(() -> Inbox.exists(context) && find(screen, "对方已收到") != null);
    assertTrue(Inbox.hasWriting(Inbox.read(context)));
  }

  @Test public void drawAndGuessRoundPlaysFromTheHomeScreen() throws Exception {
    View screen = pairFromHomeScreen();
    await(() -> find(screen, "你画我猜") != null);
    find(screen, "你画我猜").performClick();
    await(guest::hasGameInvitation);
    UUID round = guest.gameState().round.id;
    guest.answerInvitation(round, true);
    await(() -> find(screen, "交出画板上的画") != null);
    find(screen, "交出画板上的画").performClick();
    await(() -> guest.gameState().round.phase == 2);
    guest.submitGuess(round, 0);
    await(() -> guest.gameState().round.phase == 3 && !shownText(screen, "本局得").isEmpty());
    int points = guest.gameState().round.points;
    // A right guess scores the mode's points and a wrong one 0, the same on both sides.
    assertEquals(1, shownText(screen, "本局得 " + points + " 分。").size());
    assertEquals(points, guest.gameState().score);
  }

  /** Creates the invite on the home screen, joins it with a guest session and allows it there. */
  private View pairFromHomeScreen() throws Exception {
    home = Robolectric.buildActivity(MainActivity.class).setup();
    View screen = home.get().getWindow().getDecorView();
    find(screen, "创建邀请").performClick();
    List<String> codes = shownText(screen, "JL2-");
    assertEquals(1, codes.size());
    // Host's loopback network names 0.0.0.0, which parse rightly refuses, so the shown code is
    // parsed with another address in its place and the guest dials 0.0.0.0.
    byte[] parts = Base64.getUrlDecoder().decode(codes.get(0).substring(4));
    parts[0] = 10;
    Invite read = Invite.parse("JL2-" + Base64.getUrlEncoder().withoutPadding().encodeToString(parts));
    guest = new PairSession(context, PairStore.create(context,
      new Invite(InetAddress.getByAddress(new byte[4]), read.hostPin, read.token), false), () -> { });
    guest.start();
    // The guest shows the same six digits that the host screen must show beside 「允许」.
    await(() -> guest.state().confirmation != null && find(screen, guest.state().confirmation) != null
      && find(screen, "允许") != null);
    find(screen, "允许").performClick();
    await(() -> guest.state().paired && find(screen, "清空") != null);
    assertNotNull(find(screen, "已连接，写下的字会送到对方的桌面。"));
    return screen;
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (!done.getAsBoolean()) {
      if (System.nanoTime() > deadline) throw new AssertionError("Not done within 20 s");
      // idle leaves the main looper's clock still: each change shown comes through the session's
      // change callback.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private static TextView find(View screen, String text) {
    for (View view : shown(screen))
      if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
    return null;
  }

  private static List<String> shownText(View screen, String part) {
    List<String> found = new ArrayList<>();
    for (View view : shown(screen))
      if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) found.add(((TextView) view).getText().toString());
    return found;
  }

  /** Every view on screen, skipping what is hidden with its parents. */
  private static List<View> shown(View view) {
    List<View> found = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return found;
    found.add(view);
    if (view instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) found.addAll(shown(((ViewGroup) view).getChildAt(index)));
    return found;
  }
}
