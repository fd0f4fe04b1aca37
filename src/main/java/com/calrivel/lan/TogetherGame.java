/*
 * The two-player drawing game that PairSession runs over its channel: the modes and their points,
 * a small table of topics with Chinese choices, one round's state, the game frame layout (type
 * byte, action byte, 16-byte round id, body), the SHA-256 commitment that fixes a draw-and-guess
 * secret before the guess, and the per-pairing store of score, unresolved result and awarded-result
 * receipts. PairSession holds its monitor around every use of a Round.
 */
package com.calrivel.lan;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

final class TogetherGame {
    /**
     * First byte of every game frame; it lies outside PairSession's own types 1 to 7.
     */
    private static final byte GAME = 8;
    /**
     * Type byte, action byte and the round id's 16 bytes, so a 1,000,000-byte drawing fills
     * PairSession's 1000018-byte receive limit exactly.
     */
    private static final int HEADER = 18;
    /**
     * Only the newest receipts are kept: a resend concerns the one unresolved result, so a short
     * history is enough to answer it without a second award.
     */
    private static final int RECEIPTS_KEPT = 32;
    private static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] EMPTY = new byte[0];

    enum Mode {
        DRAW_AND_GUESS(2), HALF_DRAWING(1);
        final int points;
        Mode(int points) { this.points = points; }
    }

    /**
     * Each topic is a name followed by its choices; a guess and a secret are indexes into the
     * choices, which is why they fit the single byte the frames give them.
     */
    private static final String[][] TOPICS = {
            {"动物", "猫", "狗", "兔子", "鱼"},
            {"水果", "苹果", "香蕉", "西瓜", "葡萄"},
            {"天气", "太阳", "下雨", "下雪", "彩虹"},
            {"家里", "台灯", "椅子", "茶杯", "钥匙"},
    };

    static String topicName(int topic) { return TOPICS[topic][0]; }
    static String[] choices(int topic) { return Arrays.copyOfRange(TOPICS[topic], 1, TOPICS[topic].length); }

    static boolean validChoice(int topic, int choice) {
        return topic >= 0 && topic < TOPICS.length && choice >= 0 && choice < TOPICS[topic].length - 1;
    }

    /**
     * One round as PairSession drives it; phase is 0 invited, 1 drawing, 2 guessing, 3 finished,
     * 4 ended early. secret and answer are -1 until known, and stay -1 in half-drawing.
     */
    static final class Round {
        final UUID id;
        final Mode mode;
        final int topic;
        final boolean startedHere;
        final byte[] answerSalt;
        int secret, answer = -1, phase, points;
        byte[] mine, theirs, answerCommitment;
        boolean resultPending, interrupted;

        Round(UUID id, Mode mode, int topic, boolean startedHere, int secret, byte[] answerSalt) {
            this.id = id; this.mode = mode; this.topic = topic; this.startedHere = startedHere; this.secret = secret; this.answerSalt = answerSalt;
        }

        /**
         * Pictures are replaced, never changed in place, so a shallow copy is a stable snapshot.
         */
        private Round copy() {
            Round copy = new Round(id, mode, topic, startedHere, secret, answerSalt);
            copy.answer = answer; copy.phase = phase; copy.points = points;
            copy.mine = mine; copy.theirs = theirs; copy.answerCommitment = answerCommitment;
            copy.resultPending = resultPending; copy.interrupted = interrupted;
            return copy;
        }
    }

    /**
     * A snapshot for the UI; the round is copied because PairSession keeps changing its own on
     * other threads.
     */
    static final class ViewState {
        final long revision;
        final boolean available, resultPending;
        final int score;
        final Round round;

        ViewState(long revision, boolean available, boolean resultPending, int score, Round round) {
            this.revision = revision; this.available = available; this.resultPending = resultPending; this.score = score;
            this.round = round == null ? null : round.copy();
        }
    }

    static final class Message {
        final byte action;
        final UUID id;
        final byte[] body;

        Message(byte action, UUID id, byte[] body) { this.action = action; this.id = id; this.body = body; }
    }

    /**
     * A result the starter has revealed and awaits the peer's confirmation for. The salt is EMPTY
     * in half-drawing.
     */
    static final class PendingResult {
        final UUID id;
        final int secret, answer, points;
        final byte[] salt;

        PendingResult(UUID id, int secret, int answer, int points, byte[] salt) {
            this.id = id; this.secret = secret; this.answer = answer; this.points = points; this.salt = salt;
        }

        /**
         * Half-drawing sends the placeholder -1, -1; draw-and-guess sends secret, answer and the
         * 16-byte salt so the guesser can recheck the commitment.
         */
        byte[] outcome() {
            if (salt.length == 0) return new byte[]{-1, -1};
            return ByteBuffer.allocate(2 + salt.length).put((byte) secret).put((byte) answer).put(salt).array();
        }
    }

    static Round newRound(Mode mode) {
        int topic = RANDOM.nextInt(TOPICS.length);
        // Only draw-and-guess has a secret, chosen here for the drawer, and a salt so the 32-byte
        // commitment cannot be reversed by trying the few choices.
        if (mode == Mode.HALF_DRAWING) return new Round(UUID.randomUUID(), mode, topic, true, -1, null);
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return new Round(UUID.randomUUID(), mode, topic, true, RANDOM.nextInt(TOPICS[topic].length - 1), salt);
    }

    static Round incoming(Message message) throws IOException {
        // The invitation body is the mode ordinal and the topic.
        requireSize(message, 2);
        int mode = message.body[0], topic = message.body[1];
        if (mode < 0 || mode >= Mode.values().length || topic < 0 || topic >= TOPICS.length) throw new IOException("Invalid game invitation");
        return new Round(message.id, Mode.values()[mode], topic, false, -1, null);
    }

    static byte[] frame(byte action, UUID id, byte[] body) {
        return ByteBuffer.allocate(HEADER + body.length).put(GAME).put(action)
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).put(body).array();
    }

    static boolean isFrame(byte[] message) { return message.length >= HEADER && message[0] == GAME; }

    static Message read(byte[] message) {
        ByteBuffer in = ByteBuffer.wrap(message, 1, HEADER - 1);
        byte action = in.get();
        UUID id = new UUID(in.getLong(), in.getLong());
        return new Message(action, id, Arrays.copyOfRange(message, HEADER, message.length));
    }

    static void requireSize(Message message, int size) throws IOException {
        if (message.body.length != size) throw new IOException("Invalid game message size");
    }

    static byte[] commitAnswer(int secret, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((byte) secret);
            return digest.digest(salt);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The stores below are keyed by localId, so a new pairing starts from zero. Writes use
    // commit, not apply, because a confirmation or award is sent right after and must survive a
    // restart.

    static int score(Context context, String localId) { return preferences(context).getInt("score." + localId, 0); }

    static PendingResult pendingResult(Context context, String localId) {
        String stored = preferences(context).getString("pending." + localId, null);
        if (stored == null) return null;
        // Stored as id, secret, answer, points and the Base64 salt, separated by commas.
        String[] parts = stored.split(",", -1);
        try {
            return new PendingResult(UUID.fromString(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), Base64.getDecoder().decode(parts[4]));
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    static void savePending(Context context, String localId, PendingResult result) throws IOException {
        String value = result.id + "," + result.secret + "," + result.answer + "," + result.points + "," + Base64.getEncoder().encodeToString(result.salt);
        if (!preferences(context).edit().putString("pending." + localId, value).commit()) throw new IOException("Cannot save game result");
    }

    static boolean hasReceipt(Context context, String localId, UUID id) { return receipts(context, localId).contains(id.toString()); }

    /**
     * Adds the points and remembers the round id in one write, and returns the new score.
     */
    static int award(Context context, String localId, UUID id, int points) throws IOException {
        List<String> receipts = receipts(context, localId);
        receipts.add(id.toString());
        while (receipts.size() > RECEIPTS_KEPT) receipts.remove(0);
        int score = score(context, localId) + points;
        if (!preferences(context).edit().putInt("score." + localId, score)
                .putString("receipts." + localId, String.join(",", receipts)).commit()) throw new IOException("Cannot save game score");
        return score;
    }

    /**
     * Drops the unresolved result, adding its points only when the peer confirmed it, and returns
     * the new score.
     */
    static int resolvePending(Context context, String localId, PendingResult result, boolean confirmed) throws IOException {
        int score = score(context, localId) + (confirmed ? result.points : 0);
        if (!preferences(context).edit().putInt("score." + localId, score).remove("pending." + localId).commit())
            throw new IOException("Cannot save game score");
        return score;
    }

    private static List<String> receipts(Context context, String localId) {
        String stored = preferences(context).getString("receipts." + localId, "");
        return stored.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored.split(",")));
    }

    private static SharedPreferences preferences(Context context) { return context.getSharedPreferences("together_game", Context.MODE_PRIVATE); }
}
