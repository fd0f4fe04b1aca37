/*
 * Robolectric tests that drive ThemeShopActivity only through the views a user sees. Each test
 * finds a view by its exact text or content description in the activity's view tree, clicks it,
 * and polls with until(), which runs work posted to the main looper. The first test keeps the
 * default PaymentService, which always answers unpaid, and checks consent, the locked paid paper
 * and consent withdrawal. The second test replaces the shared PaymentService.instance with one
 * that owns every product, then restores the default. unpaid() resets that instance after every
 * test.
 */
package com.calrivel.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeShopActivityTest {
  private Context context;

  @Before public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    Host.prepare(context);
    // A device grants this install-time permission from the manifest; Robolectric does not.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS");
  }

  /**
   * PaymentService.instance is static, so the always-owning subclass from one test would otherwise
   * make later tests in the same process see the pack as paid.
   */
  @After public void unpaid() {
    PaymentService.instance = new PaymentService();
  }

  @Test public void shopPreviewsAppliesClassicAndKeepsPaidThemesLockedWithoutPayment() {
    Activity shop = Robolectric.buildActivity(ThemeShopActivity.class).setup().get();
    TextView primary = text(shop, "查看价格");
    ImageView preview = (ImageView) described(shop, "信笺 · 样张预览");
    Bitmap letter = ((BitmapDrawable) preview.getDrawable()).getBitmap();
    described(shop, "经典").performClick();
    assertEquals("经典 · 样张预览", preview.getContentDescription().toString());
    // Choosing another paper must swap in a new bitmap, not only change the content description.
    assertNotSame(letter, ((BitmapDrawable) preview.getDrawable()).getBitmap());
    // CLASSIC is free and applied from the start.
    assertEquals("正在使用", primary.getText().toString());
    assertFalse(primary.isEnabled());
    assertTrue(NoteTheme.apply(context, NoteTheme.CLASSIC));
    assertEquals(NoteTheme.CLASSIC, NoteTheme.current(context));

    // A paid paper: asking the store needs consent first, then shows the price.
    described(shop, "信笺").performClick();
    primary.performClick();
    AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
    consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The price label changes only after work posted to the main looper has run, so it is polled
    // instead of read once.
    until(() -> primary.getText().toString().equals("¥6.00  解锁三款信纸"));
    assertTrue(PrivacyPolicy.paymentAccepted(context));
    // The stand-in's cashier never completes a purchase, so the paper stays locked.
    primary.performClick();
    // The button is disabled while the purchase is attempted, so waiting for it to be enabled
    // again waits for that attempt to finish.
    until(() -> primary.isEnabled());
    // text() throws when no view shows this message, so this line is itself an assertion.
    text(shop, "支付未完成，信纸仍未解锁。");
    assertFalse(NoteTheme.apply(context, NoteTheme.LETTER));
    assertEquals(NoteTheme.CLASSIC, NoteTheme.current(context));

    Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
    TextView withdraw = text(privacy, "撤回授权");
    withdraw.performClick();
    assertFalse(PrivacyPolicy.paymentAccepted(context));
    assertEquals(View.GONE, withdraw.getVisibility());
    // Without consent the shop asks again before contacting the store.
    primary.performClick();
    // A new latest dialog shows that the shop asked for consent again instead of reusing the
    // earlier answer.
    assertNotSame(consent, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void packOwnedPerTheServiceAppliesAndUpdatesTheWidgetUntilNoLongerOwned() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    // The widget exists before the shop opens, so applying a theme has to redraw it.
    int widget = widgets.createWidget(NoteWidget.class, R.layout.note_widget);
    // The saved note gives the widget an image whose corner pixel is the note's background,
    // 0xff182320.
    Inbox.save(context, note());
    PrivacyPolicy.acceptPayment(context);
    PaymentService.instance = new PaymentService() {
      @Override boolean owns(Context context, String product) { return true; }
    };
    Activity shop = Robolectric.buildActivity(ThemeShopActivity.class).setup().get();
    // This uses find() because the label appears only after the ownership check completes; text()
    // would throw on the first missing read.
    until(() -> find(shop, "使用这款信纸") != null);
    TextView primary = text(shop, "使用这款信纸");
    assertEquals(0xff182320, widgetCorner(widgets, widget));
    primary.performClick();
    assertEquals(NoteTheme.LETTER, NoteTheme.current(context));
    assertEquals(0xfffbf3e4, widgetCorner(widgets, widget));

    // Once the service no longer reports the pack (a refund), it locks again on restore.
    PaymentService.instance = new PaymentService();
    text(shop, "恢复购买").performClick();
    until(() -> primary.getText().toString().equals("¥6.00  解锁三款信纸"));
    assertEquals(NoteTheme.CLASSIC, NoteTheme.current(context));
    assertEquals(0xff182320, widgetCorner(widgets, widget));
  }

  /**
   * Reads pixel (0, 0) of the widget's image view as the shadow widget manager last rendered it.
   */
  private static int widgetCorner(ShadowAppWidgetManager widgets, int widget) {
    ImageView image = widgets.getViewFor(widget).findViewById(R.id.note_widget_image);
    return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
  }

  private static byte[] note() {
    // The note is 480 by 480, filled with 0xff182320, with one white line at y = 240 from x = 100
    // to 380. The corner at (0, 0) therefore stays background-coloured.
    Bitmap board = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(board);
    canvas.drawColor(0xff182320);
    Paint chalk = new Paint();
    chalk.setColor(0xffffffff);
    chalk.setStrokeWidth(8);
    canvas.drawLine(100, 240, 380, 240, chalk);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    board.compress(Bitmap.CompressFormat.PNG, 100, png);
    return png.toByteArray();
  }

  /**
   * Idles the looper before each check, so the condition sees posted work. It fails once 10
   * seconds have passed and sleeps 10 ms between rounds so that background threads can progress.
   */
  private static void until(BooleanSupplier done) {
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  private static TextView text(Activity activity, String value) {
    TextView found = find(activity, value);
    if (found == null) throw new AssertionError("no text " + value);
    return found;
  }

  /**
   * Returns the first TextView, in pre-order, whose text equals value exactly, or null.
   * contentEquals accepts any CharSequence, so styled text matches too.
   */
  private static TextView find(Activity activity, String value) {
    for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
      if (view instanceof TextView && value.contentEquals(((TextView) view).getText())) return (TextView) view;
    return null;
  }

  /**
   * A view without a description becomes the string "null" through String.valueOf, so such views
   * never match a real description.
   */
  private static View described(Activity activity, String description) {
    for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
      if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
    throw new AssertionError("no view " + description);
  }

  /**
   * Walks the tree in pre-order, adding each parent before its children to the caller's list, and
   * returns that same list.
   */
  private static List<View> views(View view, List<View> found) {
    found.add(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
    return found;
  }
}
