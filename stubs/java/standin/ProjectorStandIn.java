/*
 * ProjectorStandIn -- a stand-in for a projector device, for tests and the start command.
 * It is NOT a real projector and does not claim to behave like one beyond what the app reads: it
 * answers the app's Wi-Fi projector protocol (see shared notes "service-and-projector-protocol",
 * section 2 and Appendix A) from its own settings and the requests it gets, and records what
 * arrives so that tests can check it.
 *
 *   UDP 10000  "600" search -> 130-byte "603" status reply
 *              "500" key request -> "501" (fresh random common key CK, one per requesting IP)
 *              "502" password -> "503" ('0' OK / '1' NG at byte 8)
 *              "700" beacon -> "703" (live mode at [67], display mode at [71])
 *              "607" identify (recorded, no reply), "610" enlarge/reduce -> "611"
 *   TCP 12000  CRLF line protocol: INIT, TYPE TCP, STAT RES CRYPT, NOOP, QUIT
 *   TCP 12004  image frames: 24/28-byte header + JPEG, first floor(n/16)*16 bytes AES-ECB(CK);
 *              each decoded frame is drawn on a screen image at its x/y offset (screen())
 *   TCP 14000  CRLF command lines (PON, IIS:NWP, OML, ...), each answered with one line
 *   UDP 12004  pointer datagrams (recorded only)
 *
 * The temporary key K is derived from the projector host name exactly as the native stand-in
 * stubs/native/aesLibrary3.c (createTempKey) does, so the app and this class agree on it.
 * Plain Java 17 + JDK only.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class ProjectorStandIn {

    /** The app uses these literal port numbers (UDP and TCP 12004 are different sockets). */
    public static final int UDP_PORT = 10000, INIT_PORT = 12000, BITMAP_PORT = 12004,
            COMMAND_PORT = 14000, POINTER_PORT = 12004;

    private static final Charset ISO = StandardCharsets.ISO_8859_1;
    /** Upper bound for one frame payload; the app keeps JPEGs <= 512000 bytes. */
    private static final int MAX_PAYLOAD = 16 * 1024 * 1024;

    // ---- Settings: set before start(); all may also change while running (e.g. liveMode to
    // ---- simulate a mode change that the next beacon reply reports).

    /** Projector name, up to 16 chars, space-padded on the wire (also the key-derivation input). */
    public volatile String name = "STANDIN-PJ";
    /** Projector number/alias, 8 chars (the app's getPjName()); no ':'. */
    public volatile String number = "PJ000001";
    /** Model field (10 chars). All spaces = no model, so the app uses protocol version 5. */
    public volatile String model = "";
    /** Application version at offset 22 of status replies. */
    public volatile String version = "0430";
    /** Category at offset 26 of the search reply. */
    public volatile String category = "00";
    /** Password; null or "" = none. When set, status[0] is '1' (password required). */
    public volatile String password = null;
    /** Live mode digit (status[1], beacon reply [67]). 1 = single / full screen. */
    public volatile int liveMode = 1;
    /** Display mode digit (status[5], beacon reply [71]). */
    public volatile int displayMode = 0;
    /** Projector raster reported in the "112 W H" reply to STAT RES CRYPT. */
    public volatile int rasterWidth = 1024;
    public volatile int rasterHeight = 768;
    /**
     * Reply to every INIT line, e.g. "105 Not App mode" to refuse. Unset (null), an INIT is
     * accepted with the index that it asks for: "102 OK n", n the field after an MRT line's raster
     * size, 0 for an RT line.
     */
    public volatile String initAnswer;
    /** Reply to "TYPE TCP none none" (only protocol versions >= 7 send it). */
    public volatile String typeTcpAnswer = "103 OK 12004";
    /** Reply to QUIT. */
    public volatile String quitAnswer = "182 OK";
    /** Reply line to every command on TCP 14000 (PON needs one within 3 s). */
    public volatile String commandAnswer = "OK";
    /** Status block flags ('1'/'0'). */
    public volatile boolean signage = false;
    public volatile boolean browserRemocon = false;
    public volatile boolean conference = false;
    public volatile boolean setPassword = false;
    /** Enlarge/reduce result digit of the "611" reply (0..3; the app maps it to 0/-1/-2/-3). */
    public volatile int enlargeReduceResult = 0;
    /** Print each event to stdout. */
    public volatile boolean verbose = false;

    // ---- Records ------------------------------------------------------------------------------

    /** One image frame received on TCP 12004 (header fields and the decoded picture's size). */
    public record Frame(String from, int flags, int headerLength, int payloadLength, int width,
            int height, int x, int y, int pjWidth, int pjHeight, int imageWidth, int imageHeight) {
        /** True when the payload decoded to a picture. */
        public boolean decoded() { return imageWidth > 0; }
        /** True when flags has 0x80 (last/complete block). */
        public boolean last() { return (flags & 0x80) != 0; }
    }

    /** One "700" beacon: raw datagram and the session key in force when it came. */
    public record Beacon(String from, byte[] raw, byte[] sessionKey) {
        /** The raw 32-byte user-name field [15..46] (clear or AES-ECB encrypted). */
        public byte[] userNameField() {
            return raw.length >= 47 ? Arrays.copyOfRange(raw, 15, 47) : new byte[0];
        }
        /** fin flag [47] == '1' (the last beacon of a session). */
        public boolean fin() { return raw.length > 47 && raw[47] == '1'; }
        /** show-name flag [48] == '1'. */
        public boolean showName() { return raw.length > 48 && raw[48] == '1'; }
        /** The user name: clear text if the field is printable, else decrypted with the key. */
        public String userName() {
            byte[] f = userNameField();
            boolean printable = new String(f, ISO).chars().allMatch(c -> c >= 0x20 && c < 0x7f);
            if (!printable && sessionKey != null && f.length == 32) {
                f = aes(Cipher.DECRYPT_MODE, sessionKey, f, 0, 32);
            }
            return new String(f, Charset.defaultCharset()).trim();
        }
    }

    /** One "502" password datagram: the decrypted password text and the verdict sent. */
    public record PasswordAttempt(String from, String password, boolean ok) { }

    // ---- State --------------------------------------------------------------------------------

    private final SecureRandom random = new SecureRandom();
    private final Set<Closeable> openResources = ConcurrentHashMap.newKeySet();
    private final Set<Socket> initClients = ConcurrentHashMap.newKeySet();
    /** Latest common key per requesting IP (a new "500" replaces it). */
    private final Map<String, byte[]> commonKeys = new ConcurrentHashMap<>();
    /** Common key in force at the last INIT per IP: the app's session cipher is made then. */
    private final Map<String, byte[]> sessionKeys = new ConcurrentHashMap<>();
    private volatile byte[] lastCommonKey;
    private volatile boolean running;

    private final List<String> searchRequests = new CopyOnWriteArrayList<>();
    private final List<PasswordAttempt> passwordAttempts = new CopyOnWriteArrayList<>();
    private final List<Beacon> beacons = new CopyOnWriteArrayList<>();
    private final List<String> enlargeReduceRequests = new CopyOnWriteArrayList<>();
    private final AtomicInteger identifyCount = new AtomicInteger();
    private final List<String> initLines = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private final List<byte[]> pointerDatagrams = new CopyOnWriteArrayList<>();
    private volatile BufferedImage lastImage;
    /** What the projector shows: each decoded frame drawn at its offset on its raster. */
    private BufferedImage screen;

    // ---- Start / stop -------------------------------------------------------------------------

    /** Binds 0.0.0.0 on UDP 10000, TCP 12000/12004/14000 and UDP 12004; daemon threads serve. */
    public synchronized void start() throws IOException {
        if (running) {
            throw new IllegalStateException("already started");
        }
        running = true;
        try {
            DatagramSocket udp = bindUdp(UDP_PORT);
            DatagramSocket pointer = bindUdp(POINTER_PORT);
            ServerSocket init = bindTcp(INIT_PORT);
            ServerSocket bitmap = bindTcp(BITMAP_PORT);
            ServerSocket command = bindTcp(COMMAND_PORT);
            daemon("pj-udp-10000", () -> udpLoop(udp, this::handleUdp));
            daemon("pj-udp-12004", () -> udpLoop(pointer, (d, from) -> {
                pointerDatagrams.add(d); // pointer events: recorded, never answered
                return null;
            }));
            daemon("pj-tcp-12000", () -> acceptLoop(init, this::serveInit));
            daemon("pj-tcp-12004", () -> acceptLoop(bitmap, this::serveBitmap));
            daemon("pj-tcp-14000", () -> acceptLoop(command, this::serveCommand));
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        log("started: name='" + name + "' number='" + number + "' password="
                + (hasPassword() ? "set" : "none") + " live=" + liveMode + " display=" + displayMode);
    }

    /** Closes every socket (listening and accepted); the ports are free again afterwards. */
    public synchronized void stop() {
        running = false;
        for (Closeable c : openResources) {
            try {
                c.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        openResources.clear();
        initClients.clear();
    }

    /** UDP socket on 0.0.0.0:port with SO_REUSEADDR (closed by stop()). */
    private DatagramSocket bindUdp(int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        openResources.add(s);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("0.0.0.0", port));
        return s;
    }

    /**
     * Listening TCP socket on 0.0.0.0:port with SO_REUSEADDR (closed by stop()). A listening
     * socket that stop() closed keeps its port until its accept thread has woken up, so a start
     * right after a stop retries the bind for up to 2 s.
     */
    private ServerSocket bindTcp(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        openResources.add(s);
        s.setReuseAddress(true);
        for (long end = System.currentTimeMillis() + 2000; ; ) {
            try {
                s.bind(new InetSocketAddress("0.0.0.0", port));
                return s;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private static void daemon(String threadName, Runnable body) {
        Thread t = new Thread(body, threadName);
        t.setDaemon(true);
        t.start();
    }

    // ---- UDP 10000 ----------------------------------------------------------------------------

    /** Receives datagrams; the handler's non-null result goes back to the source address:port. */
    private void udpLoop(DatagramSocket socket, BiFunction<byte[], String, byte[]> handler) {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                break; // closed by stop()
            }
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            try {
                byte[] reply = handler.apply(d, p.getAddress().getHostAddress());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                log("udp " + socket.getLocalPort() + ": " + e);
            }
        }
    }

    /** Returns the reply for one datagram on UDP 10000, or null for none. */
    private byte[] handleUdp(byte[] d, String from) {
        String id = d.length >= 3 ? new String(d, 0, 3, ISO) : "";
        switch (id) {
            case "600":
                searchRequests.add(new String(d, ISO));
                log("600 search from " + from);
                return statusReply("603");
            case "500":
                return keyReply(d, from);
            case "502":
                return passwordReply(d, from);
            case "700":
                beacons.add(new Beacon(from, d, sessionKeyFor(from))); // ~1/s: not logged
                return statusReply("703");
            case "607":
                identifyCount.incrementAndGet();
                log("607 identify from " + from);
                return null;
            case "610":
                enlargeReduceRequests.add(new String(d, ISO));
                log("610 enlarge/reduce from " + from);
                return enlargeReduceReply();
            default:
                log("udp 10000: ignored '" + id + "' from " + from);
                return null;
        }
    }

    /**
     * The 130-byte status reply (search "603", beacon "703"): id, 9 x '0', model(10),
     * version(4), category(2), 14 x '0', name(16), number(8), status(64) at 66.
     */
    private byte[] statusReply(String id) {
        byte[] r = new byte[130];
        Arrays.fill(r, (byte) '0');
        put(r, 0, id, 3, '0');
        put(r, 12, model, 10, ' ');
        put(r, 22, version, 4, '0');
        put(r, 26, category, 2, '0');
        put(r, 42, name, 16, ' ');
        put(r, 58, number, 8, ' ');
        int s = 66; // status[i] = r[66 + i]
        r[s] = (byte) (hasPassword() ? '1' : '0');
        r[s + 1] = digit(liveMode);
        r[s + 5] = digit(displayMode);
        r[s + 7] = flag(signage);
        r[s + 49] = flag(browserRemocon);
        r[s + 50] = flag(conference);
        r[s + 53] = flag(setPassword);
        return r;
    }

    /**
     * "500" + version + "01" + ENC(16) at 9, ENC = AES-ECB(K, wordswap(K)). A match gets a fresh
     * CK and "501" + request bytes 3..8 + AES-ECB(K, wordswap(CK)); a mismatch gets no reply.
     */
    private byte[] keyReply(byte[] d, String from) {
        byte[] k = tempKey();
        if (d.length < 25 || !Arrays.equals(aes(Cipher.DECRYPT_MODE, k, d, 9, 16), wordSwap(k))) {
            log("500 from " + from + ": not ENC(K, wordswap(K)) at 9, ignored");
            return null;
        }
        byte[] ck = new byte[16];
        random.nextBytes(ck);
        commonKeys.put(from, ck);
        lastCommonKey = ck;
        byte[] r = new byte[25];
        put(r, 0, "501", 3, '0');
        System.arraycopy(d, 3, r, 3, 6);
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, k, wordSwap(ck), 0, 16), 0, r, 9, 16);
        log("500 from " + from + ": new common key " + HexFormat.of().formatHex(ck));
        return r;
    }

    /**
     * "502" + version, 32 x 0x1D, AES-ECB(CK, password 0-padded to 16) at 39..54. Reply "503" +
     * version + '0' + ('0' OK | '1' NG) (9 bytes).
     */
    private byte[] passwordReply(byte[] d, String from) {
        if (d.length < 55) {
            log("502 from " + from + ": too short (" + d.length + ")");
            return null;
        }
        byte[] ck = commonKeyFor(from);
        byte[] got = ck == null ? null : aes(Cipher.DECRYPT_MODE, ck, d, 39, 16);
        // The app sends password.getBytes() truncated or 0-padded to 16 bytes.
        byte[] want = Arrays.copyOf(
                (password == null ? "" : password).getBytes(Charset.defaultCharset()), 16);
        boolean ok = got != null && Arrays.equals(got, want);
        String text = got == null ? null : new String(got, 0, zeroEnd(got), Charset.defaultCharset());
        passwordAttempts.add(new PasswordAttempt(from, text, ok));
        log("502 from " + from + ": " + (ok ? "OK" : "NG") + (ck == null ? " (no common key)" : ""));
        byte[] r = new byte[9];
        put(r, 0, "503", 3, '0');
        System.arraycopy(d, 3, r, 3, 4);
        r[7] = '0';
        r[8] = (byte) (ok ? '0' : '1');
        return r;
    }

    /** "611" + 12 x '0' + '0' at 15 + result digit at 16 + 7 x '0' (24 bytes). */
    private byte[] enlargeReduceReply() {
        byte[] r = new byte[24];
        Arrays.fill(r, (byte) '0');
        put(r, 0, "611", 3, '0');
        r[16] = digit(enlargeReduceResult);
        return r;
    }

    /** K for this projector: createTempKey over the host-name bytes as the app passes them. */
    private byte[] tempKey() {
        return tempKey(hostNameBytes(name));
    }

    // ---- TCP servers --------------------------------------------------------------------------

    private interface ConnectionHandler {
        void serve(Socket s, String from) throws IOException;
    }

    private void acceptLoop(ServerSocket server, ConnectionHandler handler) {
        while (running) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                break;
            }
            openResources.add(s);
            String from = s.getInetAddress().getHostAddress();
            daemon("pj-conn-" + server.getLocalPort() + "-" + from, () -> {
                try (s) {
                    handler.serve(s, from);
                } catch (IOException e) {
                    if (running) {
                        log("port " + server.getLocalPort() + " " + from + ": " + e);
                    }
                } finally {
                    initClients.remove(s);
                    openResources.remove(s);
                }
            });
        }
    }

    /** TCP 12000: one CRLF line per request, at most one CRLF line per reply, never close first. */
    private void serveInit(Socket s, String from) throws IOException {
        initClients.add(s);
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            initLines.add(line);
            log("12000 " + from + " <- " + line);
            String reply = null;
            if (line.startsWith("INIT")) {
                // The app makes its session cipher from the common key in force now.
                byte[] ck = commonKeyFor(from);
                if (ck != null) {
                    sessionKeys.put(from, ck);
                }
                String[] t = line.split(" ");
                reply = initAnswer != null ? initAnswer
                        : "102 OK " + (t.length > 5 && t[2].equals("MRT") ? t[5] : "0");
            } else if (line.startsWith("TYPE TCP")) {
                reply = typeTcpAnswer;
            } else if (line.startsWith("STAT RES CRYPT")) {
                reply = "112 " + rasterWidth + " " + rasterHeight;
            } else if (line.startsWith("QUIT")) {
                reply = quitAnswer;
            } // NOOP and anything else: no reply
            if (reply != null) {
                writeLine(out, reply);
                log("12000 " + from + " -> " + reply);
            }
        }
    }

    /** TCP 14000: record each command line and answer it with one line. */
    private void serveCommand(Socket s, String from) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            commands.add(line);
            log("14000 " + from + " <- " + line);
            if (line.equals("OML")) {
                // The multi-live key steps the live mode: single (1) -> index 4 (3) -> index 16 (4).
                liveMode = liveMode == 3 ? 4 : liveMode == 4 ? 1 : 3;
            }
            String reply = commandAnswer;
            if (reply != null) {
                writeLine(out, reply); // plain command sockets are closed unread: harmless
            }
        }
    }

    /**
     * TCP 12004: frames of header (24 bytes, 28 if flags & 0x10) + payload (length at 8..11).
     * The first floor(n/16)*16 payload bytes are AES-ECB(CK) encrypted, the rest clear.
     */
    private void serveBitmap(Socket s, String from) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        byte[] head = new byte[28];
        while (true) {
            try {
                in.readFully(head, 0, 24);
            } catch (EOFException e) {
                return;
            }
            boolean expanded = (head[2] & 0x10) != 0;
            int headerLength = expanded ? 28 : 24;
            if (expanded) {
                in.readFully(head, 24, 4);
            }
            int n = ByteBuffer.wrap(head, 8, 4).getInt();
            if (n < 0 || n > MAX_PAYLOAD) {
                throw new IOException("bad payload length " + n);
            }
            byte[] payload = new byte[n];
            in.readFully(payload);
            byte[] key = sessionKeyFor(from);
            int encrypted = n / 16 * 16;
            if (key != null && encrypted > 0) {
                System.arraycopy(aes(Cipher.DECRYPT_MODE, key, payload, 0, encrypted), 0,
                        payload, 0, encrypted);
            }
            BufferedImage img = null;
            try {
                img = ImageIO.read(new ByteArrayInputStream(payload));
            } catch (IOException | RuntimeException e) {
                log("12004 " + from + ": JPEG decode failed: " + e);
            }
            // 28-byte form: [16..19] = 0, [20..23] = image W,H, [24..27] = projector W,H.
            int pjOff = expanded ? 24 : 20;
            Frame f = new Frame(from, head[2] & 0xff, headerLength, n, u16(head, 12), u16(head, 14),
                    u16(head, 16), u16(head, 18), u16(head, pjOff), u16(head, pjOff + 2),
                    img == null ? -1 : img.getWidth(), img == null ? -1 : img.getHeight());
            if (img != null) {
                lastImage = img;
                show(f, img);
            }
            frames.add(f);
            log("12004 " + from + ": " + f);
        }
    }

    /** Sends one unsolicited CRLF line (e.g. "185 Shutdown") to every open 12000 connection. */
    public void sendToInitClients(String line) {
        for (Socket s : initClients) {
            try {
                writeLine(s.getOutputStream(), line);
            } catch (IOException e) {
                log("12000: unsolicited line failed: " + e);
            }
        }
    }

    // ---- Recording accessors and wait helpers -------------------------------------------------

    /** Raw "600" requests (ISO-8859-1 text). */
    public List<String> searchRequests() { return List.copyOf(searchRequests); }
    public List<PasswordAttempt> passwordAttempts() { return List.copyOf(passwordAttempts); }
    public List<Beacon> beacons() { return List.copyOf(beacons); }
    /** Number of "607" identify (LED) requests. */
    public int identifyCount() { return identifyCount.get(); }
    /** Raw "610" requests (ISO-8859-1 text; the unique setting id follows the 15-byte prefix). */
    public List<String> enlargeReduceRequests() { return List.copyOf(enlargeReduceRequests); }
    /** Lines received on TCP 12000, without CRLF, in arrival order (all connections). */
    public List<String> initLines() { return List.copyOf(initLines); }
    /** Command lines received on TCP 14000, without CRLF. */
    public List<String> commands() { return List.copyOf(commands); }
    public List<Frame> frames() { return List.copyOf(frames); }
    public int frameCount() { return frames.size(); }
    /** The last picture decoded from a frame, or null. */
    public BufferedImage lastImage() { return lastImage; }
    /**
     * A copy of what the projector shows (its raster, pjWidth x pjHeight of the last frame, with
     * every decoded frame drawn at its x/y offset), or null before the first picture.
     */
    public synchronized BufferedImage screen() {
        if (screen == null) {
            return null;
        }
        BufferedImage copy = new BufferedImage(screen.getWidth(), screen.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(screen, 0, 0, null);
        return copy;
    }

    private synchronized void show(Frame f, BufferedImage img) {
        int w = f.pjWidth() > 0 ? f.pjWidth() : img.getWidth();
        int h = f.pjHeight() > 0 ? f.pjHeight() : img.getHeight();
        if (screen == null || screen.getWidth() != w || screen.getHeight() != h) {
            screen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
        screen.getGraphics().drawImage(img, f.x(), f.y(), null);
    }

    /** Pointer datagrams received on UDP 12004 (raw bytes, copies). */
    public List<byte[]> pointerDatagrams() {
        return pointerDatagrams.stream().map(byte[]::clone).collect(Collectors.toList());
    }

    /** Forgets all records (not the keys). */
    public void clearRecords() {
        for (List<?> l : List.of(searchRequests, passwordAttempts, beacons,
                enlargeReduceRequests, initLines, commands, frames, pointerDatagrams)) {
            l.clear();
        }
        identifyCount.set(0);
        lastImage = null;
        synchronized (this) {
            screen = null;
        }
    }

    /** Polls the condition every 10 ms; true as soon as it holds, false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end || Thread.currentThread().isInterrupted()) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** Waits until at least count frames arrived on TCP 12004. */
    public boolean waitForFrames(int count, long timeoutMs) {
        return waitFor(() -> frames.size() >= count, timeoutMs);
    }

    /** Waits until a line starting with prefix arrived on TCP 12000. */
    public boolean waitForInitLine(String prefix, long timeoutMs) {
        return waitFor(() -> initLines.stream().anyMatch(l -> l.startsWith(prefix)), timeoutMs);
    }

    // ---- Keys and crypto ----------------------------------------------------------------------

    /** Common key of this IP; if this IP never asked, the last one made (loopback vs host IP). */
    private byte[] commonKeyFor(String ip) {
        byte[] k = commonKeys.get(ip);
        return k != null ? k : lastCommonKey;
    }

    /** Key of the app's session cipher for this IP (fixed at INIT), else its common key. */
    private byte[] sessionKeyFor(String ip) {
        byte[] k = sessionKeys.get(ip);
        return k != null ? k : commonKeyFor(ip);
    }

    /**
     * The host-name bytes the app feeds to createTempKey: the 16-byte name field (space-padded)
     * read as ISO-8859-1 into ProjectorStatus.hostName, then hostName.getBytes() (platform
     * charset, as WMService.9 getCommonKey does). Same bytes for an ASCII name.
     */
    public static byte[] hostNameBytes(String name) {
        byte[] field = new byte[16];
        put(field, 0, name, 16, ' ');
        return new String(field, ISO).getBytes(Charset.defaultCharset());
    }

    /** Port of createTempKey (stubs/native/aesLibrary3.c): key[i] = mix(seed_of(i), salt). */
    public static int[] createTempKey(byte[] salt, int saltLen) {
        int n = Math.min(salt.length, saltLen);
        int[] key = new int[4];
        for (int i = 0; i < 4; i++) {
            key[i] = mix(seedOf(i), salt, n);
        }
        return key;
    }

    /** K as the app builds it: the four createTempKey ints, little-endian (16 bytes). */
    public static byte[] tempKey(byte[] hostName) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : createTempKey(hostName, hostName.length)) {
            b.putInt(v);
        }
        return b.array();
    }

    private static final String PASSPHRASE_CHARS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    /**
     * The passphrase of this projector's own Wi-Fi network with that SSID: port of createSimpleKey
     * (length 16, "Proj..." SSIDs) and createSsidKey (length 63) of stubs/native/aesLibrary3.c.
     */
    public static String wifiPassphrase(String ssid, int length) {
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] input = Arrays.copyOf(s, s.length + 1);
        input[s.length] = (byte) length;
        StringBuilder passphrase = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int h = mix(seedOf(i + 4), input, input.length);
            passphrase.append(PASSPHRASE_CHARS.charAt(
                    Integer.remainderUnsigned(h, PASSPHRASE_CHARS.length())));
        }
        return passphrase.toString();
    }

    /** FNV-1a over the bytes from seed, then the avalanche (uint32 arithmetic = Java int wrap). */
    private static int mix(int seed, byte[] p, int n) {
        int h = seed;
        for (int i = 0; i < n; i++) {
            h = (h ^ (p[i] & 0xff)) * 0x01000193;
        }
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    private static int seedOf(int i) { return 0x811C9DC5 + i * 0x9E3779B9; }

    /** Reverses each 4-byte word (a copy; length a multiple of 4). */
    public static byte[] wordSwap(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[(i & ~3) + 3 - (i & 3)];
        }
        return r;
    }

    /** AES-128/ECB/NoPadding over data[off .. off+len) (len a multiple of 16). */
    public static byte[] aes(int mode, byte[] key, byte[] data, int off, int len) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(data, off, len);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Small helpers ------------------------------------------------------------------------

    private boolean hasPassword() {
        String p = password;
        return p != null && !p.isEmpty();
    }

    /** Writes s (ISO-8859-1) into r at off, truncated/padded with pad to len bytes. */
    private static void put(byte[] r, int off, String s, int len, char pad) {
        byte[] b = (s == null ? "" : s).getBytes(ISO);
        for (int i = 0; i < len; i++) {
            r[off + i] = i < b.length ? b[i] : (byte) pad;
        }
    }

    private static byte digit(int v) { return (byte) ('0' + Math.floorMod(v, 10)); }

    private static byte flag(boolean b) { return (byte) (b ? '1' : '0'); }

    private static int zeroEnd(byte[] b) {
        int i = 0;
        while (i < b.length && b[i] != 0) {
            i++;
        }
        return i;
    }

    private static int u16(byte[] b, int off) { return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff); }

    /** Reads one line up to LF (a CR before it is dropped); null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        if (c == -1 && sb.length() == 0) {
            return null;
        }
        int len = sb.length();
        return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
    }

    /** One CRLF line in ONE write (the app's reader joins reads until the text ends in CRLF). */
    private static void writeLine(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\r\n").getBytes(ISO));
            out.flush();
        }
    }

    private void log(String msg) {
        if (verbose) {
            System.out.println("[projector stand-in] " + msg);
        }
    }
}
