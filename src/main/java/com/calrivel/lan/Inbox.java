/*
 * Keeps the single latest note as a 480×480 PNG, sealed through LocalVault and written atomically
 * into the no-backup files directory. save() checks the byte size, decodes the PNG only at exactly
 * those dimensions, re-encodes it from its pixels, seals it and writes it, while readPng() and
 * read() undo the sealing and decode it. The methods that touch the file are static synchronized,
 * and revision is bumped after each successful save and each clear, so a changed value means the
 * stored note changed. migrate() moves a note kept in an older plain file into this store.
 */
package com.calrivel.lan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Stores exactly one encrypted, normalized PNG. */
final class Inbox {
  static final int IMAGE_SIZE = 480;
  static final int MAX_BYTES = 720_000;
  static final int MAX_STORED_PNG_BYTES = 1_000_000;
  private static final String PURPOSE = "desk-note-image";
  /**
   * Volatile so readers on other threads see the latest count without taking the class lock.
   */
  static volatile long revision;

  static synchronized void save(Context context, byte[] png) throws IOException {
    // An empty array or one of 720,001 bytes is rejected before any decoding.
    if (png.length == 0 || png.length > MAX_BYTES) throw new IOException("Unexpected note size");
    Bitmap source = decodePng(png, IMAGE_SIZE, IMAGE_SIZE);
    if (source == null) throw new IOException("Invalid note image");
    byte[] normalized;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Re-encoding from the decoded pixels means only pixel data from the input reaches storage;
      // PNG is lossless, so the quality value has no effect.
      if (!source.compress(Bitmap.CompressFormat.PNG, 100, bytes))
        throw new IOException("Cannot normalize note image");
      normalized = LocalVault.seal(PURPOSE, bytes.toByteArray());
    } finally { source.recycle(); }
    AtomicFile file = file(context);
    FileOutputStream output = file.startWrite();
    try {
      output.write(normalized);
      // Syncing before finishWrite means a crash leaves either the old file or the complete new
      // one.
      output.getFD().sync();
      file.finishWrite(output);
      // Counted only after the new file is committed.
      ++revision;
    } catch (IOException error) {
      // failWrite discards the partial write and leaves the previous note in place.
      file.failWrite(output);
      throw error;
    }
  }

  /** Decodes only when the bounds match the expected size and the data is a PNG. */
  static Bitmap decodePng(byte[] image, int width, int height) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // This pass reads only the header, so an image of the wrong size or type is rejected without
    // allocating its pixels.
    BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
    if (bounds.outWidth != width || bounds.outHeight != height ||
        !"image/png".equals(bounds.outMimeType)) return null;
    return BitmapFactory.decodeByteArray(image, 0, image.length);
  }

  static Bitmap read(Context context) {
    byte[] image = readPng(context);
    if (image == null) return null;
    return BitmapFactory.decodeByteArray(image, 0, image.length);
  }

  static boolean hasWriting(Bitmap image) {
    int background = 0xff182320, width = image.getWidth();
    int[] row = new int[width];
    for (int y = 0; y < image.getHeight(); y++) {
      image.getPixels(row, 0, width, 0, y, width, 1);
      // Returns on the first pixel that differs from the background colour; an image made entirely
      // of background, or one with no rows, gives false.
      for (int color : row) if (color != background) return true;
    }
    return false;
  }

  static synchronized byte[] readPng(Context context) {
    try (FileInputStream input = file(context).openRead()) {
      // Any IOException while reading, including a missing file or data past the size bound,
      // yields null.
      return LocalVault.open(PURPOSE, readBounded(input, MAX_STORED_PNG_BYTES + 29));
    } catch (IOException error) { return null; }
  }

  /** Moves a note kept as a plain file into the encrypted store, then deletes the plain file. */
  static synchronized void migrate(Context context) throws IOException {
    AtomicFile old = new AtomicFile(new File(context.getFilesDir(), "latest-note.png"));
    if (!old.getBaseFile().exists()) return;
    if (!exists(context)) {
      // If an encrypted note already exists, the old file is deleted without being imported; if
      // save throws, the deletion below is never reached and the old file stays.
      try (FileInputStream input = old.openRead()) { save(context, readBounded(input, MAX_BYTES)); }
    }
    old.delete();
  }

  static synchronized boolean exists(Context context) {
    return file(context).getBaseFile().isFile();
  }
  static synchronized void clear(Context context) {
    file(context).delete();
    // Also removes the older plain file, so a later migrate cannot bring back a cleared note.
    new AtomicFile(new File(context.getFilesDir(), "latest-note.png")).delete();
    ++revision;
  }
  private static AtomicFile file(Context context) {
    // The no-backup directory keeps the sealed note out of device backups.
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "latest-note.enc"));
  }

  static byte[] readBounded(FileInputStream input, int maximum) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = input.read(buffer)) != -1) {
      // Checks before writing, so an exact-size input passes; with a maximum of 720,000, 87 full
      // buffers reach 712,704 and one more 8192-byte read (720,896) throws.
      if (output.size() + read > maximum) throw new IOException("Stored note exceeds size limit");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }
}
