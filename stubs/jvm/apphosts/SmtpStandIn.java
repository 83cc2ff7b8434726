/*
 * STAND-IN for the mail server that utils/MailUtils sends the report mail through (smtp.exmail.qq.com), which
 * can't be reached from here. It is not that service: a plain SMTP server on 127.0.0.1 that accepts every mail
 * (HELO/EHLO, MAIL, RCPT, DATA, RSET, NOOP, QUIT; it offers no AUTH, so none is asked) and keeps each one, with
 * its envelope, in `mails`. Nothing is delivered. Run by hand (JDK only; port 25 needs root):
 *   java stubs/jvm/apphosts/SmtpStandIn.java --port 25
 * A hosts file (-Djdk.net.hosts.file=stubs/hosts) points the name here; the tests start it on a free port and set
 * mail.smtp.port, which MailUtils reads from the system properties.
 */
package apphosts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SmtpStandIn {
    /** One accepted mail: the envelope and the message as sent (headers and body, dots unstuffed). */
    public static final class Mail {
        public final String from;
        public final List<String> to;
        public final String data;

        Mail(String from, List<String> to, String data) {
            this.from = from;
            this.to = to;
            this.data = data;
        }
    }

    public final List<Mail> mails = new ArrayList<>();
    private final ServerSocket socket;

    private SmtpStandIn(ServerSocket socket) {
        this.socket = socket;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static SmtpStandIn start(int port) throws IOException {
        SmtpStandIn smtp = new SmtpStandIn(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        Thread t = new Thread(smtp::accept, "smtp-stand-in");
        t.setDaemon(true);
        t.start();
        return smtp;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> session(s), "smtp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket s) {
        try (Socket c = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
             OutputStream out = c.getOutputStream()) {
            say(out, "220 smtp stand-in ready");
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase(Locale.ROOT) : line.toUpperCase(Locale.ROOT);
                if (cmd.equals("EHLO")) {
                    say(out, "250-smtp stand-in\r\n250 8BITMIME");
                } else if (cmd.equals("HELO") || cmd.equals("NOOP")) {
                    say(out, "250 ok");
                } else if (cmd.equals("MAIL")) {
                    from = address(line);
                    to = new ArrayList<>();
                    say(out, "250 ok");
                } else if (cmd.equals("RCPT")) {
                    if (from == null) {
                        say(out, "503 MAIL first");
                    } else {
                        to.add(address(line));
                        say(out, "250 ok");
                    }
                } else if (cmd.equals("DATA")) {
                    if (to.isEmpty()) {
                        say(out, "503 RCPT first");
                        continue;
                    }
                    say(out, "354 end with <CRLF>.<CRLF>");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                    }
                    synchronized (mails) {
                        mails.add(new Mail(from, to, data.toString()));
                        say(out, "250 queued as " + mails.size());
                    }
                    from = null;
                    to = new ArrayList<>();
                } else if (cmd.equals("RSET")) {
                    from = null;
                    to = new ArrayList<>();
                    say(out, "250 ok");
                } else if (cmd.equals("QUIT")) {
                    say(out, "221 bye");
                    return;
                } else {
                    say(out, "502 not implemented");
                }
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    /** The address between < and > of "MAIL FROM:<a@b>" or "RCPT TO:<a@b>". */
    private static String address(String line) {
        int lt = line.indexOf('<'), gt = line.indexOf('>', lt + 1);
        return lt >= 0 && gt > lt ? line.substring(lt + 1, gt) : line.substring(line.indexOf(':') + 1).trim();
    }

    private static void say(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = 25;
        for (int k = 0; k + 1 < args.length; k += 2) {
            if (args[k].equals("--port")) port = Integer.parseInt(args[k + 1]);
        }
        System.out.println("SMTP stand-in for smtp.exmail.qq.com on 127.0.0.1:" + start(port).port());
        Thread.currentThread().join();
    }
}
