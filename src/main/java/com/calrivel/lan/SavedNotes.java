/*
 * Keeps the notes the user saved from the reader, one sealed PNG per file in a folder of the
 * no-backup files directory. A file is named by its save time in milliseconds, which is also the
 * entry's id, so list() needs no index beside the files. The bytes are sealed through LocalVault
 * with a purpose of their own and written atomically, the same way Inbox keeps the latest note.
 */
package com.calrivel.lan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stores the saved notes, each as an encrypted PNG named by its save time. */
final class SavedNotes {
  private static final String PURPOSE = "saved-note-image";

  static final class Entry {
    final String id;
    final long savedAt;
    Entry(String id, long savedAt) { this.id = id; this.savedAt = savedAt; }
  }

  /** Newest first. */
  static synchronized List<Entry> list(Context context) {
    List<Entry> entries = new ArrayList<>();
    String[] names = folder(context).list();
    if (names == null) return entries;
    for (String name : names) {
      // AtomicFile's side files (".new", ".bak") do not parse and are skipped.
      try { entries.add(new Entry(name, Long.parseLong(name))); }
      catch (NumberFormatException notANote) { }
    }
    entries.sort((a, b) -> Long.compare(b.savedAt, a.savedAt));
    return entries;
  }

  /** Returns null when the note is missing, cannot be unsealed or does not decode. */
  static Bitmap read(Context context, String id, int sampleSize) {
    byte[] image;
    synchronized (SavedNotes.class) {
      try (FileInputStream input = file(context, id).openRead()) {
        image = LocalVault.open(PURPOSE, Inbox.readBounded(input, Inbox.MAX_STORED_PNG_BYTES + 29));
      } catch (IOException error) { return null; }
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeByteArray(image, 0, image.length, options);
  }

  /** Saves a PNG as read from Inbox and returns its id. */
  static synchronized String save(Context context, byte[] png) throws IOException {
    File folder = folder(context);
    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create saved notes folder");
    long savedAt = System.currentTimeMillis();
    // Two saves within one millisecond would share a name; the later one moves on a millisecond.
    while (file(context, Long.toString(savedAt)).getBaseFile().exists()) savedAt++;
    String id = Long.toString(savedAt);
    byte[] sealed = LocalVault.seal(PURPOSE, png);
    AtomicFile file = file(context, id);
    FileOutputStream output = file.startWrite();
    try {
      output.write(sealed);
      output.getFD().sync();
      file.finishWrite(output);
    } catch (IOException error) {
      file.failWrite(output);
      throw error;
    }
    return id;
  }

  private static File folder(Context context) {
    // Like Inbox's note, the sealed files stay out of backups: their key never leaves the device.
    return new File(context.getNoBackupFilesDir(), "saved-notes");
  }
  private static AtomicFile file(Context context, String id) {
    return new AtomicFile(new File(folder(context), id));
  }
}
