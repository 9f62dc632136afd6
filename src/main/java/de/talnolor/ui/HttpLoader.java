/*
 * Runs blocking HTTP requests through one shared loader object: fetch fills the loader's request
 * fields, starts a thread on it and waits on its monitor, while run calls download and notifies
 * when done. download turns the query string into a POST body, keeping names listed in GETPARAMS
 * in the URL, follows redirects itself and either returns the reply as bytes or streams it into an
 * XmlStreamParser. A failure is stored in error; fetch then retires that loader, installs a fresh
 * one and, when no parser is set, tries once more after one second. requestLock lets only one
 * fetch run at a time, and cancel wakes the waiting caller and clears the instance until reset
 * installs a new one.
 */
package de.talnolor.ui;

import de.talnolor.main.Talnolor;
import de.talnolor.main.NetworkException;
import de.talnolor.main.StringUtils;
import de.talnolor.main.ValueListener;
import de.talnolor.main.XmlStreamParser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/**
 * Implements Runnable so that one object carries the request, its outcome and the monitor the
 * caller waits on.
 */
public final class HttpLoader implements Runnable {

    private static HttpLoader instance; // nur eine Instanz
    private static Object instanceLock;    // fuer Loader
    private static Object requestLock;    // fuer Anfragen

    private ValueListener listener;      // fuer Status-Meldungen
    private String url;             // URL
    private Hashtable headers;      // HTTP Header
    /**
     * When set, the reply is fed into it byte by byte and no byte array is kept, so fetch returns
     * null on success.
     */
    private XmlStreamParser parser;

    /**
     * connection, out and in belong to the request in progress; close() may shut them from another
     * thread to end a blocked read or write.
     */
    private HttpURLConnection connection;
    private OutputStream out;
    private InputStream in;

    /**
     * Set by run when download throws; fetch reads it after waking and decides between rethrowing
     * and retrying.
     */
    private Exception error; // evtl. Exception auffangen
    /**
     * Bytes of a finished download without parser; fetch takes them and clears the field.
     */
    private byte[] result; // bei Erfolg Ergebnis uebergeben
    /**
     * Once true, run only wakes the waiting caller and closes the streams instead of downloading.
     */
    private boolean cancelled;
    /**
     * When true the whole URL, query included, is requested as GET and nothing is posted.
     */
    private boolean noQuerySplit;

    static {
        // Created eagerly so the first fetch finds a loader without a prior reset.
        HttpLoader.instance = new HttpLoader();
        HttpLoader.instanceLock = new Object();
        HttpLoader.requestLock = new Object();
    }

    private HttpLoader() {
        this.connection = null;
        this.out = null;
        this.in = null;
        this.error = null;
        this.result = null;
        this.cancelled = false;
        this.noQuerySplit = false;
    }

    /**
     * Installs a new loader only when cancel has cleared the slot; an existing loader, even one in
     * use, is kept.
     */
    public static void reset() {
        synchronized (HttpLoader.instanceLock) {
            if (HttpLoader.instance == null) {
                HttpLoader.instance = new HttpLoader();
            }
        }
    }

    public static byte[] fetch(final String s, final ValueListener valueListener) throws NetworkException {
        return fetch(s, valueListener, null);
    }

    public static byte[] fetch(final String s, final ValueListener valueListener, final Hashtable hashtable) throws NetworkException {
        return fetch(s, valueListener, hashtable, null);
    }

    public static byte[] fetch(final String s, final ValueListener valueListener, final Hashtable hashtable, final XmlStreamParser xmlStreamParser) throws NetworkException {
        return fetch(s, valueListener, hashtable, xmlStreamParser, false);
    }

