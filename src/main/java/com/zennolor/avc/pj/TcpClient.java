/*
 * Keeps one TCP client connection to a stored host and port. It reads CRLF-terminated text lines
 * on a background thread and hands each one to a listener, and it sends either text or raw bytes.
 * ConnectServer reuses an open socket when the target is unchanged; otherwise it reconnects,
 * starts the reader and sets isConnect so that a later CloseServer reports onDisconnected. Byte
 * sends hold syncObject and start a SendTimeoutThreadClass watchdog. While isSend is true, that
 * watchdog closes the connection if the socket is gone, is closed, or SEND_MESSAGE_TIMEOUT ms have
 * passed since currentTime. Connect, read and send failures close through CloseServer or
 * CloseServerForException, which notify onDisconnected with an error flag if a connection was
 * open.
 */
package com.zennolor.avc.pj;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * TCP接続用クラス
 *
 */
public class TcpClient implements Runnable {
    /**
     * Watchdog limit for one byte send, in milliseconds. A send that waits for the previous
     * watchdog gives up after twice this, 10000 ms.
     */
    private static final int SEND_MESSAGE_TIMEOUT = 5000;
    /**
     * ConnectServer compares against this to decide whether the open socket can be reused.
     */
    private String serverAddress = "";
    /**
     * -1 until a port is set or connected.
     */
    private int portNumber = -1;
    private Socket socket;
    private OutputStream output;
    private Thread thread;
    private TcpStatusEventListener listener = null;
    /**
     * Set after a successful connect and cleared by CloseServer, so onDisconnected fires at most
     * once per connection.
     */
    private boolean isConnect = false;
    /**
     * Lock that serializes the byte sends of sendMessage and sendImage.
     */
    private Object syncObject = new Object();
    /**
     * Start of the current send in milliseconds; the watchdog measures its timeout from here.
     */
    private long currentTime = -1;
    /**
     * True while a byte write is in progress. The watchdog loops only while it holds, so clearing
     * it stops the watchdog.
     */
    private boolean isSend = false;
    /**
     * Watchdog of the send in progress, or null when there is none.
     */
    private SendTimeoutThreadClass sendThread = null;
    private String initStr = "";

    // コンストラクタ
    public TcpClient() {
        // No Operation
    }

    /**
     * Only the listener is kept; the address argument is not stored, so set the target with
     * setServerAddress and setServerPort or pass it to ConnectServer.
     */
    public TcpClient(TcpStatusEventListener listener, String address) {
        this.listener = listener;
    }

    /**
     * サーバのアドレスを取得する。
     * 
     * @return アドレス
     */
    public String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * サーバのアドレスを設定する。
     * 
     * @param サーバアドレス
     */
    public void setServerAddress(String address) {
        this.serverAddress = address;
    }

    /**
     * サーバのポート番号を取得する。
     * 
     * @return ポート番号
     */
    public int getServerPort() {
        return this.portNumber;
    }

    /**
     * サーバのポート番号を設定する。
     * 
     * @param ポート番号
     */
    public void setServerPort(int port) {
        this.portNumber = port;
    }

