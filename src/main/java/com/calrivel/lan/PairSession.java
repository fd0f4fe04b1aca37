/*
 * Runs one LAN pairing and note-sync session between two devices. A reader thread loops forever:
 * the host listens on the paired address and the guest dials it, each socket is wrapped in pinned
 * TLS, first-time pairing is settled with a six-digit confirmation code, and then frames are read
 * until the link fails and a retry follows. Outgoing frames go through one writer thread with an
 * eight-slot queue, while one timer thread drives heartbeats, board sends and timeouts. Board
 * bitmaps go out as PNG notes one at a time, each awaiting a receipt. The same channel carries a
 * two-player drawing game whose round, result and score share this object's monitor.
 */
package com.calrivel.lan;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Network;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

final class PairSession {
    /**
     * Frame type bytes; the first byte of each frame picks how receive parses it. GAME_SUPPORT is
     * only sent as the value byte of a RECEIPT for message id 0.
     */
    private static final byte JOIN = 1, CONFIRM = 2, READY = 3, NOTE = 4, RECEIPT = 5, PING = 6, REJECT = 7, GAME_SUPPORT = 11;
    /**
     * Minimum gap between board sends: after a send at time t, the next scheduled send waits until
     * t plus 800 ms.
     */
    private static final long SEND_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(800);
    /**
     * Incoming notes are rate limited by a token bucket: at most RECEIVE_BURST in a burst, one
     * credit restored per 500 ms.
     */
    private static final long RECEIVE_REFILL_NANOS = TimeUnit.MILLISECONDS.toNanos(500);
    private static final int RECEIVE_BURST = 4;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Immutable snapshot for the UI; sending is true while the newest board revision has not yet
     * been acknowledged or given up on.
     */
    static final class State {
        final Phase phase;
        final boolean paired;
        final boolean sending;
        final String receipt;
        final String confirmation;
        final String invitationId;

        State(Phase phase, boolean paired, boolean sending, String receipt, String confirmation, String invitationId) { this.phase = phase; this.paired = paired; this.sending = sending; this.receipt = receipt; this.confirmation = confirmation; this.invitationId = invitationId; }
    }

    enum Phase { OFF, WAITING, CONNECTING, APPROVAL, CONNECTED, NO_WIFI, ADDRESS_CHANGED, UNREACHABLE, REJECTED, EXPIRED, DIFFERENT_NETWORK }

    private final Context context;
    private final PairStore pair;
    private final Runnable changed;
    private final Thread reader;
    private final ThreadPoolExecutor writes;
    private final ScheduledThreadPoolExecutor timers;
    /**
     * Volatile so the reader loop and timer tasks see a close without taking the lock.
     */
    private volatile boolean closed;
    private Phase phase = Phase.CONNECTING;
    private NoteChannel channel;
    private Socket socket;
    private ServerSocket listener;
    /**
     * confirmation and invitationId are set only while a pairing code is being approved, and are
     * cleared by rememberPeer and at the end of each connection.
     */
    private String confirmation, invitationId, receipt;
    /**
     * Three states: null while the user has not decided, then true or false from approve.
     */
    private Boolean approved;
    private Bitmap latestBoard;
    /**
     * boardRevision counts publishes; receivedRevision is the last revision acknowledged or
     * abandoned; pendingMessage is the id of the note awaiting a receipt, or 0. Ids start at 1
     * because id 0 is reserved for the game-support receipt.
     */
    private int boardRevision, receivedRevision, nextMessage = 1, pendingMessage, pendingRevision, receiveCredits = RECEIVE_BURST;
    /**
     * nextSend is the earliest nanoTime for the next board (0 before any send); receiptDeadline
     * bounds the wait for a note receipt; receiveRefillNanos marks the last token-bucket refill.
     */
    private long nextSend, receiptDeadline, gameRevision, gameRequestCooldown, receiveRefillNanos = System.nanoTime();
    private boolean boardScheduled, gameSupported;
    private TogetherGame.Round round;
    private TogetherGame.PendingResult pendingResult;
    private int gameScore;
    private ScheduledFuture<?> gameInviteTimeout;

