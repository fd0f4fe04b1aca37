/*
 * Shows the privacy policy: what the app sends over the local network, which key it makes on the
 * device, what it keeps in local storage and when it calls the payment service. While payment
 * consent is stored, a 「撤回授权」 button withdraws it; the theme shop then asks again before the
 * next call to the payment service. The window is drawn edge to edge like the other screens, and
 * the root view pads itself by the system bar insets.
 */
package com.calrivel.lan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class PrivacyActivity extends Activity {
  private static final int INK = 0xff332a24;
  private static final int MUTED = 0xff65574c;
  private static final int PAPER = 0xfff8f1e5;
  private static final int CARD = 0xfffffaf2;
  private static final int LINE = 0xffe7d9c8;
  private static final int ACCENT = 0xff823f32;
  private static final String[][] SECTIONS = {
    {"局域网便签", "便签只在同一局域网内配对的两台手机之间直接传递，经证书固定的加密连接发送，不经过我们的服务器。配对时使用邀请码和六位确认码。"},
    {"设备密钥", "首次使用时在本机生成设备密钥，保存在系统密钥库中，用于配对时证明身份和加密本机保存的来信。密钥不会离开这台设备。"},
    {"本机存储", "最近一封来信加密保存在本机；收藏的信、配对记录、主题和游戏积分也只保存在本机。应用不上传这些内容，也不做统计。卸载应用即全部删除。"},
    {"应用内支付", "只有在你同意后，查询价格、购买和恢复购买才会调用华为应用内支付，交易记录由华为软件技术有限公司处理。本应用只得知信纸包是否已购买。"},
    {"随时撤回", "你可以随时在这里撤回支付授权。撤回后，应用不再调用华为应用内支付，直到你在主题商店再次同意。"},
  };
  private Button withdraw;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(PAPER);
    getWindow().setNavigationBarColor(PAPER);
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    setContentView(screen());
  }

  @Override protected void onResume() {
    super.onResume();
    // Consent may have been given in the shop while this screen was behind it.
    withdraw.setVisibility(PrivacyPolicy.paymentAccepted(this) ? View.VISIBLE : View.GONE);
  }

  private View screen() {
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
    root.addView(scroll);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(18), dp(8), dp(18), dp(22));
    // Same 460dp cap as the other screens, so the text keeps a readable line length.
    int columnWidth = Math.min(dp(460), getResources().getDisplayMetrics().widthPixels);
    FrameLayout centre = new FrameLayout(this);
    centre.addView(content, new FrameLayout.LayoutParams(columnWidth, -2, Gravity.CENTER_HORIZONTAL));
    scroll.addView(centre);

    content.addView(heading(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    for (String[] section : SECTIONS) {
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(16), dp(14), dp(16), dp(14));
      card.setBackground(shape(CARD, 16, LINE));
      TextView title = label(section[0], 16, INK);
      title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      card.addView(title);
      TextView body = label(section[1], 14, MUTED);
      body.setPadding(0, dp(6), 0, 0);
      card.addView(body);
      LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      cardLp.topMargin = dp(10);
      content.addView(card, cardLp);
    }

    withdraw = new Button(this);
    withdraw.setText("撤回授权");
    withdraw.setTextSize(15);
    withdraw.setAllCaps(false);
    withdraw.setTextColor(0xfffff8ec);
    withdraw.setStateListAnimator(null);
    withdraw.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), shape(ACCENT, 15, 0), null));
    withdraw.setOnClickListener(view -> {
      // The button stays when the choice could not be saved, so the user can try again.
      boolean saved = PrivacyPolicy.withdrawPayment(this);
      Toast.makeText(this, saved ? "已撤回支付授权。" : "未能保存，请重试。", Toast.LENGTH_SHORT).show();
      if (saved) withdraw.setVisibility(View.GONE);
    });
    LinearLayout.LayoutParams withdrawLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
    withdrawLp.topMargin = dp(16);
    content.addView(withdraw, withdrawLp);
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
    back.setMinimumWidth(dp(60)); back.setMinWidth(dp(60));
    back.setPadding(dp(10), 0, dp(10), 0);
    back.setStateListAnimator(null);
    back.setBackground(new RippleDrawable(ColorStateList.valueOf(0x226f3b2a),
      shape(0xfff1e5d6, 14, 0), null));
    back.setOnClickListener(view -> finish());
    row.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
    TextView title = label("隐私政策", 26, INK);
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