    /**
     * Only the socket field changes; output keeps the old stream, and byte sends write to output.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public boolean ConnectServer() {
        return ConnectServer(this.serverAddress, this.portNumber);
    }

    /**
     * True whenever a socket object is held, whether or not it is still open; CloseServer sets the
     * field to null.
     */
    public boolean isConnected() {
        if (this.socket != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true at once if the same address and port are already open, without starting a
     * second reader. A different target closes the old socket silently and opens a new one. On any
     * failure it logs, closes with isError true and returns false.
     */
    public boolean ConnectServer(String address, int port) {
        boolean RetValue = false;
        try {
            // 前回の接続情報と異なる場合は、切断
            if (this.serverAddress == null) {
                this.serverAddress = "";
            }
            if (this.serverAddress.equals(address) && this.portNumber == port) {
                if (this.socket != null && this.socket.isClosed() != true) {
                    return true;
                }
            } else {
                // Closed with isEventCall false, so the listener is not told about this switch.
                if (this.socket != null && this.socket.isClosed() != true) {
                    // サーバを閉じる。　Listenerは呼ばない。
                    CloseServer(false, false);
                }
            }

            // サーバ情報の保存
            this.serverAddress = address;
            this.portNumber = port;

            // サーバへの接続
            if (this.socket == null || this.socket.isClosed() == true) {
                this.socket = new Socket();
                this.socket.setReuseAddress(true);
                this.socket.setKeepAlive(true);
                // Ten-second connect timeout; on expiry connect throws an IOException, which is
                // handled below.
                this.socket.connect(new InetSocketAddress(this.serverAddress, this.portNumber), 10000);
                this.output = this.socket.getOutputStream();
            }

            // データ受信用スレッドの開始
            if (this.thread == null && port != 12004) {
                this.thread = new Thread(this);
                this.thread.start();
            }

            // 切断時にリスナを呼び出すための接続フラグ
            this.isConnect = true;
            RetValue = true;
        }
        catch (UnknownHostException ex) {
            String message = ex.getMessage();
            if (message != null) {
                Log.e("Connection_Err", ex.getMessage());
            }
            // The listener hears of this only if isConnect is still true from an earlier
            // connection.
            CloseServer(true, true);
        }
        catch (IOException ex) {
            String message = ex.getMessage();
            if (message != null) {
                Log.e("Connection_Err", ex.getMessage());
            }

            CloseServer(true, true);
        }
        catch (Exception ex) {
            String message = ex.getMessage();
            if (message != null) {
                Log.e("Connection_Err", ex.getMessage());
            }

            CloseServer(true, true);
        }
        return RetValue;
    }

    /**
     * Closes output and socket, catching each failure separately, then nulls both. CloseServer
     * then sees a null socket and skips its teardown, including the wait on sendThread, which the
     * watchdog calling this could never satisfy for itself; it only clears isConnect and notifies.
     */
    public void CloseServerForException(boolean isEventCall, boolean isError) {
        try {
            if (this.output != null) {
                this.output.close();
            }
        }
        catch (IOException ex) {
            Log.e("CloseServerPre output Error", ex.getMessage());
        }
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        }
        catch (IOException ex) {
            Log.e("CloseServerPre socket Error", ex.getMessage());
        }
        this.output = null;
        this.socket = null;
        CloseServer(isEventCall, isError);
    }

    /**
     * Closes output, stops the watchdog and waits for it, closes the socket, then drops the reader
     * field. The old reader ends when its blocked read fails on the closed socket. Exceptions are
     * logged and swallowed.
     */
    public void CloseServer(boolean isEventCall, boolean isError) {
        try {
            if (this.socket != null) {
                if (this.output != null) {
                    this.output.close();
                }
                // Clearing isSend ends the watchdog loop; the spin below waits for that thread to
                // exit.
                isSend = false;
                if (sendThread != null) {
                    while (sendThread.isAlive()) {
                        Thread.sleep(0L);
                    }
                }
                sendThread = null;
                if (!this.socket.isClosed()) {
                    this.socket.close();
                }
                if (this.thread != null) {
                    long firstTime = System.currentTimeMillis();
                    // The socket was closed just above, so this usually ends at once; it is capped
                    // at 5000 ms.
                    while (!this.socket.isClosed()) {
                        Thread.sleep(0L);
                        if (System.currentTimeMillis() - firstTime >= 5000) {
                            break;
                        }
                    }
                    this.thread = null;
                }
                this.socket = null;
                Log.i("ServerClose", "ServerClose, Port=" + this.portNumber);
            }

            // With isEventCall false the listener is skipped but the flag is still cleared.
            if (this.isConnect == true) {
                if (this.listener != null && isEventCall == true) {
                    this.listener.onDisconnected(this, isError);
                }
                this.isConnect = false;
            }
        }
        catch (IOException ex) {
            if (ex.getMessage() != null) {
                Log.e("Close_Err", ex.getMessage());
            }
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                Log.e("Close_Err", ex.getMessage());
            }
        }
    }

    /**
     * Writes the text and a line separator on the caller's thread, without syncObject or a
     * watchdog. Any failure, including a null socket, closes with isError true, and no exception
     * reaches the caller.
     */
    public void sendMessage(String text) throws Exception {
        try {
            // ソケットよりOutputStream（送信用）を取得
            OutputStream st = this.socket.getOutputStream();

            // 取得したOutputStreamをPrintWriterへ変換
            PrintWriter writer = new PrintWriter(st);

            // 送信データのバッファリングを解除＆送信
            writer.println(text);
            writer.flush();
        }
        catch (Exception ex) {
            CloseServer(true, true);
        }
    }

