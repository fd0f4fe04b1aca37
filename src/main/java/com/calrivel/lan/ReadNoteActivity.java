/*
 * Shows one handwritten note on the paper of the current theme: the latest note from Inbox, with a
 * 「收藏这封信」 button that copies it into SavedNotes, or, when started through savedNote(), a note
 * from the collection without that button. The note is read once in onCreate; the latest note's
 * PNG bytes are kept so the button saves exactly the note on screen, even if a newer one arrives
 * meanwhile. The raw PNG is saved, not the rendered picture, so a saved note follows later theme
 * changes. Without a note a plain message takes the picture's place. Like the collection, the
 * window is secure and drawn edge to edge.
 */
package com.calrivel.lan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public final class ReadNoteActivity extends Activity {
  private static final int INK = 0xff332a24;
  private static final int MUTED = 0xff65574c;
  private static final int PAPER = 0xfff8f1e5;
  private static final int CARD = 0xfffffaf2;
  private static final int LINE = 0xffe7d9c8;
  private static final int ACCENT = 0xff823f32;
  private static final String SAVED_ID = "savedNote";
  /** The latest note's PNG as read from Inbox; null for a saved note or when there is none. */
  private byte[] latestPng;

  /** Opens a note from the collection by its SavedNotes id. */
  static Intent savedNote(Context context, String id) {
    return new Intent(context, ReadNoteActivity.class).putExtra(SAVED_ID, id);
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(PAPER);
    getWindow().setNavigationBarColor(PAPER);
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    String savedId = getIntent().getStringExtra(SAVED_ID);
    Bitmap note;
    if (savedId != null) {
      note = SavedNotes.read(this, savedId, 1);
    } else {
      latestPng = Inbox.readPng(this);
      note = latestPng == null ? null : BitmapFactory.decodeByteArray(latestPng, 0, latestPng.length);
      // A note that no longer decodes cannot be saved either.
      if (note == null) latestPng = null;
    }
    setContentView(screen(savedId != null, note));
  }

  private View screen(boolean saved, Bitmap note) {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(PAPER);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      }
      return insets;
    });
    ScrollView scroll = new ScrollView(this);
    root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    FrameLayout scrollChild = new FrameLayout(this);
    scroll.addView(scrollChild);

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(18), dp(8), dp(18), dp(22));
    int columnWidth = Math.min(dp(460), getResources().getDisplayMetrics().widthPixels);
    scrollChild.addView(content, new FrameLayout.LayoutParams(columnWidth, -2, Gravity.CENTER_HORIZONTAL));
    content.addView(heading(saved ? "收藏的信" : "最近来信"), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    if (note == null) {
      TextView empty = label(saved ? "这封信暂时无法打开。" : "还没有收到来信。", 15, MUTED);
      empty.setPadding(dp(16), dp(25), dp(16), dp(25));
      empty.setGravity(Gravity.CENTER);
      empty.setBackground(shape(CARD, 16, LINE));
      LinearLayout.LayoutParams emptyLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      emptyLp.topMargin = dp(14);
      content.addView(empty, emptyLp);
      return root;
    }

    ImageView image = new ImageView(this);
    image.setImageBitmap(NoteTheme.current(this).render(this, note, false));
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setAdjustViewBounds(true);
    image.setContentDescription("手写信");
    LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    imageLp.topMargin = dp(14);
    content.addView(image, imageLp);

    if (latestPng != null) {
      Button save = new Button(this);
      save.setText("收藏这封信");
      save.setTextSize(15);
      save.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      save.setTextColor(0xfffff8ec);
      save.setAllCaps(false);
      save.setStateListAnimator(null);
      save.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), shape(ACCENT, 15, 0), null));
      save.setOnClickListener(view -> {
        try {
          SavedNotes.save(this, latestPng);
          // One note is saved once from this screen; the button then only reports it.
          save.setEnabled(false);
          save.setText("已收藏");
          save.setTextColor(MUTED);
          save.setBackground(shape(0xffeee0d2, 15, 0));
        } catch (IOException failed) {
          Toast.makeText(this, "未能收藏，请重试。", Toast.LENGTH_SHORT).show();
        }
      });
      LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
      saveLp.topMargin = dp(14);
      content.addView(save, saveLp);
    }
    return root;
  }

  private LinearLayout heading(String text) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    Button back = new Button(this);
    back.setText("返回");
    back.setTextSize(14);
    back.setTextColor(ACCENT);
    back.setAllCaps(false);
    back.setMinimumWidth(dp(60)); back.setMinWidth(dp(60));
    back.setPadding(dp(10), 0, dp(10), 0);
    back.setStateListAnimator(null);
    back.setBackground(new RippleDrawable(ColorStateList.valueOf(0x226f3b2a),
      shape(0xfff1e5d6, 14, 0), null));
    back.setOnClickListener(view -> finish());
    row.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
    TextView title = label(text, 26, INK);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    titleLp.setMarginStart(dp(12));
    row.addView(title, titleLp);
    return row;
  }

  private TextView label(String value, int sp, int color) {
    TextView view = new TextView(this);
    view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view;
  }

  private GradientDrawable shape(int color, int radius, int stroke) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color); shape.setCornerRadius(dp(radius));
    if (stroke != 0) shape.setStroke(dp(1), stroke);
    return shape;
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
