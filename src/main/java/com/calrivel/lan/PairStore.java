/*
 * Keeps the one pairing this app has in private preferences, so it survives restarts; a new
 * invite, made here or pasted, replaces it. Both sides keep the host's address and pin from the
 * invite (the host's own pin on the host), plus the invite token until the peer is accepted: the
 * host checks the guest's JOIN against it, and the guest sends JOIN only while it still has one.
 * An invitation whose peer is not accepted within ten minutes of its creation has expired; an
 * accepted pairing never expires. localId is a random id that keys game scores to this pairing.
 */
package com.calrivel.lan;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class PairStore {
    private static final long VALIDITY_MILLIS = TimeUnit.MINUTES.toMillis(10);

    final boolean host;
    final InetAddress address;
    final byte[] hostPin;
    /**
     * token is cleared and peerPin set by accept, both on the session's reader thread under its
     * monitor.
     */
    byte[] token, peerPin;
    final String localId;
    private final long created;
    private final SharedPreferences preferences;

    private PairStore(SharedPreferences preferences, boolean host, InetAddress address, byte[] hostPin, byte[] token, byte[] peerPin, String localId, long created) {
        this.preferences = preferences; this.host = host; this.address = address; this.hostPin = hostPin; this.token = token; this.peerPin = peerPin; this.localId = localId; this.created = created;
    }

    static PairStore create(Context context, Invite invite, boolean host) {
        PairStore pair = new PairStore(preferences(context), host, invite.address, invite.hostPin, invite.token, null, UUID.randomUUID().toString(), System.currentTimeMillis());
        // A failed save still leaves a usable pairing for this run of the app.
        pair.save();
        return pair;
    }

    static PairStore load(Context context) {
        SharedPreferences stored = preferences(context);
        String localId = stored.getString("localId", null);
        if (localId == null) return null;
        try {
            return new PairStore(stored, stored.getBoolean("host", false), InetAddress.getByAddress(bytes(stored, "address")), bytes(stored, "hostPin"),
                    bytes(stored, "token"), bytes(stored, "peerPin"), localId, stored.getLong("created", 0));
        } catch (IOException | RuntimeException unreadable) {
            // A damaged pairing counts as none, so the user simply pairs again.
            return null;
        }
    }

    boolean expired() { return peerPin == null && System.currentTimeMillis() - created > VALIDITY_MILLIS; }

    /**
     * The token is dropped once the peer is known: a paired host no longer reads a JOIN, so a guest
     * that still sent one would break every later connection.
     */
    void accept(byte[] pin) throws IOException {
        peerPin = pin;
        token = null;
        if (!save()) throw new IOException("Could not save pairing");
    }

    private boolean save() {
        // commit rather than apply, so an accepted pairing is on disk before the peer is told.
        return preferences.edit().putBoolean("host", host).putString("address", text(address.getAddress())).putString("hostPin", text(hostPin))
                .putString("token", text(token)).putString("peerPin", text(peerPin)).putString("localId", localId).putLong("created", created).commit();
    }

    private static SharedPreferences preferences(Context context) { return context.getSharedPreferences("pairing", Context.MODE_PRIVATE); }
    private static String text(byte[] value) { return value == null ? null : Base64.getEncoder().encodeToString(value); }
    private static byte[] bytes(SharedPreferences stored, String key) {
        String value = stored.getString(key, null);
        return value == null ? null : Base64.getDecoder().decode(value);
    }
}
