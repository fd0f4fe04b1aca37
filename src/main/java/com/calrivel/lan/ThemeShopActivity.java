/*
 * A theme shop screen that previews note themes and unlocks paid ones through an injected billing
 * object. onCreate builds the whole view tree in code with screen(), then select() shows the
 * chosen theme, and then billing is created with render as its callback. Every billing update
 * flows into render(), which decides what the main button, restore button and status line show.
 * select() and render() share the selected and state fields, so changing the theme or receiving a
 * new state redraws the purchase controls. Actions that contact the payment service first pass
 * through withPaymentConsent().
 */
package com.calrivel.lan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class ThemeShopActivity extends Activity {
    private static final int CREAM = 0xFFF8F1E5;
    private static final int INK = 0xFF332A24;
    private static final int MUTED = 0xFF65574C;
    private static final int LINE = 0xFFE7D9C8;
    private static final int ACCENT = 0xFF823F32;

    /**
     * Every per-theme array below is indexed by NoteTheme ordinal and sized to match this array.
     */
    private final NoteTheme[] themes = NoteTheme.values();
    private final LinearLayout[] tiles = new LinearLayout[themes.length];
    private final TextView[] tileNames = new TextView[themes.length];
    /**
     * Cache of sample renders, filled on first display of each theme; renders of the received note
     * are not cached.
     */
    private final Bitmap[] previews = new Bitmap[themes.length];
    private ImageView noteImage;
    private FrameLayout stage;
    private Button previewSource;
    private TextView themeName;
    private TextView themeDetail;
    private Button primary;
    private Button restore;
    private TextView status;
    private ThemeBilling billing;
    private NoteTheme selected;
    /**
     * Last billing state passed to render, or null before the first one arrives. select() and
     * useOrPurchase() read it later.
     */
    private ThemeBilling.State state;
    private Bitmap receivedNote;
    private boolean useReceivedNote;
    /**
     * Starts false, so the first state with owned set to true counts as a change and refreshes the
     * widget.
     */
    private boolean previouslyOwned;
    private Typeface serif;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= 31) {
            getWindow().setHideOverlayWindows(true);
        }
        // A received note is kept only if Inbox reports writing on it; otherwise its bitmap is
        // recycled and treated as absent, which also hides the preview-source toggle.
        receivedNote = Inbox.read(this);
        if (receivedNote != null && !Inbox.hasWriting(receivedNote)) {
            receivedNote.recycle();
            receivedNote = null;
        }
        // On a fresh start, the received note is previewed by default if one exists. After
        // recreation, the saved toggle is used instead.
        useReceivedNote = receivedNote != null &&
                (saved == null || saved.getBoolean("useReceivedNote", true));
        serif = Typeface.createFromAsset(getAssets(), "letter_serif.ttf");
        // Restored selection is an ordinal and defaults to index 1 when the key is missing. A
        // fresh start picks LETTER unless the applied theme is something other than CLASSIC, in
        // which case that theme is shown.
        selected = saved != null ? themes[saved.getInt("selection", 1)]
                : NoteTheme.LETTER;
        NoteTheme current = NoteTheme.current(this);
        if (saved == null && current != NoteTheme.CLASSIC) {
            selected = current;
        }
        getWindow().setStatusBarColor(CREAM);
        getWindow().setNavigationBarColor(CREAM);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // screen() must run before select(), because select() writes to noteImage, stage and every
        // entry of tiles and tileNames, all of which screen() creates.
        setContentView(screen());
        // state is still null here, so select() skips render; the first render comes from
        // initialState() two lines below.
        select(selected);
        billing = BillingFactory.create(this, this::render);
        render(billing.initialState());
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putInt("selection", selected.ordinal());
        saved.putBoolean("useReceivedNote", useReceivedNote);
    }

    /**
     * Only the received note is recycled here; cached previews are left alone.
     */
    @Override protected void onDestroy() {
        if (receivedNote != null) receivedNote.recycle();
        super.onDestroy();
    }

    private View screen() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(CREAM);
        // On API 30+ the window no longer fits system windows, so the root pads itself by the
        // system bar and cutout insets. The insets are returned unconsumed. Below API 30 no
        // padding is applied.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll);

        FrameLayout scrollChild = new FrameLayout(this);
        scroll.addView(scrollChild);
        // Content is capped at 460dp and centred. Example: a 1080px-wide screen at density 3 gives
        // dp(460)=1380, so contentWidth=1080.
        int contentWidth = Math.min(getResources().getDisplayMetrics().widthPixels, dp(460));
        LinearLayout page = vertical();
        page.setPadding(dp(18), dp(5), dp(18), dp(22));
        scrollChild.addView(page,
                new FrameLayout.LayoutParams(contentWidth, WRAP_CONTENT,
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        BackButton back = new BackButton();
        back.setContentDescription("返回");
        back.setFocusable(true);
        back.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x17794A38), shape(0xFFF1E5D6, 14, 0), null));
        back.setOnClickListener(view -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text("桌面主题", 25, INK);
        title.setTypeface(serif);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleParams.setMarginStart(dp(12));
        bar.addView(title, titleParams);
        add(page, bar, 0, WRAP_CONTENT);

        stage = new FrameLayout(this);
        stage.setClipToOutline(true);
        // Continuing the example: dp(310)=930 and 1080-216=864, so the image is 864px square and
        // the stage is 864+114=978px tall.
        int imageSize = Math.min(dp(310), contentWidth - dp(72));
        int stageHeight = imageSize + dp(38);
        noteImage = new ImageView(this);
        noteImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        noteImage.setClipToOutline(true);
        noteImage.setElevation(dp(6));
        stage.addView(noteImage,
                new FrameLayout.LayoutParams(imageSize, imageSize, Gravity.CENTER));
        add(page, stage, 12, stageHeight);

        previewSource = new Button(this);
        previewSource.setAllCaps(false);
        previewSource.setTextSize(14);
        previewSource.setMinHeight(dp(44));
        previewSource.setTextColor(ACCENT);
        previewSource.setStateListAnimator(null);
        previewSource.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x17794A38), shape(0xFFF1E5D6, 12, 0), null));
        previewSource.setVisibility(receivedNote == null ? View.GONE : View.VISIBLE);
        // Flips between the received note and the sample render and redraws the current theme. The
        // tiles and billing controls are untouched.
        previewSource.setOnClickListener(view -> {
            useReceivedNote = !useReceivedNote;
            showPreview(selected);
        });
        add(page, previewSource, 6, WRAP_CONTENT);

        themeName = text("", 27, INK);
        themeName.setTypeface(serif);
        add(page, themeName, 12, WRAP_CONTENT);
        themeDetail = text("", 13, MUTED);
        add(page, themeDetail, 3, WRAP_CONTENT);

        LinearLayout strip = new LinearLayout(this);
        for (NoteTheme theme : themes) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            // Only tiles after the first get a start margin, so the gaps fall between tiles and
            // the row starts flush.
            if (theme.ordinal() > 0) params.setMarginStart(dp(7));
            strip.addView(swatch(theme), params);
        }
        add(page, strip, 10, WRAP_CONTENT);

        View divider = new View(this);
        divider.setBackgroundColor(LINE);
        add(page, divider, 12, dp(1));

        primary = new Button(this);
        primary.setAllCaps(false);
        primary.setTextSize(15);
        primary.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        primary.setFilterTouchesWhenObscured(true);
        primary.setStateListAnimator(null);
        primary.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), shape(ACCENT, 15, 0), null));
        // The disabled state (-state_enabled) is listed first because ColorStateList takes the
        // first matching entry. The empty state set then covers enabled.
        primary.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xFFEEE0D2, ACCENT}));
        primary.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{MUTED, 0xFFFFF8EC}));
        primary.setOnClickListener(view -> useOrPurchase());
        add(page, primary, 12, WRAP_CONTENT);

        status = text("", 13, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(page, status, 0, WRAP_CONTENT);

        restore = new Button(this);
        restore.setAllCaps(false);
        restore.setText("恢复购买");
        restore.setTextSize(13);
        restore.setTextColor(ACCENT);
        // With no content layer and a white mask, the ripple is clipped to the rounded mask and
        // the button has no visible resting background.
        restore.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x17794A38), null, shape(0xFFFFFFFF, 12, 0)));
        restore.setStateListAnimator(null);
        // Restore runs a forced refresh, gated by payment consent like the purchase path.
        restore.setOnClickListener(view -> withPaymentConsent(() -> billing.refresh(true)));
        add(page, restore, 1, WRAP_CONTENT);
        return root;
    }

    /**
     * Builds one clickable tile and records it and its label by ordinal, so select() can restyle
     * them. Only the column is exposed to accessibility, announced with the theme title; the image
     * and label are hidden from it.
     */
    private LinearLayout swatch(NoteTheme theme) {
        LinearLayout column = vertical();
        column.setPadding(dp(5), dp(5), dp(5), dp(5));
        column.setGravity(Gravity.CENTER);
        column.setContentDescription(theme.title);
        column.setFocusable(true);
        column.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        column.setOnClickListener(view -> select(theme));
        ImageView texture = new ImageView(this);
        texture.setImageBitmap(theme.texture(this));
        texture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        texture.setBackground(shape(theme.paper, 8, 0));
        texture.setClipToOutline(true);
        texture.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        add(column, texture, 0, dp(41));
        TextView name = text(theme.title, 13, MUTED);
        name.setGravity(Gravity.CENTER);
        name.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        add(column, name, 4, WRAP_CONTENT);
        tiles[theme.ordinal()] = column;
        tileNames[theme.ordinal()] = name;
        return column;
    }

    /**
     * Updates the preview, stage backdrop, title, description and every tile's highlight. It then
     * re-renders billing controls because the locked/active state depends on which theme is
     * selected.
     */
    private void select(NoteTheme theme) {
        selected = theme;
        int selectedIndex = theme.ordinal();
        showPreview(theme);
        noteImage.setBackground(shape(theme.paper, 17, 0));
        // The backdrop fades from cream toward the theme's paper colour, reaching 25% and then 55%
        // of the way. The border uses 22%.
        GradientDrawable backdrop = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{CREAM, blend(CREAM, theme.paper, 0.25f), blend(CREAM, theme.paper, 0.55f)});
        backdrop.setCornerRadius(dp(24));
        backdrop.setStroke(dp(1), blend(CREAM, theme.paper, 0.22f));
        stage.setBackground(backdrop);
        themeName.setText(theme.title);
        themeDetail.setText(theme.description);
        for (int index = 0; index < tiles.length; index++) {
            boolean active = index == selectedIndex;
            tiles[index].setSelected(active);
            // Only the active tile gets an ACCENT stroke; passing 0 to shape() means no stroke.
            tiles[index].setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x157D4A38),
                    shape(active ? 0xFFFFF9EC : 0xFFF0E5D6, 12,
                            active ? ACCENT : 0), null));
            tileNames[index].setTextColor(active ? ACCENT : MUTED);
            tileNames[index].setTypeface(Typeface.DEFAULT,
                    active ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (state != null) render(state);
    }

    /**
     * Renders the received note without caching it, so toggling or switching themes re-renders it
     * each time. Sample renders are produced once per theme and reused from previews.
     */
    private void showPreview(NoteTheme theme) {
        int index = theme.ordinal();
        if (useReceivedNote) {
            noteImage.setImageBitmap(theme.render(this, receivedNote, false));
        } else {
            if (previews[index] == null) {
                previews[index] = theme.render(this, null, true);
            }
            noteImage.setImageBitmap(previews[index]);
        }
        noteImage.setContentDescription(theme.title +
                (useReceivedNote ? " · 最近来信预览" : " · 样张预览"));
        previewSource.setText(useReceivedNote ? "看样张" : "用最近来信预览");
    }

    /**
     * Ignores states that arrive after the activity is finishing or destroyed. Otherwise the state
     * is stored, and the widget is refreshed whenever ownership changes.
     */
    private void render(ThemeBilling.State value) {
        if (isFinishing() || isDestroyed()) return;
        state = value;
        if (previouslyOwned != value.owned) {
            previouslyOwned = value.owned;
            NoteWidget.refresh(this);
        }
        // CLASSIC is always unlocked; the other themes unlock only when owned.
        boolean unlocked = selected == NoteTheme.CLASSIC || value.owned;
        boolean active = NoteTheme.current(this) == selected;
        // Example: a non-CLASSIC theme that is not owned, with available true, price null and busy
        // false. canBuy is false, the button reads "查看价格" and is enabled, and a click leads to a
        // forced refresh rather than a purchase.
        boolean canBuy = value.available && value.price != null && !value.busy;
        // The main button is hidden only when the theme is locked and billing is unavailable.
        primary.setVisibility(unlocked || value.available ? View.VISIBLE : View.GONE);
        // For an unlocked theme, the button is disabled only when that theme is already applied.
        // For a locked theme, it depends on billing being available and idle.
        primary.setEnabled(unlocked ? !active : value.available && !value.busy);
        primary.setText(unlocked ? (active ? "正在使用" : "使用这款信纸")
                : canBuy ? value.price + "  解锁三款信纸"
                : value.busy ? "正在连接华为应用市场…"
                : "查看价格");
        restore.setVisibility(value.available ? View.VISIBLE : View.GONE);
        restore.setEnabled(!value.busy);
        // When billing is unavailable, an unlocked theme shows no status at all, and the line is
        // collapsed with GONE.
        String message = value.available ? value.status
                : unlocked ? "" : "心意信纸包 · 内测预览";
        status.setText(message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * First tries to apply the selected theme; if apply returns true, only a re-render is needed.
     * Otherwise, when billing is available, it either fetches the price (if none is known yet) or
     * starts a purchase, after consent in both cases.
     */
    private void useOrPurchase() {
        if (NoteTheme.apply(this, selected)) {
            render(state);
            return;
        }
        if (state != null && state.available) {
            withPaymentConsent(() -> {
                // state is read when the action runs, which may be after the dialog closes, so it
                // reflects any update received meanwhile.
                if (state.price == null) billing.refresh(true);
                else billing.purchase();
            });
        }
    }

    /**
     * Runs the action at once if consent was stored earlier. Otherwise it asks in a dialog.
     * Declining does nothing, and the action runs only if saving the consent succeeds; a failed
     * save shows a toast and the action does not run.
     */
    private void withPaymentConsent(Runnable action) {
        if (PrivacyPolicy.paymentAccepted(this)) {
            action.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("使用华为应用内支付？")
                .setMessage("查询价格、购买和恢复购买会调用华为应用内支付 SDK，华为软件技术有限公司会处理交易记录以完成支付。在非华为设备上，华为支付可能关联启动 HMS Core，以打开华为收银台。可在首页「隐私政策」撤回授权。")
                .setNeutralButton("查看政策", (ignored, which) ->
                        startActivity(new Intent(this, PrivacyActivity.class)))
                .setNegativeButton("不同意", null)
                .setPositiveButton("同意并继续", (ignored, which) -> {
                    if (PrivacyPolicy.acceptPayment(this)) action.run();
                    else Toast.makeText(this, "未能保存，请重试。",
                            Toast.LENGTH_SHORT).show();
                })
                .create();
        // The positive button exists only once the dialog is shown, so obscured-touch filtering is
        // set in the show listener.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setFilterTouchesWhenObscured(true));
        dialog.show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to billing, which decides whether the request code is its
        // own.
        billing.result(requestCode, resultCode, data);
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }
    /**
     * radius is in dp, and the stroke is always 1dp wide. A stroke value of 0 means no border.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }
    /**
     * Mixes each channel linearly and drops alpha, so the result is opaque. Example: red 200
     * toward 100 at 0.25 gives 200*0.75+100*0.25=175.
     */
    private static int blend(int from, int to, float amount) {
        return Color.rgb(
                Math.round(Color.red(from) * (1 - amount) + Color.red(to) * amount),
                Math.round(Color.green(from) * (1 - amount) + Color.green(to) * amount),
                Math.round(Color.blue(from) * (1 - amount) + Color.blue(to) * amount));
    }
    /**
     * Children always fill the parent's width. top is in dp, while height is in pixels or a
     * LayoutParams constant, so callers pass dp(...) for fixed heights.
     */
    private void add(LinearLayout parent, View child, int top, int height) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(MATCH_PARENT, height);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }
    /**
     * Example: at density 2.75, dp(18)=49.5, which rounds to 50px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Draws the back arrow as a stroked path and reports itself as a button. */
    private final class BackButton extends View {
        /**
         * Both objects are reused across draws; the path is reset at the start of each onDraw.
         */
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();
        BackButton() {
            super(ThemeShopActivity.this);
            line.setColor(INK);
            line.setStrokeWidth(dp(2));
            line.setStrokeJoin(Paint.Join.ROUND);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStyle(Paint.Style.STROKE);
            // Accessibility services see this plain View as a Button, so it is announced as one.
            setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The shaft runs 7dp either side of centre. The head is two strokes from the left tip
            // back to 6dp above and below, at 1dp left of centre.
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            arrow.reset();
            arrow.moveTo(x + dp(7), y);
            arrow.lineTo(x - dp(7), y);
            arrow.moveTo(x - dp(1), y - dp(6));
            arrow.lineTo(x - dp(7), y);
            arrow.lineTo(x - dp(1), y + dp(6));
            canvas.drawPath(arrow, line);
        }
    }
}
