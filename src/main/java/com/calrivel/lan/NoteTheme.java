/*
 * The letter papers a note can be shown on. CLASSIC is the board itself and is free; the other
 * three are the paid pack. render() lifts the handwriting off the dark 480×480 board (every pixel
 * that differs from the board colour counts as ink, the more it differs the darker) and lays it on
 * the paper in that paper's ink; texture() draws the same paper as a small swatch. The applied
 * theme is kept in private preferences, but current() and apply() honour a paid one only while
 * ThemeBilling holds the payment service's word that the pack is owned.
 */
package com.calrivel.lan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Random;

enum NoteTheme {
    CLASSIC("经典", "墨绿底板，笔迹原样呈现。", 0xff182320, 0),
    LETTER("信笺", "米白信纸配朱红竖格，像一封家书。", 0xfffbf3e4, 0xff2b3350),
    KRAFT("牛皮纸", "暖棕纸面带细小纤维点，笔迹沉稳。", 0xffd8b98e, 0xff3b2a1e),
    XUAN("宣纸", "宣纸的淡淡纤维纹理，墨色浓淡自然。", 0xfff3efe4, 0xff1e1e1e);

    /** The board colour of every note (see Inbox.hasWriting). */
    private static final int BOARD = 0xff182320;
    private static final int SIZE = 480;

    final String title;
    final String description;
    final int paper;
    private final int ink;

    NoteTheme(String title, String description, int paper, int ink) {
        this.title = title;
        this.description = description;
        this.paper = paper;
        this.ink = ink;
    }

    Bitmap texture(Context context) {
        Bitmap swatch = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        drawPaper(new Canvas(swatch), 120, 60);
        return swatch;
    }

    /** The note, or a sample note drawn here when sample is set, on this paper at 480×480. */
    Bitmap render(Context context, Bitmap note, boolean sample) {
        Bitmap board = sample ? sampleNote(context) : note;
        Bitmap result = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect whole = new Rect(0, 0, SIZE, SIZE);
        Paint scaled = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (this == CLASSIC) {
            canvas.drawBitmap(board, null, whole, scaled);
        } else {
            drawPaper(canvas, SIZE, SIZE);
            Bitmap lifted = lift(board);
            canvas.drawBitmap(lifted, null, whole, scaled);
            lifted.recycle();
        }
        if (sample) board.recycle();
        return result;
    }

    /** The applied theme; a paid one counts only while the pack is owned. */
    static NoteTheme current(Context context) {
        String name = prefs(context).getString("applied", CLASSIC.name());
        for (NoteTheme theme : values()) {
            if (theme.name().equals(name) && theme.unlocked()) return theme;
        }
        return CLASSIC;
    }

    /** Applies an unlocked theme and refreshes the widget; a locked one is refused. */
    static boolean apply(Context context, NoteTheme theme) {
        if (!theme.unlocked()) return false;
        if (!prefs(context).edit().putString("applied", theme.name()).commit()) return false;
        NoteWidget.refresh(context);
        return true;
    }

    private boolean unlocked() {
        return this == CLASSIC || ThemeBilling.owned();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("note_theme", Context.MODE_PRIVATE);
    }

    /** Turns board pixels into this paper's ink, with alpha by distance from the board colour. */
    private Bitmap lift(Bitmap board) {
        int width = board.getWidth(), height = board.getHeight();
        int[] pixels = new int[width * height];
        board.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int distance = Math.max(Math.abs(Color.red(color) - Color.red(BOARD)),
                    Math.max(Math.abs(Color.green(color) - Color.green(BOARD)),
                            Math.abs(Color.blue(color) - Color.blue(BOARD))));
            // White chalk differs by about 230, so full ink is reached well before that and the
            // soft anti-aliased edges keep a partial alpha.
            pixels[i] = (Math.min(255, distance * 2) << 24) | (ink & 0xffffff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Draws the paper scaled to width; a fixed seed keeps every swatch and render alike. */
    private void drawPaper(Canvas canvas, int width, int height) {
        canvas.drawColor(paper);
        float unit = width / (float) SIZE;
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        Random random = new Random(ordinal());
        if (this == LETTER) {
            line.setColor(0x99c0392b);
            line.setStrokeWidth(Math.max(1, 2 * unit));
            canvas.drawRect(24 * unit, 24 * unit, width - 24 * unit, height - 24 * unit, line);
            line.setStrokeWidth(Math.max(1, unit));
            for (float x = 72 * unit; x < width - 40 * unit; x += 48 * unit) {
                canvas.drawLine(x, 24 * unit, x, height - 24 * unit, line);
            }
        } else if (this == KRAFT) {
            line.setStyle(Paint.Style.FILL);
            for (int i = 0; i < width * height / 300; i++) {
                line.setColor(random.nextBoolean() ? 0x40704a22 : 0x40f3dcb4);
                canvas.drawCircle(random.nextFloat() * width, random.nextFloat() * height,
                        (1 + random.nextFloat() * 1.5f) * unit, line);
            }
        } else if (this == XUAN) {
            line.setColor(0x22806f55);
            line.setStrokeWidth(Math.max(1, unit));
            Path fibre = new Path();
            for (int i = 0; i < width * height / 1500; i++) {
                float x = random.nextFloat() * width, y = random.nextFloat() * height;
                fibre.moveTo(x, y);
                fibre.quadTo(x + (random.nextFloat() - 0.5f) * 30 * unit, y + 10 * unit,
                        x + (random.nextFloat() - 0.5f) * 40 * unit, y + (random.nextFloat() - 0.5f) * 40 * unit);
            }
            canvas.drawPath(fibre, line);
        }
    }

    /** A board like the home screen's, written in chalk: a few lines and a small heart. */
    private static Bitmap sampleNote(Context context) {
        Bitmap board = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(board);
        canvas.drawColor(BOARD);
        Paint chalk = new Paint(Paint.ANTI_ALIAS_FLAG);
        chalk.setColor(0xfff5f1e8);
        chalk.setTypeface(Typeface.createFromAsset(context.getAssets(), "letter_serif.ttf"));
        chalk.setTextSize(34);
        canvas.drawText("见字如面：", 56, 110, chalk);
        canvas.drawText("今晚的月亮很圆，", 96, 178, chalk);
        canvas.drawText("想和你一起看。", 96, 240, chalk);
        chalk.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("—— 你的同桌", 424, 318, chalk);
        chalk.setStyle(Paint.Style.STROKE);
        chalk.setStrokeWidth(5);
        chalk.setStrokeCap(Paint.Cap.ROUND);
        Path heart = new Path();
        heart.moveTo(240, 420);
        heart.cubicTo(180, 380, 196, 340, 240, 362);
        heart.cubicTo(284, 340, 300, 380, 240, 420);
        canvas.drawPath(heart, chalk);
        return board;
    }
}
