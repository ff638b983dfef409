/*
 * Runs a small SMTP server on a loopback port in a background thread and records, for each
 * connection, every line the client sent, including the message body up to the lone dot. The
 * record goes on the mails queue once the client quits or disconnects, so a test can take it from
 * there. close stops the accept loop.
 */
package com.wm.app.tn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** An SMTP server on a loopback port that keeps each mail's whole dialogue. */
public class SmtpSink implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which port() then reports; the backlog is 5 and
     * only loopback clients can connect.
     */
    final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    /**
     * Holds up to 50 recorded dialogues until a test takes them.
     */
    public final BlockingQueue<String> mails = new ArrayBlockingQueue<String>(50);

    public SmtpSink() throws Exception {
        // A daemon thread does not keep the JVM alive after the tests end. The field initializers
        // have already run, so the socket exists before serve starts.
        Thread t = new Thread(this::serve, "smtp-sink");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    void serve() {
        while (!server.isClosed()) {
            // Connections are served one at a time, and try-with-resources closes each client
            // socket when its dialogue ends.
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                StringBuilder mail = new StringBuilder();
                say(out, "220 sink ready");
                for (String line; (line = in.readLine()) != null; ) {
                    mail.append(line).append('\n');
                    // Uppercasing makes commands match whatever case the client uses.
                    String cmd = line.toUpperCase();
                    if (cmd.startsWith("DATA")) {
                        say(out, "354 go ahead");
                        // The lone "." that ends the body is not recorded, and lines starting with
                        // a dot are kept as sent.
                        while ((line = in.readLine()) != null && !line.equals("."))
                            mail.append(line).append('\n');
                        say(out, "250 queued");
                    } else if (cmd.startsWith("QUIT")) {
                        say(out, "221 bye");
                        break;
                    } else {
                        // Every other command, such as HELO, MAIL or RCPT, is accepted without
                        // checks.
                        say(out, "250 ok");
                    }
                }
                mails.add(mail.toString());
            } catch (Exception e) {
                // closed
            }
        }
    }

    static void say(OutputStream out, String s) throws Exception {
        // SMTP replies end in CRLF.
        out.write((s + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public void close() throws Exception {
        server.close();
    }
}