    /**
     * Blocks the calling thread until the download finishes, fails or is cancelled. Returns the
     * bytes, or null when a parser received the reply; code 18 is thrown when offline and code 8
     * after a cancel.
     */
    public static byte[] fetch(final String s, final ValueListener listener, final Hashtable headers, final XmlStreamParser parser, final boolean noQuerySplit) throws NetworkException {
        try {
            if (!AppHelper.isOnline()) {
                throw new NetworkException(18, "offline", s);
            }
            // Held across both attempts, so concurrent fetches queue here and never share the
            // loader's fields.
            synchronized (HttpLoader.requestLock) {
                // At most two attempts; every branch of the second one returns or throws.
                for (int i = 0; i < 2; ++i) {
                    HttpLoader loader;
                    // A null instance means cancel has run and reset has not yet installed a new
                    // loader.
                    synchronized (HttpLoader.instanceLock) {
                        if (HttpLoader.instance == null) {
                            throw new NetworkException(8, "cancel", s);
                        }
                        loader = HttpLoader.instance;
                    }
                    // Holding the loader's monitor from starting the thread until wait() releases
                    // it means the worker's notify, which needs the same monitor, cannot come
                    // before this thread waits.
                    synchronized (loader) {
                        loader.noQuerySplit = noQuerySplit;
                        loader.listener = listener;
                        loader.url = s;
                        loader.headers = headers;
                        loader.parser = parser;
                        // A loader that is already cancelled gets no worker thread, and the caller
                        // does not wait.
                        if (!loader.cancelled) {
                            new Thread(loader).start();
                            try {
                                loader.wait();
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }
                    // Checked again because cancel may have cleared the instance while this thread
                    // was waiting.
                    synchronized (HttpLoader.instanceLock) {
                        if (HttpLoader.instance == null) {
                            throw new NetworkException(8, "cancel", s);
                        }
                        if (HttpLoader.instance.error != null) {
                            // Anything but NetworkException and IllegalArgumentException is
                            // wrapped as IllegalArgumentException with an 'error:' prefix, using
                            // toString when the message is null.
                            NetworkException networkError;
                            IllegalArgumentException argumentError;
                            if (HttpLoader.instance.error instanceof NetworkException) {
                                networkError = (NetworkException) HttpLoader.instance.error;
                                argumentError = null;
                            }
                            else if (HttpLoader.instance.error instanceof IllegalArgumentException) {
                                argumentError = (IllegalArgumentException) HttpLoader.instance.error;
                                networkError = null;
                            }
                            else {
                                String message = HttpLoader.instance.error.getMessage();
                                if (message == null) {
                                    message = HttpLoader.instance.error.toString();
                                }
                                argumentError = new IllegalArgumentException("error:" + message);
                                networkError = null;
                            }

                            // The failed loader is retired: the extra thread runs its cancelled
                            // branch to close its connection and streams, and a fresh loader takes
                            // the slot so a retry starts from clean fields.
                            HttpLoader.instance.cancelled = true;
                            new Thread(HttpLoader.instance).start();
                            HttpLoader.instance = new HttpLoader();
                            // No retry on the second attempt or when a parser is set, since the
                            // parser may already have consumed part of the failed reply.
                            if (i == 1 || parser != null) {
                                if (networkError != null) {
                                    throw networkError;
                                }
                                throw argumentError;
                            }
                            else {
                                try {
                                    // Pause one second before the second attempt.
                                    Thread.sleep(1000L);
                                }
                                catch (Exception ignored) {
                                }
                            }
                        }
                        else {
                            // Fields are cleared so the next request starts without the old
                            // listener or flag; the loader itself stays installed.
                            if (HttpLoader.instance.result != null) {
                                final byte[] data = HttpLoader.instance.result;
                                HttpLoader.instance.result = null;
                                HttpLoader.instance.listener = null;
                                HttpLoader.instance.noQuerySplit = false;
                                return data;
                            }
                            // With a parser the reply went into it, so a missing result counts as
                            // success and null is returned.
                            if (HttpLoader.instance.parser != null) {
                                HttpLoader.instance.listener = null;
                                HttpLoader.instance.parser = null;
                                HttpLoader.instance.noQuerySplit = false;
                                return null;
                            }
                            else {
                                // No result, error or parser: no outcome was recorded, so the
                                // loader is replaced and the request tried again, or code 15
                                // thrown on the second attempt.
                                HttpLoader.instance.cancelled = true;
                                new Thread(HttpLoader.instance).start();
                                HttpLoader.instance = new HttpLoader();
                                if (i == 1) {
                                    throw new NetworkException(15, "unknown state", s);
                                }
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
        catch (Throwable t) {
            // Rethrows whatever was caught unchanged. Callers see either the declared
            // NetworkException or an IllegalArgumentException.
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs on the worker thread and performs one request for URL s, returning the reply bytes, or
     * null with a parser. Expects listener to be set, since each stage reports progress through
     * it.
     */
    private byte[] download(final String s) throws NetworkException {
        final int index = s.indexOf('?');
        String query = null;
        String path;
        if (this.noQuerySplit || index <= 0) {
            path = s;
        }
        else {
            query = s.substring(index + 1);
            path = s.substring(0, index);
        }
        // Parameter aus GETPARAMS bleiben in der URL, der Rest geht in den POST-Body
        if (query != null && !query.startsWith("<")) {
            final String getParams = (String) Talnolor.config.get("GETPARAMS");
            if (getParams != null) {
                final Vector<String> vector = new Vector<String>();
                final String[] split = StringUtils.split(getParams, ",");
                for (int i = 0; i < split.length; i++) {
                    vector.addElement(split[i].trim());
                }
                final String[] params = StringUtils.split(query, "&");
                final StringBuffer postPart = new StringBuffer();
                final StringBuffer getPart = new StringBuffer();
                for (int j = 0; j < params.length; j++) {
                    // The name before '=' (or the whole parameter without '=') is compared
                    // untrimmed, so ' a=1' does not match 'a'; blank parameters are dropped.
                    String param = params[j];
                    if (param.trim().length() != 0) {
                        final int eq;
                        if ((eq = param.indexOf('=')) >= 0) {
                            param = param.substring(0, eq);
                        }
                        if (vector.contains(param)) {
                            getPart.append(params[j]).append('&');
                        }
                        else {
                            postPart.append(params[j]).append('&');
                        }
                    }
                }
                // The trailing '&' is removed; when every parameter stayed in the URL the query
                // becomes null and the request goes out as GET.
                if (postPart.length() > 0) {
                    postPart.setLength(postPart.length() - 1);
                    query = postPart.toString();
                }
                else {
                    query = null;
                }
                if (getPart.length() > 0) {
                    getPart.setLength(getPart.length() - 1);
                    path = path + "?" + getPart.toString();
                }
            }
        }
        System.out.println("get " + path);
        System.out.println("post " + query);
        try {
            // Each redirect opens a new connection and sends headers and body again;
            // followRedirect returns null on a non-redirect status, which ends the loop with the
            // last connection ready for reading.
            for (String target = path; target != null; target = this.followRedirect()) {
                this.openConnection2(target);
                // Checked between connecting and sending, so a cancel that arrived meanwhile stops
                // before any body goes out.
                if (this.cancelled) {
                    throw new NetworkException(8, "cancel", s);
                }
                this.out = this.sendBody(query);
            }
            return this.readResponse();
        }
        finally {
            // Six dots mark the last stage; the earlier ones are '.' connect, '..' send, '...'
            // status, '....' redirect and '.....' read.
            this.listener.setText("......");
            // Each resource is closed in its own try so one failure does not keep the other open;
            // the fields are cleared for the next request.
            try {
                if (this.out != null) {
                    this.out.close();
                }
            }
            catch (Exception ignored) {
            }
            this.out = null;
            try {
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            }
            catch (Exception ignored) {
            }
            this.connection = null;
        }
    }

    /**
     * Wraps every failure while creating the connection, such as a malformed URL, as code 1.
     */
    private void openConnection2(final String s) throws NetworkException {
        try {
            this.listener.setText(".");
            this.connection = (HttpURLConnection) new URL(s).openConnection();
        }
        catch (Exception ex) {
            throw new NetworkException(1, ex, s);
        }
    }

    /**
     * Applies request headers and, when s is not null, sends s as POST body; returns the stream
     * held in out, which stays as it was when nothing is sent.
     */
    private OutputStream sendBody(final String s) throws NetworkException {
        try {
            // Caller headers replace the default Content-Type; keys and values must be Strings,
            // otherwise the cast fails and code 11 is thrown.
            if (this.headers != null) {
                final Enumeration keys = this.headers.keys();
                while (keys.hasMoreElements()) {
                    final String key = (String) keys.nextElement();
                    this.connection.setRequestProperty(key, (String) this.headers.get(key));
                }
            }
            else if (Talnolor.plainTextPost) {
                this.connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
            }
        }
        catch (Exception ex) {
            throw new NetworkException(11, ex, this.url);
        }
        if (s != null) {
            try {
                this.listener.setText("..");
                // doOutput must be true before getOutputStream, which HttpURLConnection otherwise
                // refuses.
                this.connection.setRequestMethod("POST");
                this.connection.setDoInput(true);
                this.connection.setDoOutput(true);
                this.out = this.connection.getOutputStream();
                byte[] body;
                // With caller headers the body is UTF-8, falling back to StringUtils.encodeText;
                // without them encodeText is used directly.
                if (this.headers != null) {
                    try {
                        body = s.getBytes("UTF-8");
                    }
                    catch (Exception ex) {
                        body = StringUtils.encodeText(s);
                    }
                }
                else {
                    body = StringUtils.encodeText(s);
                }
                this.out.write(body);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // TLS failures get code 17 so they can be told apart from other write failures,
                // which get code 2.
                if (ex instanceof SSLException) {
                    throw new NetworkException(17, ex, this.url);
                }
                throw new NetworkException(2, ex, this.url);
            }
        }
        return this.out;
    }

    /**
     * Reads the status of the current connection and returns the absolute target of a 301, 302,
     * 303 or 307 redirect, or null for any other status. Declares no exception, so
     * NetworkException leaves through sneakyThrow. Redirects HttpURLConnection follows by itself
     * within one protocol never reach this check.
     */
    private String followRedirect() {
        try {
            this.listener.setText("...");
            String location = null;
            int responseCode;
            try {
                responseCode = this.connection.getResponseCode();
            }
            catch (Exception ex) {
                // Exceptions whose message mentions 'certificate' become code 17 with sub-code 8;
                // others become code 10.
                if (ex.getMessage() != null && ex.getMessage().indexOf("certificate") != -1) {
                    final NetworkException certificateError = new NetworkException(17, ex, this.url);
                    certificateError.setSubCode(8);
                    throw certificateError;
                }
                throw new NetworkException(10, ex, this.url);
            }
            catch (Throwable t) {
                // Errors that are not Exceptions also become code 10, carrying only their
                // toString.
                throw new NetworkException(10, t.toString(), this.url);
            }
            if (responseCode == 301 || responseCode == 303 || responseCode == 307 || responseCode == 302) {
                this.listener.setText("....");
                try {
                    location = this.connection.getHeaderField("Location");
                    if (location == null) {
                        throw new NetworkException(9, "redirect is null", this.url);
                    }
                    if (location.startsWith("/")) {
                        location = new URL(this.connection.getURL(), location).toString();
                    }
                    // The redirecting connection is released here because download replaces the
                    // connection field with the next one.
                    this.connection.disconnect();
                }
                catch (Exception ex) {
                    throw new NetworkException(9, ex, this.url);
                }
            }
            return location;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the reply of the current connection into a byte array, or feeds it to the parser and
     * returns null; the input stream is closed and cleared afterwards in both cases.
     */
    private byte[] readResponse() throws NetworkException {
        byte[] data = null;
        this.listener.setText(".....");
        try {
            try {
                this.in = this.connection.getInputStream();
            }
            catch (Exception ex) {
                // HttpURLConnection throws FileNotFoundException for statuses such as 404; the
                // error stream then supplies the server's reply, which is returned like a normal
                // body.
                if (ex instanceof FileNotFoundException) {
                    try {
                        this.in = this.connection.getErrorStream();
                    }
                    catch (Exception ignored) {
                        throw new NetworkException(3, ex, this.url);
                    }
                }
                else {
                    throw new NetworkException(3, ex, this.url);
                }
            }
            if (this.parser == null) {
                int contentLength;
                try {
                    contentLength = this.connection.getContentLength();
                }
                catch (Exception ex) {
                    throw new NetworkException(4, ex, this.url);
                }
                // A GZIPInputStream yields decompressed bytes while Content-Length counts
                // compressed ones, so the length is ignored and the stream read to its end.
                if (this.in instanceof GZIPInputStream) {
                    contentLength = 0;
                }
                // With a known length the array is filled exactly; a stream ending early stops the
                // loop.
                if (contentLength > 0) {
                    try {
                        data = new byte[contentLength];
                        int total = 0;
                        while (total < contentLength) {
                            final int read = this.in.read(data, total, contentLength - total);
                            if (read == -1) {
                                break;
                            }
                            total += read;
                            // Reports only the bytes of this read, not the total so far.
                            this.listener.setIndex(read);
                        }
                        if (total != contentLength) {
                            // This exception is caught by the handler below and reaches the caller
                            // wrapped as code 5.
                            throw new NetworkException(6, "Wrong download length: got " + total + ", expected " + contentLength, this.url);
                        }
                    }
                    catch (OutOfMemoryError outOfMemoryError) {
                        // Running out of memory while allocating or filling the array becomes code
                        // 16.
                        throw new NetworkException(16, outOfMemoryError.toString(), this.url);
                    }
                    catch (Exception ex) {
                        throw new NetworkException(5, ex, this.url);
                    }
                }
                else {
                    // Unknown or zero length: the stream is read in 1024-byte chunks into a
                    // growing buffer.
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try {
                        final byte[] buffer = new byte[1024];
                        while (true) {
                            final int read = this.in.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                            // Per-chunk counts: 3000 bytes arriving in reads of 1024, 1024 and 952
                            // give three calls with those values.
                            this.listener.setIndex(read);
                        }
                        data = byteArrayOutputStream.toByteArray();
                        byteArrayOutputStream.close();
                    }
                    catch (OutOfMemoryError outOfMemoryError) {
                        throw new NetworkException(16, outOfMemoryError.toString(), this.url);
                    }
                    catch (Exception ex) {
                        throw new NetworkException(7, ex, this.url);
                    }
                }
                if (data != null) {
                    int length = data.length;
                }
            }
            else {
                // Parser mode: bytes go to feedByte one at a time as they arrive, so parsing keeps
                // pace with the download and no full copy is kept.
                try {
                    final byte[] buffer = new byte[1024];
                    int count = 0;
                    while (true) {
                        final int read = this.in.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        for (int i = 0; i < read; ++i) {
                            this.parser.feedByte(buffer[i]);
                            ++count;
                        }
                        this.listener.setIndex(read);
                    }
                }
                catch (IllegalArgumentException ex) {
                    // The parser's own IllegalArgumentException is passed on unchanged, so fetch
                    // rethrows it as is.
                    ex.printStackTrace();
                    throw ex;
                }
                catch (RuntimeException ex) {
                    // Other runtime exceptions from the parser are converted, keeping only their
                    // message.
                    throw new IllegalArgumentException(ex.getMessage());
                }
                catch (OutOfMemoryError outOfMemoryError) {
                    outOfMemoryError.printStackTrace();
                    throw new NetworkException(16, outOfMemoryError.toString(), this.url);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    throw new NetworkException(7, ex, this.url);
                }
            }
        }
        finally {
            try {
                if (this.in != null) {
                    this.in.close();
                }
            }
            catch (Exception ignored) {
            }
            this.in = null;
        }
        return data;
    }

    /**
     * Marks the current loader cancelled and starts a thread on it whose run wakes a waiting fetch
     * and closes the connection, which makes a read or write blocked in download fail. Clearing
     * the slot makes every later fetch fail with code 8 until reset.
     */
    public static void cancel() {
        synchronized (HttpLoader.instanceLock) {
            if (HttpLoader.instance != null) {
                HttpLoader.instance.cancelled = true;
                new Thread(HttpLoader.instance).start();
                HttpLoader.instance = null;
            }
        }
    }

    /**
     * Closes out, in and the connection in that order, each in its own try so one failure does not
     * skip the rest; also called from the cancel thread while download may still be using them.
     */
    public void close() {
        try {
            if (this.out != null) {
                this.out.close();
            }

        } catch (Exception ignored) {
        }
        this.out = null;
        try {
            if (this.in != null) {
                this.in.close();
            }

        } catch (Exception ignored) {
        }
        this.in = null;
        try {
            if (this.connection != null) {
                this.connection.disconnect();
            }

        } catch (Exception ignored) {
        }
        this.connection = null;
    }

    /**
     * A worker on a normal loader performs the download and stores result or error; a worker on a
     * cancelled loader only wakes the waiter and releases the resources.
     */
    @Override
    public void run() {
        if (this.cancelled) {
            synchronized (this) {
                // The waiter is woken before closing, so fetch does not wait for close() to
                // finish.
                this.notify();
            }
            this.close();
            return;
        }
        try {
            this.result = this.download(this.url);
        }
        catch (Exception ex) {
            this.error = ex;
        }
        // The notify happens under the monitor that fetch holds until it waits, so it cannot be
        // lost.
        synchronized (this) {
            this.notify();
        }
    }

    // wirft eine gepruefte Exception ohne Deklaration weiter
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable passes unchanged; the
        // RuntimeException return type only lets callers write 'throw sneakyThrow(t)' so the
        // compiler sees the path end.
        throw (T) thrown;
    }

}