    /**
     * Returns at once; the write runs on a new thread, which takes the same lock before writing.
     * The buffer is written as passed, so it must not be changed in the meantime.
     */
    public void sendMessage(final byte[] buffer, final int size, final boolean isEventCall) {
        // The outer lock only covers creating the thread. The worker takes syncObject again, so
        // concurrent calls write one at a time but in no fixed order.
        synchronized (syncObject) {
            Thread.yield();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (syncObject) {
                    try {
                        long sendStart = System.currentTimeMillis();
                        currentTime = System.currentTimeMillis();
                        // A still-running previous watchdog is told to stop; after 10000 ms from
                        // currentTime the worker throws, and the generic catch closes the
                        // connection.
                        if (sendThread != null) {
                            while (sendThread.isAlive()) {
                                isSend = false;
                                sendThread.interrupt();
                                long diffTime = System.currentTimeMillis() - currentTime;
                                Thread.sleep(0L);
                                if (diffTime > SEND_MESSAGE_TIMEOUT * 2) {
                                    throw new Exception();
                                }
                            }
                        }
                        // Reset so the new watchdog's window starts now. If the write is still
                        // blocked at 5000 ms, the watchdog closes the socket and the write then
                        // fails with IOException.
                        currentTime = System.currentTimeMillis();
                        sendThread = new SendTimeoutThreadClass();
                        isSend = true;

                        // A Java socket reports connected even after it is closed, so a closed
                        // socket still passes here and the write throws.
                        if (socket.isConnected()) {
                            // socketが接続中であることを必ずチェックする
                            sendThread.start();
                            output.write(buffer, 0, size);
                            output.flush();
                            if (portNumber == 12004) {
                                Log.i("send", "sendBitmap, datalen=" + size);
                                Log.d("TcpCliant", "2:Send_Finish");
                            }
                        }
                        // Ends the watchdog loop; with sendThread null, the next send does not
                        // wait for it.
                        isSend = false;
                        sendThread = null;

                        // A listener must be set when isEventCall is true. It is notified even if
                        // nothing was written because the socket was not connected.
                        if (isEventCall == true) {
                            Log.d("TcpClient", "###onSentData - onSendComplete");
                            listener.onSendComplete();
                        }
                        Log.e("TcpCliant", "###sendMessage:" + (System.currentTimeMillis() - sendStart));
                    }
                    catch (IllegalThreadStateException ex) {
                        ex.printStackTrace();
                        if (ex.getMessage() != null) {
                            Log.e("Send_Err", ex.getMessage());
                        }
                        CloseServerForException(true, true);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        if (ex.getMessage() != null) {
                            Log.e("Send_Err_IO", ex.getMessage());
                        }
                        CloseServerForException(true, true);
                    }
                    catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                        if (ex.getMessage() != null) {
                            Log.e("Send_Err_Index", ex.getMessage());
                        }
                        CloseServerForException(true, true);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        if (ex.getMessage() != null) {
                            Log.e("Send_Err_EX", ex.getMessage());
                        }
                        CloseServerForException(true, true);
                        ex.printStackTrace();
                    }
                    }
                }
            }).start();
        }
    }

    /**
     * Same sequence as the sendMessage worker, but on the caller's thread: it holds syncObject and
     * blocks until the write completes, fails or is cut off by the watchdog.
     */
    public void sendImage(final byte[] buffer, final int size, final boolean isEventCall) {
        synchronized (syncObject) {
            try {
                long sendStart = System.currentTimeMillis();
                currentTime = System.currentTimeMillis();
                if (sendThread != null) {
                    while (sendThread.isAlive()) {
                        isSend = false;
                        sendThread.interrupt();
                        long diffTime = System.currentTimeMillis() - currentTime;
                        Thread.sleep(0L);
                        if (diffTime > SEND_MESSAGE_TIMEOUT * 2) {
                            throw new Exception();
                        }
                    }
                }
                currentTime = System.currentTimeMillis();
                sendThread = new SendTimeoutThreadClass();
                isSend = true;

                if (socket.isConnected()) {
                    sendThread.start();
                    output.write(buffer, 0, size);
                    output.flush();
                    if (portNumber == 12004) {
                        Log.i("send", "sendBitmap, datalen=" + size);
                        Log.d("TcpCliant", "2:Send_Finish");
                    }
                }
                isSend = false;
                sendThread = null;

                if (isEventCall == true) {
                    Log.d("TcpClient", "###onSentData - onSendComplete");
                    listener.onSendComplete();
                }
                Log.e("TcpCliant", "###sendImage:" + (System.currentTimeMillis() - sendStart));
            }
            catch (IllegalThreadStateException ex) {
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    Log.e("Send_Err", ex.getMessage());
                }
                CloseServerForException(true, true);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    Log.e("Send_Err_IO", ex.getMessage());
                }
                CloseServerForException(true, true);
            }
            catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    Log.e("Send_Err_Index", ex.getMessage());
                }
                CloseServerForException(true, true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    Log.e("Send_Err_EX", ex.getMessage());
                }
                CloseServerForException(true, true);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the whole array asynchronously without raising onSendComplete.
     */
    public void sendMessage(byte[] buffer) {
        sendMessage(buffer, buffer.length, false);
    }

    public String getInitStr() {
        return initStr;
    }

    public void sendMessageInit(byte[] buffer) {
        sendMessage(buffer);
    }

    /***********************************************************************************************/
    /*
     * 以下、実際のデータ受信で稼動するスレッドとするため、メンバ変数 thread の Thread メソッド起動時のコールバックには本メソッドを指定すること
     * （本メソッド内でデータ受信時のイベントを発行している）
     */
    /***********************************************************************************************/
    @Override
    public void run() {
        String str = null;
        BufferedReader br = null;
        char[] buf = null;
        int readCount;

        try {
            // Bytes are decoded with the default charset.
            br = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            while ((this.socket != null) && (true != socket.isClosed())) {

                // データ受信待機
                if (buf == null) {
                    buf = new char[1024];
                }
                str = "";

                try {
                    // Reads up to 1024 chars at a time until the accumulated text ends with CRLF.
                    // Chunks "X\r\nY" and then "\r\n" give "X\r\nY\r\n", which is delivered as
                    // "XY".
                    while ((readCount = br.read(buf)) != -1) {
                        str += new String(buf, 0, readCount);

                        // 改行があれば受信完了とみなす
                        if (str.endsWith("\r\n")) {
                            buf = null;
                            break;
                        }
                    }
                    // -1 means the peer ended the stream; close without the error flag. The
                    // finally block still delivers any partial text.
                    if (readCount == -1) {
                        CloseServer(true, false);
                        break;
                    }
                }
                catch (IOException ex) {
                    String message = ex.getMessage();
                    if (message != null) {
                        Log.e("Rcv_Err", ex.getMessage());
                    }
                    // 受信エラー時は受信スレッドを終了する
                    if (this.socket != null && !this.socket.isClosed()) {
                        CloseServer(true, true);
                    }
                    break;
                }
                catch (Exception ex) {
                    String message = ex.getMessage();
                    if (message != null) {
                        Log.e("Rcv_Err", ex.getMessage());
                    }
                }
                finally {
                    try {
                        if (this.listener != null) {
                            // Compares references, which matches the "" literal assigned above
                            // when nothing was read; every CRLF is removed before delivery.
                            if (str != null && str != "") {
                                str = str.replace("\r\n", "");
                                this.listener.onReceivedData(new TcpReceivedEventArgs(this, str));
                            }
                        }
                        Thread.sleep(0L);
                    }
                    catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
            // Failures outside the read loop close the connection here; read errors and end of
            // stream close it inside the loop.
            CloseServer(true, true);
        }
    }

    /**
     * Watchdog that spins without sleeping while isSend is true. At 5000 ms after currentTime, or
     * when the socket is null or closed, it closes the connection and stops; if the sender clears
     * isSend first, it just exits.
     */
    class SendTimeoutThreadClass extends Thread {
        @Override
        public void run() {
            long nowTime;
            while (isSend) {
                nowTime = System.currentTimeMillis();
                try {
                    if (socket == null) {
                        CloseServer(true, true);
                        isSend = false;
                    } else if (socket.isClosed()) {
                        CloseServerForException(true, true);
                        isSend = false;
                    } else if (nowTime - currentTime >= SEND_MESSAGE_TIMEOUT) {
                        CloseServerForException(true, true);
                        isSend = false;
                    } else {
                        // タイムアウトまで監視を続ける
                        continue;
                    }
                }
                catch(Exception e) {
                    CloseServerForException(true, true);
                    isSend = false;
                }
                break;
            }
        }
    }
}
