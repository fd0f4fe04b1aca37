/*
 * The home screen. Without a pairing it offers to create an invite, whose code is shown selectable
 * and copied to the clipboard, or to join with a code pasted from the other device; a stored
 * pairing starts its PairSession at once. It shows the session's phase, the six-digit confirmation
 * and, on the host, the buttons that approve or decline the guest. Once paired, a 480×480 board
 * takes finger strokes and publishes a copy of itself when each stroke ends, and while the peer
 * supports it the drawing game sits under the board. Links lead to the latest letter, the
 * collection, the theme shop and the privacy policy. The session reports changes from its own
 * threads, so every refresh is posted to the main thread.
 */
package com.calrivel.lan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds its whole view tree in code and keeps the views it must change later in fields; at most
 * one PairSession runs at a time, replaced by start(), and refresh() reads one snapshot of its
 * state to decide which sections are visible.
 */
public final class MainActivity extends Activity {
  /**
   * Colours are packed ARGB: INK and MUTED colour text, PAPER colours the window and system bars,
   * CARD and LINE fill and outline cards, and ACCENT fills primary buttons and colours messages.
   */
  private static final int INK = 0xff332a24;
  private static final int MUTED = 0xff65574c;
  private static final int PAPER = 0xfff8f1e5;
  private static final int CARD = 0xfffffaf2;
  private static final int LINE = 0xffe7d9c8;
  private static final int ACCENT = 0xff823f32;
  /**
   * The board's background; Inbox.hasWriting treats a note made only of this colour as empty.
   */
  private static final int BOARD = 0xff182320;
  /**
   * Session callbacks arrive on other threads and are posted through this handler; onDestroy drops
   * any posts still queued.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Null until a pairing is loaded or created; refresh() treats null as not paired, and answer(),
   * showGame() and the game actions run only while it is set.
   */
  private PairSession session;
  private PairStore pair;
  /**
   * The game section is rebuilt only when the game's revision moves; -1 forces the next rebuild.
   */
  private long shownGame = -1;
  /**
   * Assigned once in screen(); start() and refresh() write to them, so screen() must run before
   * either.
   */
  private TextView phase, confirmation, code, message, receipt, gameStatus;
  private LinearLayout invite, approval, paired, game, gameActions;
  private EditText paste;
  private ImageView gamePicture;
  private BoardView board;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The board and the game show the peer's handwriting, so the screen stays out of screenshots
    // like the other note screens.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(PAPER);
    getWindow().setNavigationBarColor(PAPER);
    // From API 30 the content is drawn behind the system bars and the insets listener in screen()
    // pads the root instead; below 30 the window fits itself and the listener adds no padding.
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    // A failed migration is only logged, so the screen still opens.
    try { Inbox.migrate(this); }
    catch (IOException failed) { Log.w("CalriVel", "Could not migrate the old note", failed); }
    setContentView(screen());
    // A null result means no pairing is stored, and refresh() alone shows the not-paired prompt.
    PairStore stored = PairStore.load(this);
    if (stored != null) start(stored);
    else refresh();
  }

  @Override protected void onDestroy() {
    // Queued refreshes are removed before the session closes, so none of them runs against a
    // closed session.
    main.removeCallbacksAndMessages(null);
    if (session != null) session.close();
    super.onDestroy();
  }

  private View screen() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(PAPER);
    // The root is padded by the system bar and cutout insets, and the insets are returned
    // unconsumed for any other listener.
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
    LinearLayout page = column();
    page.setPadding(dp(18), dp(8), dp(18), dp(22));
    // The column is capped at 460dp and otherwise takes the full screen width; at density 2.75 the
    // cap is 1265 px, so a 1080 px wide screen uses 1080.
    int columnWidth = Math.min(dp(460), getResources().getDisplayMetrics().widthPixels);
    // -2 is WRAP_CONTENT, so the column grows with its content and the scroll view scrolls it.
    scrollChild.addView(page, new FrameLayout.LayoutParams(columnWidth, -2, Gravity.CENTER_HORIZONTAL));

    TextView title = label("桌面便签", 26, INK);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    add(page, title, 0);
    phase = label("", 15, MUTED);
    phase.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    add(page, phase, 6);
    confirmation = label("", 34, ACCENT);
    confirmation.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    confirmation.setGravity(Gravity.CENTER);
    confirmation.setBackground(shape(CARD, 16, LINE));
    confirmation.setPadding(0, dp(8), 0, dp(8));
    add(page, confirmation, 10);
    approval = new LinearLayout(this);
    // The first button of a row gets no start margin and the second gets 10dp, so the pair splits
    // the row evenly with a gap.
    approval.addView(button("允许", true, view -> answer(true)), weighted(0));
    approval.addView(button("拒绝", false, view -> answer(false)), weighted(10));
    add(page, approval, 10);

    invite = card();
    invite.addView(button("创建邀请", true, view -> createInvite()), new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
    code = label("", 14, INK);
    code.setTypeface(Typeface.MONOSPACE);
    // Selectable, so the code can also be copied by hand if the clipboard copy is lost.
    code.setTextIsSelectable(true);
    add(invite, code, 10);
    add(invite, label("或粘贴另一台设备的邀请码：", 14, MUTED), 14);
    LinearLayout joinRow = new LinearLayout(this);
    joinRow.setGravity(Gravity.CENTER_VERTICAL);
    paste = new EditText(this);
    paste.setHint("JL2-…");
    paste.setTextSize(14);
    paste.setSingleLine(true);
    paste.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    joinRow.addView(paste, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    joinRow.addView(button("加入", false, view -> join()), new LinearLayout.LayoutParams(dp(80), dp(48)));
    add(invite, joinRow, 4);
    message = label("", 14, ACCENT);
    add(invite, message, 6);
    add(page, invite, 14);

    paired = column();
    board = new BoardView();
    add(paired, board, 0);
    LinearLayout boardRow = new LinearLayout(this);
    boardRow.setGravity(Gravity.CENTER_VERTICAL);
    boardRow.addView(button("清空", false, view -> board.clear()), new LinearLayout.LayoutParams(dp(80), dp(44)));
    receipt = label("", 14, MUTED);
    receipt.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    receipt.setPadding(dp(12), 0, 0, 0);
    boardRow.addView(receipt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    add(paired, boardRow, 8);
    add(page, paired, 14);

    game = card();
    TextView gameTitle = label("一起画", 18, INK);
    gameTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    game.addView(gameTitle);
    gameStatus = label("", 14, MUTED);
    add(game, gameStatus, 6);
    gamePicture = new ImageView(this);
    gamePicture.setAdjustViewBounds(true);
    gamePicture.setContentDescription("本局的画");
    add(game, gamePicture, 8);
    gameActions = column();
    add(game, gameActions, 4);
    add(page, game, 14);

    LinearLayout links = new LinearLayout(this);
    links.addView(button("最近来信", false, view -> open(ReadNoteActivity.class)), weighted(0));
    links.addView(button("收藏夹", false, view -> open(CollectionActivity.class)), weighted(10));
    add(page, links, 18);
    LinearLayout more = new LinearLayout(this);
    more.addView(button("桌面主题", false, view -> open(ThemeShopActivity.class)), weighted(0));
    more.addView(button("隐私政策", false, view -> open(PrivacyActivity.class)), weighted(10));
    add(page, more, 10);
    return root;
  }

  private void open(Class<? extends Activity> screen) { startActivity(new Intent(this, screen)); }

  /**
   * Shows the error in the invite card and returns on failure; on success it copies the code,
   * starts a host session and leaves the confirmation text in place, since start() does not touch
   * message.
   */
  private void createInvite() {
    Invite created;
    try {
      created = Invite.create(this);
    } catch (IllegalStateException | IOException failed) {
      // create's own message asks for Wi-Fi; an IOException means the device identity failed.
      message.setText(failed instanceof IOException ? "无法读取本机证书，请重试。" : failed.getMessage());
      return;
    }
    // The code goes to the clipboard before the session starts, so it is available even while the
    // session is still connecting.
    getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("邀请码", created.code()));
    start(PairStore.create(this, created, true));
    message.setText("邀请码已复制，请发给另一台设备粘贴。");
  }

  /**
   * A malformed code leaves the pasted text in the field so it can be corrected; only a parsed
   * code clears it and starts a guest session.
   */
  private void join() {
    Invite parsed;
    try {
      parsed = Invite.parse(paste.getText().toString());
    } catch (IllegalArgumentException bad) {
      message.setText(bad.getMessage());
      return;
    }
    paste.setText("");
    message.setText("");
    start(PairStore.create(this, parsed, false));
  }

  /**
   * A new invite, made here or pasted, replaces the running session along with its pairing.
   */
  private void start(PairStore stored) {
    // The previous session is closed before the pairing is replaced, so two sessions never run
    // side by side.
    if (session != null) session.close();
    pair = stored;
    // A host still waiting for its guest shows its code again, rebuilt from the stored parts.
    code.setText(pair.host && pair.peerPin == null && pair.token != null
      ? new Invite(pair.address, pair.hostPin, pair.token).code() : "");
    // The change callback only posts refresh to the main handler, so refresh always runs on the
    // main thread however often the session reports.
    session = new PairSession(getApplicationContext(), pair, () -> main.post(this::refresh));
    session.start();
    // Resetting shownGame makes the next refresh rebuild the game section for the new session even
    // if its revision matches the old one.
    shownGame = -1;
    refresh();
  }

  /**
   * The invitation id is read again at click time; if it has gone since the buttons were shown,
   * the click does nothing.
   */
  private void answer(boolean allowed) {
    String invitation = session.state().invitationId;
    if (invitation != null) session.approve(invitation, allowed);
  }

  private void refresh() {
    // A post queued just before destruction can still arrive, so this guard keeps it from touching
    // views of a finished activity.
    if (isDestroyed()) return;
    PairSession.State state = session == null ? null : session.state();
    boolean linked = state != null && state.paired;
    phase.setText(state == null ? "还没有配对：创建邀请，或粘贴另一台设备的邀请码。" : phaseText(state.phase));
    show(confirmation, state != null && state.confirmation != null);
    confirmation.setText(state == null ? null : state.confirmation);
    // The approve and decline buttons appear only on the host, in the APPROVAL phase, and only
    // once an invitation id exists to answer.
    show(approval, state != null && pair.host && state.phase == PairSession.Phase.APPROVAL && state.invitationId != null);
    show(invite, !linked);
    // After a rejection or expiry the old code is useless, so only the create button and the
    // paste field stay.
    show(code, state != null && code.length() > 0 && state.phase != PairSession.Phase.REJECTED
      && state.phase != PairSession.Phase.EXPIRED);
    show(paired, linked);
    // A delivery receipt wins over the sending notice; with neither, or when not linked, the text
    // is cleared.
    receipt.setText(!linked ? null : state.receipt != null ? state.receipt : state.sending ? "正在送达…" : null);
    TogetherGame.ViewState play = linked ? session.gameState() : null;
    show(game, play != null && play.available);
    // The section is rebuilt only when the revision moves: with revision 5 shown, another refresh
    // at 5 keeps the existing buttons, while a jump to 6 rebuilds them. Hiding the game resets the
    // marker, so reappearing rebuilds even at the same revision.
    if (play == null || !play.available) shownGame = -1;
    else if (play.revision != shownGame) { shownGame = play.revision; showGame(play); }
  }

  /**
   * Any phase not listed here falls to the generic not-connected text.
   */
  private String phaseText(PairSession.Phase value) {
    switch (value) {
      case WAITING: return "邀请已创建，等待另一台设备加入…";
      case CONNECTING: return "正在连接…";
      case APPROVAL: return pair.host ? "请核对两台设备上的确认码，一致才允许。" : "请核对确认码，等待对方允许。";
      case CONNECTED: return "已连接，写下的字会送到对方的桌面。";
      case NO_WIFI: return "请连接 Wi-Fi。";
      case ADDRESS_CHANGED: return "本机的网络地址变了，请重新创建邀请。";
      case UNREACHABLE: return "暂时连不上对方，正在重试…";
      case REJECTED: return "配对未获允许，请重新邀请。";
      case EXPIRED: return "邀请已过期，请重新创建。";
      case DIFFERENT_NETWORK: return "对方不在同一网络，请连接同一个 Wi-Fi。";
      default: return "未连接。";
    }
  }

  /**
   * Rebuilds the status line, the picture and all action buttons from the round's phase: 0 is the
   * invitation, 1 drawing, 2 guessing, 3 the result, and anything higher counts as finished.
   */
  private void showGame(TogetherGame.ViewState play) {
    TogetherGame.Round round = play.round;
    gameActions.removeAllViews();
    Bitmap picture = null;
    String line;
    if (round == null) {
      line = "两人一起画：你画我猜，或各画一半。";
    } else {
      boolean guessing = round.mode == TogetherGame.Mode.DRAW_AND_GUESS;
      String topic = "主题「" + TogetherGame.topicName(round.topic) + "」";
      String[] choices = TogetherGame.choices(round.topic);
      if (round.phase == 0) {
        line = round.startedHere ? "已邀请对方，等待回应…" : "对方邀请你玩「" + (guessing ? "你画我猜" : "各画一半") + "」。";
      } else if (round.phase == 1) {
        // In half-drawing each player draws one half, the starter on the left; in draw-and-guess
        // only the starter draws the secret choice while the other waits.
        line = !guessing ? (round.mine != null ? "已交出，等待对方的半边…" : topic + "：你画" + (round.startedHere ? "左" : "右") + "半边，画好后交出。")
          : round.startedHere ? topic + "：请画「" + choices[round.secret] + "」，画好后交出。" : topic + "：对方正在画…";
      } else if (round.phase == 2) {
        if (round.startedHere) line = "等对方猜…";
        else line = round.answer < 0 ? topic + "：猜猜对方画的是什么？" : "你猜了「" + choices[round.answer] + "」，等待揭晓…";
        // Only the guesser is shown the peer's picture while guessing; the drawer already has it
        // on the board.
        if (!round.startedHere) picture = decode(round.theirs);
      } else if (round.phase == 3) {
        line = (guessing ? "答案是「" + choices[round.secret] + "」，猜的是「" + choices[round.answer] + "」。" : "两半拼好了。")
          + (round.resultPending ? "等待对方确认结果…" : "本局得 " + round.points + " 分。");
        // In draw-and-guess the picture is always the starter's drawing, held as mine on the
        // starter and theirs on the other device; half-drawing shows the two halves joined.
        picture = guessing ? decode(round.startedHere ? round.mine : round.theirs) : joined(round);
      } else {
        line = "本局已结束。";
      }
    }
    // The running total and any pending result are appended whatever the phase.
    gameStatus.setText(line + "\n累计 " + play.score + " 分" + (play.resultPending ? "，有一局结果待确认。" : "。"));
    gamePicture.setImageBitmap(picture);
    show(gamePicture, picture != null);
    // A pending invitation takes priority over the new-game buttons, so both sets never show at
    // once.
    if (session.hasGameInvitation()) {
      action("接受", true, () -> session.answerInvitation(round.id, true));
      action("拒绝", false, () -> session.answerInvitation(round.id, false));
    } else if ((round == null || round.phase >= 3) && !play.resultPending) {
      action("你画我猜", true, () -> begin(TogetherGame.Mode.DRAW_AND_GUESS));
      action("各画一半", true, () -> begin(TogetherGame.Mode.HALF_DRAWING));
    }
    // Submission is offered once per round: to both players in half-drawing, and only to the
    // starter in draw-and-guess.
    if (round != null && round.phase == 1 && round.mine == null
        && (round.mode == TogetherGame.Mode.HALF_DRAWING || round.startedHere)) {
      action("交出画板上的画", true, () -> submit(round));
    }
    if (round != null && round.phase == 2 && !round.startedHere && round.answer < 0) {
      String[] choices = TogetherGame.choices(round.topic);
      // One button per choice; guess is copied into an effectively final local so each lambda
      // sends its own index.
      for (int index = 0; index < choices.length; index++) {
        int guess = index;
        action(choices[index], false, () -> session.submitGuess(round.id, guess));
      }
    }
    // Leaving is offered in every phase while a round exists.
    if (round != null) action("离开", false, () -> session.leaveGame(round.id));
  }

  private void begin(TogetherGame.Mode mode) {
    // A false return means the session cannot start a round now, and the status line says so until
    // the next rebuild.
    if (!session.startGame(mode)) gameStatus.setText("现在还不能开局，请稍后再试。");
  }

  private void submit(TogetherGame.Round round) {
    Bitmap picture = board.image;
    // In half-drawing the starter gives the board's left half and the other player its right
    // half, so the two halves make one picture.
    if (round.mode == TogetherGame.Mode.HALF_DRAWING)
      picture = Bitmap.createBitmap(picture, round.startedHere ? 0 : Inbox.IMAGE_SIZE / 2, 0, Inbox.IMAGE_SIZE / 2, Inbox.IMAGE_SIZE);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument has no effect and the peer receives the exact
    // pixels.
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    if (!session.submitDrawing(round.id, png.toByteArray())) gameStatus.setText("未能交出，请再试一次。");
  }

  /**
   * Missing bytes give null, and decodeByteArray also returns null for undecodable data; a null
   * picture is hidden.
   */
  private static Bitmap decode(byte[] png) { return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length); }

  /**
   * Puts the starter's half on the left and the other player's on the right, as they were drawn.
   */
  private static Bitmap joined(TogetherGame.Round round) {
    Bitmap left = decode(round.startedHere ? round.mine : round.theirs), right = decode(round.startedHere ? round.theirs : round.mine);
    // Both halves must be present; otherwise no picture is shown rather than half of one.
    if (left == null || right == null) return null;
    Bitmap whole = Bitmap.createBitmap(Inbox.IMAGE_SIZE, Inbox.IMAGE_SIZE, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(whole);
    canvas.drawBitmap(left, 0, 0, null);
    // The right half starts at the midpoint, 240 on the 480-pixel canvas, matching where submit()
    // cropped it.
    canvas.drawBitmap(right, Inbox.IMAGE_SIZE / 2f, 0, null);
    return whole;
  }

  /**
   * Each action button goes into gameActions with a 6dp top margin, stacked in the order added.
   */
  private void action(String text, boolean filled, Runnable run) {
    add(gameActions, button(text, filled, view -> run.run()), 6);
  }

  /** The writing board: strokes go onto a 480×480 bitmap, with touches scaled from the view. */
  private final class BoardView extends View {
    /**
     * The bitmap has a fixed size regardless of the view's size; onDraw scales it to the view and
     * touch points are scaled back into it.
     */
    final Bitmap image = Bitmap.createBitmap(Inbox.IMAGE_SIZE, Inbox.IMAGE_SIZE, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(image);
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths the board when it is scaled to a view larger or smaller than 480
     * pixels.
     */
    private final Paint scaled = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    /**
     * The last point is kept in bitmap coordinates, so each new segment joins the previous one.
     */
    private float lastX, lastY;

    BoardView() {
      super(MainActivity.this);
      // The board starts as BOARD and strokes are drawn in PAPER, 7 bitmap pixels wide, whatever
      // the view's size.
      image.eraseColor(BOARD);
      ink.setColor(PAPER);
      ink.setStrokeWidth(7);
      ink.setStrokeCap(Paint.Cap.ROUND);
      ink.setStrokeJoin(Paint.Join.ROUND);
      ink.setStyle(Paint.Style.STROKE);
      setContentDescription("画板");
    }

    /** Always square, as wide as the column. */
    @Override protected void onMeasure(int width, int height) {
      // The height spec is ignored; the view takes the width it is offered as both sides.
      int size = MeasureSpec.getSize(width);
      setMeasuredDimension(size, size);
    }

    @Override protected void onDraw(Canvas view) {
      bounds.set(0, 0, getWidth(), getHeight());
      view.drawBitmap(image, null, bounds, scaled);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
      // x() and y() divide by the view's size, so touches before layout are refused.
      if (getWidth() == 0) return false;
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // The scroll view must not take a stroke over as a scroll.
          getParent().requestDisallowInterceptTouchEvent(true);
          lastX = x(event.getX());
          lastY = y(event.getY());
          // A point with a round cap leaves a dot for a tap with no movement.
          canvas.drawPoint(lastX, lastY, ink);
          break;
        case MotionEvent.ACTION_MOVE:
          // One MOVE event can batch several samples; drawing through each keeps fast curves from
          // turning into straight chords.
          for (int index = 0; index < event.getHistorySize(); index++)
            lineTo(event.getHistoricalX(index), event.getHistoricalY(index));
          lineTo(event.getX(), event.getY());
          break;
        case MotionEvent.ACTION_UP:
          lineTo(event.getX(), event.getY());
          // Publishing only when the finger lifts sends one copy per stroke rather than one per
          // move.
          publish();
          break;
        case MotionEvent.ACTION_CANCEL:
          // A cancelled stroke keeps what was drawn and is published like a finished one.
          publish();
          break;
        default:
          // Other actions, such as extra fingers, are consumed without drawing or redrawing.
          return true;
      }
      invalidate();
      return true;
    }

    /**
     * View to bitmap scaling: on a 960 px wide view a touch at x 480 lands at 480 × 480 / 960 =
     * 240.
     */
    private float x(float viewX) { return viewX * image.getWidth() / getWidth(); }
    private float y(float viewY) { return viewY * image.getHeight() / getHeight(); }

    private void lineTo(float viewX, float viewY) {
      float x = x(viewX), y = y(viewY);
      canvas.drawLine(lastX, lastY, x, y, ink);
      lastX = x;
      lastY = y;
    }

    /** A cleared board is sent too, so the peer's copy empties as well. */
    void clear() {
      image.eraseColor(BOARD);
      invalidate();
      publish();
    }

    /**
     * publish keeps and later recycles what it is given, so it gets a copy; a refused copy is
     * recycled here.
     */
    private void publish() {
      // Without a session nothing is sent and the receipt is not refreshed.
      if (session == null) return;
      Bitmap copy = image.copy(Bitmap.Config.ARGB_8888, false);
      if (!session.publish(copy)) copy.recycle();
      // Refreshing right away lets the receipt line show the sending notice.
      refresh();
    }
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private LinearLayout card() {
    LinearLayout layout = column();
    layout.setPadding(dp(14), dp(14), dp(14), dp(14));
    layout.setBackground(shape(CARD, 16, LINE));
    return layout;
  }

  private Button button(String text, boolean filled, View.OnClickListener click) {
    Button view = new Button(this);
    view.setText(text);
    view.setTextSize(15);
    view.setAllCaps(false);
    view.setTextColor(filled ? 0xfffff8ec : ACCENT);
    // Removing the state list animator drops the default press elevation, so buttons stay flat and
    // only the ripple shows a press.
    view.setStateListAnimator(null);
    view.setMinHeight(dp(44));
    view.setBackground(new RippleDrawable(ColorStateList.valueOf(filled ? 0x33ffffff : 0x226f3b2a),
      shape(filled ? ACCENT : 0xfff1e5d6, 14, 0), null));
    view.setOnClickListener(click);
    return view;
  }

  /** Half of a row; marginStart is in dp and goes before every button but the first. */
  private LinearLayout.LayoutParams weighted(int marginStart) {
    // Width 0 with weight 1 lets the two buttons of a row share its width equally at 48dp high.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
    params.setMarginStart(dp(marginStart));
    return params;
  }

  /** Children fill the parent's width; top is in dp. */
  private void add(LinearLayout parent, View child, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(top);
    parent.addView(child, params);
  }

  private static void show(View view, boolean visible) { view.setVisibility(visible ? View.VISIBLE : View.GONE); }

  private TextView label(String value, int sp, int color) {
    TextView view = new TextView(this);
    view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view;
  }

  private GradientDrawable shape(int color, int radius, int stroke) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color); shape.setCornerRadius(dp(radius));
    // A stroke colour of 0 means no outline, so buttons get none and cards a 1dp border.
    if (stroke != 0) shape.setStroke(dp(1), stroke);
    return shape;
  }

  private int dp(int value) {
    // Rounds to whole pixels: at density 2.0, dp(18) is 36 and at 2.75 it is 49.5, which rounds to
    // 50.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
