/*
 * Shows the saved handwritten notes as a scrolling list of cards, each with a thumbnail and its
 * save time, and opens a note in ReadNoteActivity when a card is tapped. onCreate builds the
 * adapter before the view tree because screen() attaches it to the list. onResume then reloads the
 * entries from SavedNotes each time the screen comes to the front. The adapter caches decoded
 * thumbnails by entry id and clears that cache on every reload. The window is marked secure and
 * drawn edge to edge, and the root view pads itself by the system bar insets.
 */
package com.calrivel.lan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class CollectionActivity extends Activity {
  private static final int INK = 0xff332a24;
  private static final int MUTED = 0xff65574c;
  private static final int PAPER = 0xfff8f1e5;
  private static final int CARD = 0xfffffaf2;
  private static final int LINE = 0xffe7d9c8;
  private static final int ACCENT = 0xff823f32;
  private NotesAdapter adapter;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // FLAG_SECURE keeps this screen out of screenshots and the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(PAPER);
    getWindow().setNavigationBarColor(PAPER);
    // On API 30+ the content draws behind the system bars, and the insets listener in screen()
    // adds the padding back; below 30 the decor fits the bars as usual and the listener leaves the
    // padding alone.
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    adapter = new NotesAdapter();
    setContentView(screen());
  }

  @Override protected void onResume() {
    super.onResume();
    // Reloading on every resume, not once in onCreate, picks up changes made while another screen
    // was in front.
    adapter.reload();
  }

  private View screen() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(PAPER);
    // Pads the root by the system bars and the display cutout so nothing sits under them; the
    // insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      }
      return insets;
    });

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(18), dp(8), dp(18), 0);
    // Caps the column at 460dp and centres it, so the list does not stretch on wide screens; on a
    // narrower display the full width is used.
    int columnWidth = Math.min(dp(460), getResources().getDisplayMetrics().widthPixels);
    root.addView(content, new FrameLayout.LayoutParams(columnWidth, MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

    content.addView(heading(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    FrameLayout listFrame = new FrameLayout(this);
    // A height of 0 with weight 1 gives the list frame all the height left under the heading.
    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
    listParams.topMargin = dp(14);
    content.addView(listFrame, listParams);
    ListView list = new ListView(this);
    list.setDivider(null);
    // The ripple's mask is the rounded card shape, so press feedback stays inside the rounded
    // corners.
    list.setSelector(new RippleDrawable(ColorStateList.valueOf(0x226f3b2a), null, shape(CARD, 16, 0)));
    list.setPadding(0, 0, 0, dp(12));
    // With clipping off, rows scroll through the 12dp bottom padding instead of being cut off at
    // it.
    list.setClipToPadding(false);
    listFrame.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    TextView empty = label("打开最近来信，点「收藏这封信」。", 15, MUTED);
    empty.setPadding(dp(16), dp(25), dp(16), dp(25));
    empty.setGravity(Gravity.CENTER);
    empty.setBackground(shape(CARD, 16, LINE));
    listFrame.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // The list hides itself and shows this card whenever the adapter has no entries, including
    // before the first reload fills it.
    list.setEmptyView(empty);

    list.setAdapter(adapter);
    // The tapped position is looked up in the adapter's current list, so the id opened is the one
    // for the row shown.
    list.setOnItemClickListener((adapterView, view, position, id) ->
      startActivity(ReadNoteActivity.savedNote(this, adapter.getItem(position).id)));
    return root;
  }

  private LinearLayout heading() {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    Button back = new Button(this);
    back.setText("返回");
    back.setTextSize(14);
    back.setTextColor(ACCENT);
    back.setAllCaps(false);
    // Both are set because View and TextView each keep their own minimum width, so the 60dp floor
    // holds in both measurements.
    back.setMinimumWidth(dp(60)); back.setMinWidth(dp(60));
    back.setPadding(dp(10), 0, dp(10), 0);
    back.setStateListAnimator(null);
    back.setBackground(new RippleDrawable(ColorStateList.valueOf(0x226f3b2a),
      shape(0xfff1e5d6, 14, 0), null));
    back.setOnClickListener(view -> finish());
    // A fixed 48dp height keeps the button a full touch target whatever its text size.
    row.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
    TextView title = label("收藏夹", 26, INK);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    titleLp.setMarginStart(dp(12));
    row.addView(title, titleLp);
    return row;
  }

  private final class NotesAdapter extends BaseAdapter {
    /**
     * With the default sizeOf every bitmap counts as 1, so at most 24 thumbnails are held.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(24);
    private List<SavedNotes.Entry> entries = Collections.emptyList();

    void reload() {
      entries = SavedNotes.list(CollectionActivity.this);
      // Clearing the cache here makes thumbnails decode again from storage after every reload.
      thumbnails.evictAll();
      notifyDataSetChanged();
    }
    @Override public int getCount() { return entries.size(); }
    @Override public SavedNotes.Entry getItem(int position) { return entries.get(position); }
    /**
     * Ids are positions, not entry ids; the click handler gets the entry id through getItem.
     */
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View row, ViewGroup parent) {
      // Every row this adapter builds is a NoteRow, so a recycled view can be cast directly.
      NoteRow item = row == null ? new NoteRow() : (NoteRow) row;
      SavedNotes.Entry entry = getItem(position);
      Bitmap bitmap = thumbnails.get(entry.id);
      if (bitmap == null) {
        bitmap = SavedNotes.read(CollectionActivity.this, entry.id, 4);
        // A failed read is not cached, so it is tried again each time the row is bound.
        if (bitmap != null) thumbnails.put(entry.id, bitmap);
      }
      item.bind(entry, bitmap);
      return item;
    }
  }

  private final class NoteRow extends FrameLayout {
    private final ImageView image;
    private final TextView title;
    private final TextView date;

    NoteRow() {
      super(CollectionActivity.this);
      // Padding on the outer frame spaces the cards 8dp apart without enlarging the card's
      // background.
      setPadding(0, 0, 0, dp(8));
      LinearLayout card = new LinearLayout(CollectionActivity.this);
      card.setGravity(Gravity.CENTER_VERTICAL);
      card.setPadding(dp(10), dp(10), dp(12), dp(10));
      card.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x226f3b2a), shape(CARD, 16, LINE), null));
      addView(card, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

      image = new ImageView(CollectionActivity.this);
      image.setBackground(shape(0xffeee0d2, 10, 0));
      // Clipping to the outline makes the thumbnail follow its 10dp rounded background.
      image.setClipToOutline(true);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // The thumbnail is hidden from accessibility services; the title text tells whether a
      // preview exists.
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      card.addView(image, new LinearLayout.LayoutParams(dp(72), dp(72)));

      LinearLayout copy = new LinearLayout(CollectionActivity.this);
      copy.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
      copyLp.setMarginStart(dp(12));
      card.addView(copy, copyLp);
      title = label("", 16, INK);
      title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      date = label("", 13, MUTED);
      date.setPadding(0, dp(4), 0, 0);
      copy.addView(title);
      copy.addView(date);
    }

    void bind(SavedNotes.Entry entry, Bitmap thumbnail) {
      image.setImageBitmap(thumbnail);
      // When no thumbnail could be read, the card says so in its title instead of being left
      // blank.
      title.setText(thumbnail == null ? "暂时无法预览" : "手写信");
      Date saved = new Date(entry.savedAt);
      // Date and time use the user's locale formats, joined by two spaces.
      date.setText(DateFormat.getDateFormat(CollectionActivity.this).format(saved) + "  " +
        DateFormat.getTimeFormat(CollectionActivity.this).format(saved));
    }
  }

  private TextView label(String value, int sp, int color) {
    TextView view = new TextView(this);
    view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view;
  }

  private GradientDrawable shape(int color, int radius, int stroke) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color); shape.setCornerRadius(dp(radius));
    // A stroke colour of 0 means no border; any other value draws a 1dp border in that colour.
    if (stroke != 0) shape.setStroke(dp(1), stroke);
    return shape;
  }

  private int dp(int value) {
    // For example, with density 2.75, dp(18) is 49.5 and rounds to 50 pixels.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