    PairSession(Context context, PairStore pair, Runnable changed) {
        this.context = context;
        this.pair = pair;
        this.changed = changed;
        // Loads the stored score and any unresolved result, so a result saved before a restart can
        // be resent once the peer announces game support.
        gameScore = TogetherGame.score(context, pair.localId);
        pendingResult = TogetherGame.pendingResult(context, pair.localId);
        reader = new Thread(this::connectLoop, "desk-note-connection");
        // One writer keeps frames in order; the bounded queue of 8 is checked by enqueue, which
        // drops the connection instead of letting execute reject the task.
        writes = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), r -> new Thread(r, "desk-note-writer"));
        timers = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "desk-note-timer"));
        // Cancelled timeouts are removed from the timer queue at once instead of lingering until
        // their delay ends.
        timers.setRemoveOnCancelPolicy(true);
    }

    /**
     * A ping every 12 seconds keeps an idle link under the read loop's 42-second idle limit.
     */
    void start() { timers.scheduleWithFixedDelay(this::heartbeat, 12, 12, TimeUnit.SECONDS); reader.start(); }

    State state() { synchronized (this) { return new State(phase, pair.peerPin != null, boardRevision != receivedRevision, receipt, confirmation, invitationId); } }

    synchronized TogetherGame.ViewState gameState() {
        // The game is offered only while a channel is open and the peer has announced support;
        // gameRevision lets the UI notice any game change.
        return new TogetherGame.ViewState(gameRevision, gameSupported && channel != null, pendingResult != null, gameScore, round);
    }

    /**
     * An invitation is a round that came from the peer and is still in phase 0, awaiting an
     * answer.
     */
    synchronized boolean hasGameInvitation() { return round != null && !round.startedHere && round.phase == 0; }

    synchronized boolean startGame(TogetherGame.Mode mode) {
        // Round phases as used here: 0 invited, 1 drawing, 2 guessing, 3 finished, 4 ended early.
        // A new round is refused while a result is unresolved or a round is below phase 3.
        if (!gameSupported || channel == null || pendingResult != null || round != null && round.phase < 3) return false;
        round = TogetherGame.newRound(mode);
        // Action 1 is the invitation and carries the mode ordinal and the topic.
        sendGame((byte) 1, round.id, new byte[]{(byte) mode.ordinal(), (byte) round.topic});
        // An invitation left unanswered for 60 seconds is abandoned by watchGameInvitation.
        watchGameInvitation(round.id);
        gameChanged();
        return true;
    }

    synchronized void answerInvitation(UUID id, boolean accepted) {
        if (!isRound(id) || round.startedHere || round.phase != 0 || channel == null) return;
        // Action 2 accepts and action 3 declines; a declined round moves to phase 4 locally.
        sendGame(accepted ? (byte) 2 : (byte) 3, id, TogetherGame.EMPTY);
        round.phase = accepted ? 1 : 4;
        gameChanged();
    }

    synchronized boolean submitDrawing(UUID id, byte[] png) {
        // A drawing is taken only in phase 1, once per round, and must be non-empty and at most
        // 1,000,000 bytes.
        if (!isRound(id) || channel == null || round.phase != 1 || round.mine != null || png.length == 0 || png.length > 1_000_000) return false;
        // In draw-and-guess only the starter draws. The answer commitment (action 11) is queued
        // before the picture (action 5) because the guesser takes the picture only after a
        // commitment has arrived.
        if (round.mode == TogetherGame.Mode.DRAW_AND_GUESS) {
            if (!round.startedHere) return false;
            round.mine = png;
            round.phase = 2;
            sendGame((byte) 11, id, TogetherGame.commitAnswer(round.secret, round.answerSalt));
            sendGame((byte) 5, id, png);
        } else {
            // In half-drawing both sides draw; the starter reveals once both halves exist, here or
            // when the peer's half arrives in receiveGame.
            round.mine = png;
            sendGame((byte) 4, id, png);
            if (round.startedHere && round.theirs != null) {
                try { revealGame(); }
                catch (IOException e) { round.phase = 4; sendGame((byte) 8, id, TogetherGame.EMPTY); }
            }
        }
        gameChanged();
        return true;
    }

    synchronized void submitGuess(UUID id, int guess) {
        // Only the non-starter guesses, once, in phase 2, and only with a choice valid for the
        // topic.
        if (!isRound(id) || channel == null || round.mode != TogetherGame.Mode.DRAW_AND_GUESS || round.startedHere
                || round.phase != 2 || round.answer != -1 || !TogetherGame.validChoice(round.topic, guess)) return;
        round.answer = guess;
        sendGame((byte) 6, id, new byte[]{(byte) guess});
        gameChanged();
    }

    synchronized void leaveGame(UUID id) {
        if (!isRound(id)) return;
        // The peer is told only if the round is unfinished; the local round is dropped either way.
        if (channel != null && round.phase < 3) sendGame((byte) 8, id, TogetherGame.EMPTY);
        round = null;
        gameChanged();
    }

    /**
     * Actions 1, 7, 9 and 10 are handled before the round-id check because they can refer to a new
     * round or to a result whose round is gone. Any IOException thrown here, including for unknown
     * actions, ends the connection through read.
     */
    private synchronized void receiveGame(TogetherGame.Message message) throws IOException {
        if (closed || channel == null) return;
        if (message.action == 1) { acceptGameRequest(message); return; }
        if (message.action == 7) { acceptGameResult(message); gameChanged(); return; }
        if (message.action == 9 || message.action == 10) { confirmGameResult(message); return; }
        if (!isRound(message.id)) return;
        switch (message.action) {
            case 2:
                TogetherGame.requireSize(message, 0);
                // The starter's invitation was accepted, so drawing begins.
                if (round.startedHere && round.phase == 0) round.phase = 1;
                break;
            case 4:
                // Only the first half from the peer is kept, and only after it decodes as a
                // picture.
                if (round.mode == TogetherGame.Mode.HALF_DRAWING && round.phase == 1 && round.theirs == null) {
                    validatePicture(message.body, Inbox.IMAGE_SIZE / 2);
                    round.theirs = message.body;
                    if (round.startedHere && round.mine != null) { revealGame(); gameChanged(); return; }
                }
                return;
            case 5:
                // The guesser accepts the picture only after the starter's commitment, so the
                // secret is fixed before the guess.
                if (round.mode == TogetherGame.Mode.DRAW_AND_GUESS && round.phase == 1
                        && !round.startedHere && round.answerCommitment != null) {
                    validatePicture(message.body, Inbox.IMAGE_SIZE);
                    round.theirs = message.body;
                    round.phase = 2;
                    gameChanged();
                }
                return;
            case 6:
                TogetherGame.requireSize(message, 1);
                // The starter takes the guess and reveals at once, which sends the result with
                // secret and salt.
                if (round.mode == TogetherGame.Mode.DRAW_AND_GUESS && round.startedHere && round.phase == 2
                        && TogetherGame.validChoice(round.topic, message.body[0])) {
                    round.answer = message.body[0];
                    revealGame();
                    gameChanged();
                }
                return;
            case 3:
            // A decline or a leave ends an unfinished round; finished rounds keep their phase.
            case 8:
                TogetherGame.requireSize(message, 0);
                if (round.phase < 3) round.phase = 4;
                break;
            case 11:
                // The 32-byte commitment is kept only the first time it arrives.
                TogetherGame.requireSize(message, 32);
                if (round.mode == TogetherGame.Mode.DRAW_AND_GUESS && round.phase == 1
                        && !round.startedHere && round.answerCommitment == null) round.answerCommitment = message.body;
                return;
            default: throw new IOException("Unexpected game message");
        }
        gameChanged();
    }

    private void acceptGameRequest(TogetherGame.Message message) throws IOException {
        TogetherGame.Round incoming = TogetherGame.incoming(message);
        // A repeat of the current round's invitation is ignored.
        if (round != null && round.id.equals(incoming.id)) return;
        long now = System.nanoTime();
        // Comparing by subtraction keeps the one-second cooldown correct if nanoTime wraps; a
        // request inside the window is dropped silently.
        if (gameRequestCooldown != 0 && now - gameRequestCooldown < 0) return;
        gameRequestCooldown = now + TimeUnit.SECONDS.toNanos(1);
        // Busy or unresolved means decline. When both sides invite at once and the local
        // invitation is still in phase 0, the guest yields and adopts the incoming round while the
        // host keeps its own and declines.
        if (pendingResult != null || round != null && round.phase < 3 && !(round.startedHere && round.phase == 0 && !pair.host)) {
            sendGame((byte) 3, incoming.id, TogetherGame.EMPTY);
            return;
        }
        round = incoming;
        watchGameInvitation(incoming.id);
        gameChanged();
    }

    private void watchGameInvitation(UUID id) {
        // Only one invitation timer runs; starting a new one cancels the old.
        if (gameInviteTimeout != null) gameInviteTimeout.cancel(false);
        gameInviteTimeout = timers.schedule(() -> {
            synchronized (this) {
                // Fires only if the same round is still waiting in phase 0 after 60 seconds.
                if (closed || !isRound(id) || round.phase != 0) return;
                if (channel != null) sendGame((byte) 8, id, TogetherGame.EMPTY);
                round.phase = 4;
                gameChanged();
            }
        }, 60, TimeUnit.SECONDS);
    }

    /**
     * The result is saved as pending before it is sent, so it survives a restart and is resent
     * when support is next announced; points become final only when the peer confirms through
     * confirmGameResult.
     */
    private void revealGame() throws IOException {
        TogetherGame.PendingResult prepared = new TogetherGame.PendingResult(round.id, round.secret, round.answer,
                pointsForRound(), round.answerSalt == null ? TogetherGame.EMPTY : round.answerSalt);
        TogetherGame.savePending(context, pair.localId, prepared);
        pendingResult = prepared;
        round.points = prepared.points;
        round.phase = 3;
        round.resultPending = true;
        sendGame((byte) 7, prepared.id, prepared.outcome());
    }

    private void acceptGameResult(TogetherGame.Message message) throws IOException {
        // A result body is 2 bytes for half-drawing, or 18 for draw-and-guess: secret, answer,
        // then a 16-byte salt.
        if (message.body.length != 2 && message.body.length != 18)
            throw new IOException("Invalid game result");
        // A result already awarded for this id is confirmed again without a second award, so
        // resends are harmless.
        if (TogetherGame.hasReceipt(context, pair.localId, message.id)) { sendGame((byte) 9, message.id, TogetherGame.EMPTY); return; }
        // Only the non-starter of the current round confirms; any other result is refused with
        // action 10.
        if (!isRound(message.id) || round.startedHere || !canConfirmResult(message.body)) {
            sendGame((byte) 10, message.id, TogetherGame.EMPTY);
            return;
        }
        // Adopting the revealed secret lets pointsForRound compare it with the local guess.
        if (round.mode == TogetherGame.Mode.DRAW_AND_GUESS) round.secret = message.body[0];
        round.points = pointsForRound();
        gameScore = TogetherGame.award(context, pair.localId, round.id, round.points);
        round.phase = 3;
        sendGame((byte) 9, round.id, TogetherGame.EMPTY);
    }

    private boolean canConfirmResult(byte[] body) {
        // Half-drawing needs both halves exchanged and the placeholder outcome -1, -1. interrupted
        // lets a result arriving after a reconnect be confirmed even though the round was moved to
        // phase 4.
        if (round.mode == TogetherGame.Mode.HALF_DRAWING)
            return (round.phase == 1 || round.interrupted)
                    && round.mine != null && round.theirs != null && body.length == 2 && body[0] == -1 && body[1] == -1;
        // Draw-and-guess needs the revealed answer to equal the local guess and the recomputed
        // commitment over secret and salt to match the one received earlier, so the secret cannot
        // change after the guess.
        return (round.phase == 2 || round.interrupted)
                && round.answer >= 0 && round.answer == body[1] && TogetherGame.validChoice(round.topic, body[0])
                && body.length == 18
                && round.answerCommitment != null
                && MessageDigest.isEqual(round.answerCommitment,
                        TogetherGame.commitAnswer(body[0], Arrays.copyOfRange(body, 2, body.length)));
    }

    private void confirmGameResult(TogetherGame.Message message) throws IOException {
        TogetherGame.requireSize(message, 0);
        // Only the unresolved result with this id is settled; action 9 confirms and action 10
        // refuses, and resolvePending returns the new score.
        if (pendingResult == null || !pendingResult.id.equals(message.id)) return;
        boolean confirmed = message.action == 9;
        gameScore = TogetherGame.resolvePending(context, pair.localId, pendingResult, confirmed);
        pendingResult = null;
        // The round may already be gone; the stored result is resolved regardless.
        if (isRound(message.id)) { round.resultPending = false; round.phase = confirmed ? 3 : 4; }
        gameChanged();
    }

    /**
     * Half-drawing always earns the mode's points; draw-and-guess earns them only on a correct
     * guess, e.g. secret 3 with answer 3 scores, answer 2 scores 0.
     */
    private int pointsForRound() { return round.mode != TogetherGame.Mode.HALF_DRAWING && round.secret != round.answer ? 0 : round.mode.points; }
    private boolean isRound(UUID id) { return round != null && round.id.equals(id); }
    /**
     * Uses the current channel; callers check that channel is non-null first.
     */
    private void sendGame(byte action, UUID id, byte[] body) { enqueue(channel, TogetherGame.frame(action, id, body)); }

    private void gameChanged() { gameRevision++; changed.run(); }

    private static void validatePicture(byte[] body, int width) throws IOException {
        // Decoding only checks the bytes form a usable picture; the bitmap is released at once.
        Bitmap image = Inbox.decodePng(body, width, Inbox.IMAGE_SIZE);
        if (image == null) throw new IOException("Invalid game image");
        image.recycle();
    }

    synchronized boolean publish(Bitmap bitmap) {
        // Boards are refused until a peer is paired. The previous bitmap is recycled, so the
        // caller must not use a bitmap after passing it in.
        if (closed || pair.peerPin == null) return false;
        Bitmap old = latestBoard;
        latestBoard = bitmap;
        if (old != null) old.recycle();
        boardRevision++;
        receipt = null;
        scheduleBoard();
        return true;
    }

    private void scheduleBoard() {
        // At most one send is scheduled and at most one note is unacknowledged; a new revision
        // waits for the pending receipt.
        if (closed || channel == null || boardScheduled || pendingMessage != 0 || boardRevision == receivedRevision) return;
        boardScheduled = true;
        // The first send goes out at once; later ones wait, e.g. nextSend 300 ms ahead gives a 300
        // ms delay.
        long delay = nextSend == 0 ? 0 : Math.max(0, nextSend - System.nanoTime());
        timers.schedule(this::sendBoard, delay, TimeUnit.NANOSECONDS);
    }

    private synchronized void sendBoard() {
        boardScheduled = false;
        // State is checked again because a receipt, reconnect or close may have happened since
        // scheduling.
        if (closed || channel == null || latestBoard == null || pendingMessage != 0 || boardRevision == receivedRevision) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // On a failed compress, or a PNG over 720000 bytes (the receiver's note limit less the
        // 5-byte header), the revision counts as done and a failure receipt is shown; the next
        // publish tries again.
        if (!latestBoard.compress(Bitmap.CompressFormat.PNG, 100, out) || out.size() > Inbox.MAX_BYTES) {
            receivedRevision = boardRevision;
            receipt = "画板同步失败，继续书写可重试。";
            changed.run();
            return;
        }
        byte[] png = out.toByteArray();
        int id = nextMessage++;
        pendingMessage = id;
        pendingRevision = boardRevision;
        long now = System.nanoTime();
        // The receipt must arrive within 12 seconds or the read loop drops the connection.
        receiptDeadline = now + TimeUnit.SECONDS.toNanos(12);
        nextSend = now + SEND_INTERVAL_NANOS;
        // Note frame: type byte, 4-byte id, then the PNG bytes.
        byte[] frame = ByteBuffer.allocate(png.length + 5).put(NOTE).putInt(id).put(png).array();
        enqueue(channel, frame);
    }

    synchronized void close() {
        closed = true;
        // notifyAll wakes waitForApproval, and closing the sockets unblocks the reader's accept or
        // read.
        notifyAll();
        NoteChannel.closeQuietly(socket);
        NoteChannel.closeQuietly(listener);
        reader.interrupt();
        writes.shutdownNow();
        timers.shutdownNow();
        if (latestBoard != null) { latestBoard.recycle(); latestBoard = null; }
    }

    synchronized void approve(String invitation, boolean allowed) {
        // Only the current invitation can be answered, and only once.
        if (invitationId == null || !invitationId.equals(invitation) || approved != null || closed) return;
        approved = allowed;
        notifyAll();
    }

    /**
     * Each pass checks expiry and network, makes one host or guest attempt, then waits 2 seconds.
     * A rejection ends the loop for good; other I/O failures only retry.
     */
    private void connectLoop() {
        while (!closed) {
            if (pair.expired()) { setPhase(Phase.EXPIRED); return; }
            Network network = Invite.localNetwork(context);
            if (network == null) { setPhase(Phase.NO_WIFI); }
            else try {
                if (pair.host) listen(network);
                else connect(network);
            } catch (PairRejected rejected) {
                setPhase(pair.expired() ? Phase.EXPIRED : Phase.REJECTED);
                return;
            } catch (IOException unavailable) {
                setPhase(Phase.UNREACHABLE);
            }
            if (!retry()) return;
        }
    }

    private void listen(Network network) throws IOException {
        // Listening binds to the paired address, so it stops when the device's address has
        // changed.
        if (!hostAddressAvailable(network)) return;
        try (ServerSocket server = new ServerSocket()) {
            synchronized (this) { if (closed) return; listener = server; }
            server.setReuseAddress(true);
            // Bound to the pairing address on port 45871 with a backlog of 2; the 2.4-second
            // accept timeout lets the loop recheck close, expiry and address.
            server.bind(new InetSocketAddress(pair.address, Invite.PORT), 2);
            server.setSoTimeout(2400);
            while (!closed && !pair.expired() && hostAddressAvailable(network)) {
                setPhase(pair.peerPin == null ? Phase.WAITING : Phase.CONNECTING);
                Socket accepted;
                try { accepted = server.accept(); }
                catch (SocketTimeoutException ignored) { continue; }
                try (Socket connection = accepted) {
                    // Connections from outside the local network are closed unused.
                    if (Invite.onSameNetwork(context, network, connection.getInetAddress())) use(connection);
                } catch (PairRejected rejected) {
                    // PairRejected is an IOException, so it is rethrown here to escape the
                    // transient-fault catch below.
                    throw rejected;
                } catch (IOException transientFault) {
                    // A failed connection pauses 350 ms and listening continues.
                    if (!pause(350)) break;
                }
            }
        } finally { synchronized (this) { listener = null; } }
    }

    private boolean hostAddressAvailable(Network network) {
        InetAddress current = Invite.localAddress(context, network);
        if (current == null) { setPhase(Phase.NO_WIFI); return false; }
        if (!pair.address.equals(current)) { setPhase(Phase.ADDRESS_CHANGED); return false; }
        return true;
    }

    private void connect(Network network) throws IOException {
        if (!Invite.onSameNetwork(context, network, pair.address)) { setPhase(Phase.DIFFERENT_NETWORK); return; }
        try (Socket client = network.getSocketFactory().createSocket()) {
            // Attaching before connect lets close abort a connect still in progress; the connect
            // itself times out after 2.8 seconds.
            attach(client);
            client.connect(new InetSocketAddress(pair.address, Invite.PORT), 2800);
            use(client);
        } finally { synchronized (this) { socket = null; } }
    }

    private void use(Socket raw) throws IOException {
        ScheduledFuture<?> timeout;
        synchronized (this) {
            attach(raw);
            // Closes the raw socket if TLS and pairing take over 6 seconds; pair cancels this
            // while waiting on the user.
            timeout = timers.schedule(() -> NoteChannel.closeQuietly(raw), 6, TimeUnit.SECONDS);
        }
        try {
            raw.setTcpNoDelay(true);
            raw.setSoTimeout(4000);
            DeviceIdentity identity = DeviceIdentity.get();
            // The host's own identity must still match the pin it stored; otherwise pairing fails
            // for good.
            if (pair.host && !MessageDigest.isEqual(pair.hostPin, identity.pin)) throw new PairRejected();
            // The TLS context is given the other side's pin: the host uses peerPin, the guest uses
            // hostPin.
            try (SSLSocket secure = (SSLSocket) identity.tls(pair.host ? pair.peerPin : pair.hostPin).getSocketFactory()
                    .createSocket(raw, raw.getInetAddress().getHostAddress(), Invite.PORT, true)) {
                // The host is the TLS server and demands a client certificate.
                secure.setUseClientMode(!pair.host);
                if (pair.host) secure.setNeedClientAuth(true);
                // Only TLS 1.2 and 1.3 are enabled, with ECDHE-ECDSA AES-GCM suites or TLS 1.3
                // suites.
                secure.setEnabledProtocols(Arrays.stream(secure.getSupportedProtocols())
                        .filter(protocol -> "TLSv1.3".equals(protocol) || "TLSv1.2".equals(protocol)).toArray(String[]::new));
                secure.setEnabledCipherSuites(Arrays.stream(secure.getSupportedCipherSuites())
                        .filter(suite -> suite.startsWith("TLS_ECDHE_ECDSA_WITH_AES_") && suite.contains("_GCM_")
                        || suite.startsWith("TLS_AES_") || suite.equals("TLS_CHACHA20_POLY1305_SHA256"))
                        .toArray(String[]::new));
                secure.startHandshake();
                NoteChannel opened = new NoteChannel(secure);
                pair(opened, secure, timeout);
                timeout.cancel(false);
                // A 1-second read timeout makes the read loop wake each second to check its
                // deadlines.
                secure.setSoTimeout(1000);
                synchronized (this) {
                    if (closed) return;
                    channel = opened;
                    phase = Phase.CONNECTED;
                    // Game support is reset per connection until the peer's announcement arrives.
                    gameSupported = false;
                    gameRevision++;
                    // Announces game support to the peer as a receipt for message 0.
                    enqueue(opened, ByteBuffer.allocate(6).put(RECEIPT).putInt(0).put(GAME_SUPPORT).array());
                    scheduleBoard();
                    changed.run();
                }
                // Blocks until the link fails or the session closes.
                read(opened);
            }
        } finally {
            timeout.cancel(false);
            synchronized (this) {
                // If a connection had been set up, it reports CONNECTING and ends any unfinished
                // round, marked interrupted so a late result can still be confirmed.
                if (channel != null && !closed) {
                    phase = Phase.CONNECTING;
                    gameSupported = false;
                    if (round != null && round.phase < 3) {
                        round.interrupted = true;
                        round.phase = 4;
                    }
                    gameRevision++;
                    changed.run();
                }
                // Clearing pendingMessage lets an unacknowledged board be resent on the next
                // connection, since its revision still differs from receivedRevision.
                channel = null; socket = null; confirmation = null; invitationId = null; approved = null; pendingMessage = 0;
            }
        }
    }

    private void read(NoteChannel opened) throws IOException {
        // quietSince marks the last handled frame; rateWindow and recentMessages count frames per
        // one-second window.
        long quietSince = System.nanoTime(), rateWindow = quietSince; int recentMessages = 0;
        while (!closed) {
            long now = System.nanoTime();
            // A note receipt overdue past its 12-second deadline ends the connection.
            synchronized (this) { if (pendingMessage != 0 && now >= receiptDeadline) throw new IOException("Note receipt deadline exceeded"); }
            if (now - quietSince > TimeUnit.SECONDS.toNanos(42)) throw new IOException("Connection idle");
            try {
                // The size limit grows once the peer supports the game, to fit game frames.
                byte[] message = opened.receive(gameSupported ? 1000018 : 720005);
                long received = System.nanoTime();
                // Fixed windows: the 33rd frame within one second ends the connection.
                if (received - rateWindow >= TimeUnit.SECONDS.toNanos(1)) { recentMessages = 0; rateWindow = received; }
                if (++recentMessages > 32) throw new IOException("Unexpected message frequency");
                receive(opened, message);
                quietSince = received;
            } catch (SocketTimeoutException ignored) { }
        }
    }

    private synchronized void attach(Socket raw) throws IOException {
        if (closed) throw new IOException("Session closed");
        socket = raw;
    }

    /**
     * The host, if already paired, just sends READY. Otherwise it checks the JOIN token, sends a
     * random code and waits for local approval. The guest sends JOIN if it has a token, shows any
     * code, and needs READY.
     */
    private void pair(NoteChannel opened, SSLSocket secure, Future<?> handshakeTimeout) throws IOException {
        if (pair.host) {
            if (pair.peerPin != null) {
                opened.send(new byte[]{READY});
                return;
            }
            byte[] join = opened.receive(17);
            // JOIN is the type byte plus a 16-byte token, compared in constant time.
            if (pair.expired() || join.length != 17 || join[0] != JOIN || !MessageDigest.isEqual(pair.token, Arrays.copyOfRange(join, 1, join.length)))
                throw new IOException("Invalid invitation");
            // The code ranges over 0 to 999999 and is shown as six digits, e.g. 42 becomes 000042.
            int value = RANDOM.nextInt(1_000_000);
            String code = confirmationCode(value);
            opened.send(ByteBuffer.allocate(5).put(CONFIRM).putInt(value).array());
            // The 6-second handshake timeout would cut off the user, so it is cancelled before the
            // approval wait.
            handshakeTimeout.cancel(false);
            if (!waitForApproval(code)) {
                opened.send(new byte[]{REJECT});
                throw new IOException("Pairing was declined or expired");
            }
            rememberPeer(opened.peerPin);
            opened.send(new byte[]{READY});
        } else {
            if (pair.token != null) opened.send(ByteBuffer.allocate(17).put(JOIN).put(pair.token).array());
            byte[] frame = opened.receive(5);
            if (frame[0] == CONFIRM && frame.length == 5 && pair.peerPin == null) {
                int value = ByteBuffer.wrap(frame, 1, 4).getInt();
                // The range check matches the host's random bound.
                if (value < 0 || value >= 1_000_000) throw new IOException("Invalid confirmation");
                synchronized (this) { confirmation = confirmationCode(value); setPhase(Phase.APPROVAL); }
                // A 50-second read timeout outlasts the host's 45-second approval wait.
                secure.setSoTimeout(50_000);
                handshakeTimeout.cancel(false);
                frame = opened.receive(1);
            }
            // Anything but READY, REJECT included, counts as a rejection and ends the connect
            // loop.
            if (!Arrays.equals(frame, new byte[]{READY})) throw new PairRejected();
            if (pair.peerPin == null) rememberPeer(opened.peerPin);
        }
    }

    /**
     * wait releases the monitor so approve and close can enter and notify.
     */
    private synchronized boolean waitForApproval(String code) {
        confirmation = code;
        invitationId = UUID.randomUUID().toString();
        approved = null;
        setPhase(Phase.APPROVAL);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
        try {
            while (!closed && approved == null && !pair.expired()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                // Waits at most 500 ms per pass to recheck expiry. With 0.3 ms left, toMillis
                // gives 0, so the minimum of 1 stops a wait(0), which would block until notified.
                wait(Math.max(1, Math.min(500, TimeUnit.NANOSECONDS.toMillis(remaining))));
            }
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored for the reader loop, and the pairing counts as
            // declined.
            Thread.currentThread().interrupt();
            return false;
        }
        return !closed && !pair.expired() && Boolean.TRUE.equals(approved);
    }

    private synchronized void rememberPeer(byte[] peerPin) throws IOException {
        if (closed) throw new IOException("Pairing closed");
        // Stores the peer's pin permanently and clears the approval state.
        pair.accept(peerPin);
        confirmation = null;
        invitationId = null;
        approved = null;
    }

    private static String confirmationCode(int value) { return String.format(Locale.ROOT, "%06d", value); }

    private void receive(NoteChannel opened, byte[] message) throws IOException {
        // Pings carry nothing; handling them still resets the read loop's idle timer.
        if (message[0] == PING && message.length == 1) return;
        if (message[0] == NOTE && message.length > 5 && message.length <= 720005) { receiveNote(opened, message); return; }
        if (message[0] == RECEIPT && message.length == 6) {
            int id = ByteBuffer.wrap(message, 1, 4).getInt();
            synchronized (this) {
                // A receipt for id 0 carrying GAME_SUPPORT is the peer's announcement; the first
                // one also resends any unresolved result.
                if (id == 0 && message[5] == GAME_SUPPORT && !gameSupported) {
                    gameSupported = true;
                    gameChanged();
                    if (pendingResult != null) sendGame((byte) 7, pendingResult.id, pendingResult.outcome());
                    return;
                }
                // Stale receipts and unrequested id-0 receipts are ignored.
                if (pendingMessage != id || id == 0) return;
                byte value = message[5];
                if (value != 0 && value != 1) throw new IOException("Invalid receipt");
                pendingMessage = 0;
                // Saved (1) or failed (0), the revision counts as done and the next board may be
                // scheduled.
                receivedRevision = pendingRevision;
                receipt = value == 1 ? "对方已收到" : "对方未能保存，继续书写可重试。";
                changed.run();
                scheduleBoard();
            }
            return;
        }
        // Any other frame must be a game frame, and only after support has been announced.
        if (!gameSupported || !TogetherGame.isFrame(message)) throw new IOException("Invalid frame");
        receiveGame(TogetherGame.read(message));
    }

    private void receiveNote(NoteChannel opened, byte[] message) throws IOException {
        int id = ByteBuffer.wrap(message, 1, 4).getInt();
        // Id 0 is reserved, and a note beyond the token bucket ends the connection.
        if (id == 0 || !takeReceiveCredit()) throw new IOException("Unexpected note frequency");
        boolean accepted = true;
        synchronized (this) {
            if (closed) return;
            try {
                Inbox.save(context, Arrays.copyOfRange(message, 5, message.length));
            } catch (IOException storageFailed) {
                Log.w("CalriVel", "Could not store note", storageFailed);
                accepted = false;
            }
            if (accepted) {
                // A widget refresh failure is logged and does not reject the note.
                try { NoteWidget.refresh(context); }
                catch (RuntimeException updateFailed) { Log.w("CalriVel", "Could not refresh launcher widget", updateFailed); }
                changed.run();
            }
        }
        byte[] acknowledgement = ByteBuffer.allocate(6).put(RECEIPT).putInt(id).put((byte) (accepted ? 1 : 0)).array();
        synchronized (this) {
            if (!closed) enqueue(opened, acknowledgement);
        }
    }

    private boolean takeReceiveCredit() {
        // Credits refill in whole intervals, e.g. 0 credits and 1.3 s since the mark give 2
        // credits, and the mark moves 1.0 s so the 0.3 s remainder carries over.
        long refills = (System.nanoTime() - receiveRefillNanos) / RECEIVE_REFILL_NANOS;
        if (refills > 0) {
            receiveCredits = (int) Math.min(RECEIVE_BURST, receiveCredits + refills);
            receiveRefillNanos += refills * RECEIVE_REFILL_NANOS;
        }
        if (receiveCredits == 0) return false;
        receiveCredits--;
        return true;
    }

    private synchronized void heartbeat() {
        if (!closed && channel != null) enqueue(channel, new byte[]{PING});
    }

    private void enqueue(NoteChannel opened, byte[] message) {
        // A full queue means the peer isn't reading; closing the channel makes the reader fail and
        // reconnect instead of blocking or rejecting.
        if (writes.getQueue().remainingCapacity() == 0) {
            opened.close();
            return;
        }
        writes.execute(() -> write(opened, message));
    }

    /**
     * A failed send closes the channel so the reader ends this connection.
     */
    private void write(NoteChannel opened, byte[] message) { try { opened.send(message); } catch (IOException failed) { opened.close(); } }
    /**
     * The callback runs only on a real change and never after close.
     */
    private synchronized void setPhase(Phase next) { if (!closed && phase != next) { phase = next; changed.run(); } }
    private boolean retry() { return pause(2000); }

    private boolean pause(long millis) {
        // Returns false when interrupted or closed, which ends the calling loop.
        try { Thread.sleep(millis); return !closed; } catch (InterruptedException interrupted) { return false; }
    }

    /**
     * Marks a permanent pairing failure, distinct from transient I/O errors that are retried.
     */
    private static final class PairRejected extends IOException { }
}
