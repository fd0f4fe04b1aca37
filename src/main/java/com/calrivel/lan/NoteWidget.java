/*
 * The launcher widget: shows the latest note from Inbox on the paper of the current theme, or a
 * plain line of text while there is none, and opens ReadNoteActivity when tapped. refresh() is
 * called when a note arrives or the theme changes, and onUpdate when the launcher places or
 * restores a widget; both build the same RemoteViews and push them to every placed widget.
 */
package com.calrivel.lan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

/** Public because the system instantiates the receiver named in the manifest. */
public final class NoteWidget extends AppWidgetProvider {
  /** Longest side of the picture sent to the launcher; the widget cell is smaller than that. */
  private static final int MAX_SIDE = 360;

  static void refresh(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Devices without launcher widgets have no manager.
    if (manager == null) return;
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, NoteWidget.class));
    if (ids.length > 0) manager.updateAppWidget(ids, views(context));
  }

  @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    manager.updateAppWidget(ids, views(context));
  }

  private static RemoteViews views(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.note_widget);
    Bitmap note = Inbox.read(context);
    if (note == null) {
      views.setViewVisibility(R.id.note_widget_image, View.GONE);
      views.setViewVisibility(R.id.note_widget_empty, View.VISIBLE);
    } else {
      Bitmap page = NoteTheme.current(context).render(context, note, false);
      // The bitmap travels to the launcher in one binder call, so it is scaled down to what the
      // widget can show instead of sending the full-size page.
      float scale = Math.min(1f, (float) MAX_SIDE / Math.max(page.getWidth(), page.getHeight()));
      if (scale < 1f) page = Bitmap.createScaledBitmap(page,
        Math.round(page.getWidth() * scale), Math.round(page.getHeight() * scale), true);
      views.setImageViewBitmap(R.id.note_widget_image, page);
      views.setViewVisibility(R.id.note_widget_image, View.VISIBLE);
      views.setViewVisibility(R.id.note_widget_empty, View.GONE);
    }
    // Immutable: the launcher may fire the intent but cannot change where it leads. The activity
    // starts outside any task of ours, hence NEW_TASK.
    PendingIntent open = PendingIntent.getActivity(context, 0,
      new Intent(context, ReadNoteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.note_widget, open);
    return views;
  }
}
