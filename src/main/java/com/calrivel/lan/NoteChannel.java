/*
 * Carries whole frames over one pinned TLS socket: each frame is a 4-byte big-endian length and
 * then that many bytes. During pairing the session's reader thread both sends and receives; after
 * that its writer thread sends and the reader receives. peerPin is the SHA-256 fingerprint of the
 * certificate the peer presented, which pairing stores as the peer's pin.
 */
package com.calrivel.lan;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

final class NoteChannel {
    final byte[] peerPin;
    private final SSLSocket socket;
    private final InputStream input;
    private final OutputStream output;
    /**
     * A read timeout can strike inside a frame; the part already read is kept here so the next
     * receive goes on from it instead of losing the frame boundary.
     */
    private final byte[] header = new byte[4];
    private byte[] body;
    private int headerRead, bodyRead;

    NoteChannel(SSLSocket socket) throws IOException {
        this.socket = socket;
        input = socket.getInputStream();
        output = socket.getOutputStream();
        try { peerPin = DeviceIdentity.fingerprint((X509Certificate) socket.getSession().getPeerCertificates()[0]); }
        catch (CertificateException error) { throw new IOException("Unreadable peer certificate", error); }
    }

    /**
     * Synchronized so that frames from the reader and the writer thread never interleave.
     */
    synchronized void send(byte[] frame) throws IOException {
        // Length and body in one write, so a small frame goes out as one TLS record.
        output.write(ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array());
        output.flush();
    }

    /**
     * Only the reader thread receives. An empty frame has no type byte to act on, so it is refused
     * like one longer than max, before anything is allocated for it.
     */
    byte[] receive(int max) throws IOException {
        while (headerRead < 4) headerRead += read(header, headerRead);
        if (body == null) {
            int length = ByteBuffer.wrap(header).getInt();
            if (length < 1 || length > max) throw new IOException("Unexpected frame length " + length);
            body = new byte[length];
        }
        while (bodyRead < body.length) bodyRead += read(body, bodyRead);
        byte[] frame = body;
        body = null;
        headerRead = bodyRead = 0;
        return frame;
    }

    private int read(byte[] into, int offset) throws IOException {
        int count = input.read(into, offset, into.length - offset);
        if (count < 0) throw new EOFException("Connection closed");
        return count;
    }

    /**
     * Not synchronized: closing from another thread is what unblocks a send or receive in progress.
     */
    void close() { closeQuietly(socket); }

    /**
     * Serves sockets and server sockets alike; null is allowed, since the session closes whatever
     * it has open.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (IOException ignored) { }
    }
}
