/*
 * Follows a received note through the widget, the reader, the collection and a reopened saved
 * copy, and checks that a plain PNG under the old file name is sealed into Inbox when the home
 * screen starts. Each activity is built only after storage changes, so it shows what storage held
 * when it was created. Views are found by walking the whole decor view, hidden ones included.
 */
package com.calrivel.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadNoteActivityTest {
  private Context context;

  @Before public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    Host.prepare(context);
  }

  @Test public void latestNoteIsReadSavedCollectedReopenedAndShownOnTheWidget() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    // The widget is made with the note layout before any note exists.
    int widget = widgets.createWidget(NoteWidget.class, R.layout.note_widget);
    // With no note, the widget shows its empty placeholder.
    assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.note_widget_empty).getVisibility());
    // Without a note the reader only says so.
    Activity empty = Robolectric.buildActivity(ReadNoteActivity.class).setup().get();
    assertTrue(find(empty, Button.class).stream().noneMatch(b -> "收藏这封信".contentEquals(b.getText())));
    assertTrue(find(empty, TextView.class).stream().anyMatch(t -> "还没有收到来信。".contentEquals(t.getText())));

    Inbox.save(context, note());
    // The widget only shows the new note after refresh is called.
    NoteWidget.refresh(context);
    ImageView onWidget = widgets.getViewFor(widget).findViewById(R.id.note_widget_image);
    assertEquals(View.VISIBLE, onWidget.getVisibility());
    // The image on the widget must hold a bitmap, not just be visible.
    assertTrue(onWidget.getDrawable() instanceof BitmapDrawable);

    Activity reader = Robolectric.buildActivity(ReadNoteActivity.class).setup().get();
    assertShowsNote(reader);
    Button save = find(reader, Button.class).stream()
      .filter(b -> "收藏这封信".contentEquals(b.getText())).findFirst().get();
    // Saving must add exactly one entry to SavedNotes.
    save.performClick();
    List<SavedNotes.Entry> saved = SavedNotes.list(context);
    assertEquals(1, saved.size());

    // Cleared, so the note opened from the collection can only come from SavedNotes.
    Inbox.clear(context);
    Activity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
    ListView list = find(collection, ListView.class).get(0);
    assertEquals(1, list.getAdapter().getCount());
    // The row view comes from the adapter itself, so the click reaches position 0 as a user tap
    // would.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    Intent opened = shadowOf(collection).getNextStartedActivity();
    // Intent does not override equals, so both intents are compared through their URI form.
    assertEquals(ReadNoteActivity.savedNote(context, saved.get(0).id).toUri(0), opened.toUri(0));
    Activity savedReader = Robolectric.buildActivity(ReadNoteActivity.class, opened).setup().get();
    assertShowsNote(savedReader);
    // A note opened from the collection has no save button.
    assertTrue(find(savedReader, Button.class).stream().noneMatch(b -> "收藏这封信".contentEquals(b.getText())));
  }

  @Test public void oldPlainNoteIsSealedWhenTheHomeScreenStarts() throws Exception {
    File old = new File(context.getFilesDir(), "latest-note.png");
    Files.write(old.toPath(), note());
    // Setting up and destroying the home screen is enough to move the old file.
    Robolectric.buildActivity(MainActivity.class).setup().destroy();
    assertFalse(old.exists());
    // The sealed note must still read back with writing on it.
    assertTrue(Inbox.hasWriting(Inbox.read(context)));
  }

  private static void assertShowsNote(Activity activity) {
    // Passes if any ImageView holds a bitmap.
    assertTrue(find(activity, ImageView.class).stream().anyMatch(i -> i.getDrawable() instanceof BitmapDrawable &&
      ((BitmapDrawable) i.getDrawable()).getBitmap() != null));
  }

  private static byte[] note() {
    // A 480×480 dark board with one 12-pixel light stroke from (60, 240) to (420, 240), so
    // Inbox.hasWriting has ink to find.
    Bitmap board = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
    board.eraseColor(0xff182320);
    Paint ink = new Paint();
    ink.setColor(0xfff8f1e5);
    ink.setStrokeWidth(12);
    new Canvas(board).drawLine(60, 240, 420, 240, ink);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    board.compress(Bitmap.CompressFormat.PNG, 100, png);
    return png.toByteArray();
  }

  private static <T extends View> List<T> find(Activity activity, Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, found);
    return found;
  }

  /**
   * Depth-first, parents before children, so matches come out in layout order.
   */
  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }
  }
}
