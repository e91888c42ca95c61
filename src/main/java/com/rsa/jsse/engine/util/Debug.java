/*
 * Controls all SSL debug output. At class load debugInitialize resets every flag, reads the
 * javax.net.debug property into the public category flags, and reads the com.rsa.jsse
 * multithreaded, split and logFile properties. Those three settings choose where println writes:
 * System.out, one appended log file, or one file per thread that streamFor creates lazily. The
 * println overloads format titles, keys and byte dumps and funnel into println(String), which
 * picks the stream. All state is static, and the accessors, println(String) and the lifecycle
 * methods synchronize on the class.
 */
package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.SensitiveDataClearer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Debug Class performs debugging operations.
 * 
 */
public abstract class Debug {

    /**
     * Set only from com.rsa.jsse.multithreaded; it turns on thread-name prefixes or per-thread
     * files in println.
     */
    private static boolean multiThreaded;

    /**
     * debugInitialize forces this false unless multiThreaded is also set.
     */
    private static boolean split;

    /**
     * Value of com.rsa.jsse.logFile: the whole path in single-file mode, or the prefix that the
     * thread name and .txt are appended to in split mode.
     */
    private static String fileName;

    public static boolean data;

    public static boolean defaultCtx;

    public static boolean keyGen;

    public static boolean keyManager;

    public static boolean packet;

    public static boolean plainText;

    public static boolean pluggability;

    public static boolean session;

    public static boolean sessionCache;

    public static boolean ssl;

    public static boolean sslCtx;

    public static boolean trustManager;

    public static boolean verbose;

    /**
     * Default destination: System.out, or the appended log file when one is named and split is
     * off.
     */
    private static PrintStream outStream;

    /**
     * Maps thread name to per-thread file stream. It holds only streams that streamFor opened
     * successfully, so closing every value never touches System.out.
     */
    public static Map printStreams = new HashMap();

    static {
        debugInitialize();
    }

    /**
     * Returns the thread's cached stream, or opens fileName+threadName+.txt in append mode; prefix
     * log- and thread main give log-main.txt. On failure it falls back to outStream without
     * caching, so the next call tries to open the file again. It is reached only from
     * println(String), which holds the class lock that guards the map.
     */
    private static PrintStream streamFor(String threadName) {
        // should only be called if I am in a multi-threaded, split environment
        PrintStream result = (PrintStream) printStreams.get(threadName);
        if (result == null) {
            try {
                File newFile = new File(fileName + threadName + ".txt");
                result = new PrintStream(new FileOutputStream(newFile, true));
                // NOT run through the output stream bulletproofing.
                System.out.println("Log File created: "
                        + newFile.getAbsolutePath());
                printStreams.put(threadName, result);
            } catch (FileNotFoundException ignored) {
                System.err.println("Could not open log file dedicated to "
                        + "thread " + Thread.currentThread().getName()
                        + ". Reason: " + ignored.getMessage());
                result = outStream; // punt to the default stream.
            }
        }
        return result;
    }

    private static void enableAll() {
        keyGen = true;
        verbose = true;
        session = true;
        data = true;
        plainText = true;
        packet = true;
        defaultCtx = true;
        sslCtx = true;
        sessionCache = true;
        keyManager = true;
        trustManager = true;
        pluggability = true;
        ssl = true;
    }

    /**
     * Null is ignored, and System.out and System.err are never closed because they are shared by
     * the whole process.
     */
    private static void closeStream(PrintStream stream) {
        // will not close the System.out/System.err streams
        if (stream == null) {
            return;
        }
        if (stream != System.err && stream != System.out) {
            stream.close();
        }
    }

    /**
     * Also clears multiThreaded, split and fileName, which enableAll leaves alone, so
     * reinitializing starts from nothing.
     */
    private static void disableAll() {
        keyGen = false;
        verbose = false;
        session = false;
        data = false;
        plainText = false;
        packet = false;
        defaultCtx = false;
        sslCtx = false;
        sessionCache = false;
        keyManager = false;
        trustManager = false;
        pluggability = false;
        ssl = false;
        multiThreaded = false;
        split = false;
        fileName = null;
    }

    /**
     * The value is lowercased first. Only the exact values all or ssl turn on every category, and
     * only they set the ssl flag. Otherwise the value must contain ssl, and each option is
     * searched for as a substring at or after that position, so ssl:keygen sets keyGen while
     * keygen,ssl does not. Because matching is by substring, sessioncache also sets session
     * through the session test.
     */
    private static void parseProperty() {
        String props = System.getProperty("javax.net.debug");
        if (props == null) {
            return;
        }
        props = props.toLowerCase();
        if (props.equals("all") || props.equals("ssl")) {
            enableAll();
            return;
        }
        int index = props.indexOf("ssl");
        if (index == -1) {
            return; // ignore anything that isn't related to us.
        }
        if (props.indexOf("keygen", index) != -1) {
            keyGen = true;
        }

        if (props.indexOf("session", index) != -1) {
            session = true;
        }

        // verbose
        if (props.indexOf("verbose", index) != -1
                || props.indexOf("handshake", index) != -1) {
            verbose = true;
        }
        // data

        if (props.indexOf("data", index) != -1) {
            data = true;
        }
        // plaintext
        if (props.indexOf("plaintext", index) != -1) {
            plainText = true;
            // plaintext == packet
            packet = true;
        }
        // packet/record
        if (props.indexOf("packet", index) != -1
                || props.indexOf("record", index) != -1) {
            packet = true;
        }
        // sslctx -- applies to SSLContext, KeyManager and TrustManager
        if (props.indexOf("defaultctx", index) != -1) {
            // defaultctx turns on everything sslctx does, plus defaultCtx.
            defaultCtx = true;
            sslCtx = true;
            keyManager = true;
            trustManager = true;
        }
        if (props.indexOf("sslctx", index) != -1) {
            sslCtx = true;
            keyManager = true;
            trustManager = true;
        }
        // sessioncache
        if (props.indexOf("sessioncache", index) != -1) {
            sessionCache = true;
            session = true; // special override
        }
        // KeyManager
        if (props.indexOf("keymanager", index) != -1) {
            keyManager = true;
        }
        // TrustManager
        if (props.indexOf("trustmanager", index) != -1) {
            trustManager = true;
        }
        // pluggability
        if (props.indexOf("pluggability", index) != -1) {
            pluggability = true;
        }
    }

    /**
     * Closes only the calling thread's per-thread stream, then the default stream unless it is
     * System.out or System.err. outStream keeps its reference until debugInitialize replaces it.
     */
    public static synchronized void close() {
        String key = Thread.currentThread().getName();
        PrintStream stream = (PrintStream) printStreams.remove(key);
        if (stream != null) {
            stream.close();
        }
        closeStream(outStream);
    }

    /**
     * Class initialization.
     */
    public static synchronized void debugInitialize() {
        // Flags are cleared first, so a second call replaces the earlier settings rather than
        // adding to them.
        disableAll();
        parseProperty();

        // close existing/disable logging
        Iterator iter = printStreams.values().iterator();
        // Every per-thread file from the earlier configuration is closed and forgotten; new ones
        // are opened lazily when first written to.
        while (iter.hasNext()) {
            PrintStream out = (PrintStream) iter.next();
            out.close();
        }
        printStreams.clear();
        // extra com.rsa flags
        String propVal = System.getProperty("com.rsa.jsse.multithreaded", "");
        // Only the value true counts, in any case; an absent property defaults to the empty
        // string.
        if (propVal.equalsIgnoreCase("true")) {
            multiThreaded = true;
        }
        propVal = System.getProperty("com.rsa.jsse.split", "");
        if (propVal.equalsIgnoreCase("true")) {
            split = true;
        }
        // If we're not logging in a multi-threaded context, splitting makes no
        // sense.
        if (!multiThreaded) {
            split = false;
        }

        fileName = System.getProperty("com.rsa.jsse.logFile");
        // The previous default stream is closed before it is replaced, unless it is a standard
        // stream.
        closeStream(outStream);
        outStream = System.out;

        if (!split) {
            // append to the log file if one is given.
            if (fileName != null) {
                try {
                    // Opened in append mode. A failure is rethrown unchecked, which surfaces as
                    // ExceptionInInitializerError when it happens during class loading.
                    outStream = new PrintStream(new FileOutputStream(fileName,
                            true));
                } catch (FileNotFoundException ignored) {
                    throw new RuntimeException("Could not open log file "
                            + fileName + " . Reason: " + ignored.getMessage());
                }
            }
        } else { // split
            if (fileName != null) {
                // nothing to do here; per-thread log files are created
                // when first written to.
            } else {
                // Split mode needs fileName as the prefix for per-thread files, so it is rejected
                // without one.
                throw new RuntimeException(
                        "No file name present for multithreaded logging.");
            }
        }

    }

    public static synchronized String getFileName() {
        return fileName;
    }

    /**
     * Returns the live map, not a copy, so callers see later changes.
     */
    public static synchronized Map getPrintStreams() {
        return printStreams;
    }

    public static synchronized boolean isData() {
        return data;
    }

    public static synchronized boolean isDefaultCtx() {
        return defaultCtx;
    }

    /**
     * @return Returns the keyGen.
     */
    public static synchronized boolean isKeyGen() {
        return keyGen;
    }

    public static synchronized boolean isKeyManager() {
        return keyManager;
    }

    public static synchronized boolean isMultiThreaded() {
        return multiThreaded;
    }

    public static synchronized boolean isPacket() {
        return packet;
    }

    public static synchronized boolean isPlainText() {
        return plainText;
    }

    public static synchronized boolean isPluggability() {
        return pluggability;
    }

    /**
     * @return Returns the session.
     */
    public static synchronized boolean isSession() {
        return session;
    }

    public static synchronized boolean isSessionCache() {
        return sessionCache;
    }

    public static synchronized boolean isSplit() {
        return split;
    }

    /**
     * @return Returns the ssl.
     */
    public static synchronized boolean isSsl() {
        return ssl;
    }

    /**
     * @return Returns the sslCtx.
     */
    public static synchronized boolean isSslCtx() {
        return sslCtx;
    }

    public static synchronized boolean isTrustManager() {
        return trustManager;
    }

    public static synchronized boolean isVerbose() {
        return verbose;
    }

    /**
     * Print a single line to an output stream.
     * 
     * @param line
     *                The output line.
     */
    public static synchronized void println(String line) {
        // Example: with multithreading on and split off, thread worker-1 writing hello prints
        // worker-1 : hello to outStream. With split on, hello goes unprefixed to that thread's own
        // file.
        PrintStream stream = outStream;

        if (multiThreaded) { // only needed in a multi-threaded client.
            String name = Thread.currentThread().getName();
            if (split && (fileName != null)) {
                stream = streamFor(name);
            } else {
                // don't clobber multi-threaded
                line = name + " : " + line;
            }
        }
        stream.println(line);
    }

    /**
     * Dump bytes into output stream using specified title.
     * 
     * @param title
     *                The title.
     * @param key
     *                The key to dump.
     */
    public static void println(String title, SecretKey key) {
        if (key != null) {
            byte[] encoded = key.getEncoded();
            // The hex digits follow the title with no separator, and the temporary encoded copy is
            // cleared once the line is built.
            println(new StringBuffer(title).append(ByteUtil.toHex(encoded)).toString());
            SensitiveDataClearer.clear(encoded);
        } else {
            println(title);
        }

    }

    public static void println(String title, SecretKey key, boolean range) {
        byte[] encoded = null;
        if (key != null) {
            encoded = key.getEncoded();
        }
        // A null key yields a null array, which the byte overload prints as Empty.
        println(title, encoded, range);
        SensitiveDataClearer.clear(encoded);
    }

    /**
     * Builds title: [ dump ]. With range true, the dump is the 16-byte-row hex and ASCII table
     * from HexDump.dump(bytes, 0, len), starting on a new line. With range false it is unsigned
     * decimals, so {1, -1} prints as title: [ 1, 255 ]. Null or zero-length input prints Empty.
     */
    public static void println(String title, byte[] bytes, boolean range) {
        StringBuffer output = new StringBuffer(title);
        output.append(": [ ");
        String dump = null;
        if ((bytes == null) || (bytes.length == 0)) {
            dump = "Empty";
        } else {
            if (range) {
                dump = HexDump.dump(bytes, 0, bytes.length);
            } else {
                dump = HexDump.dump(bytes);
            }
        }
        output.append(dump).append(" ]");
        println(output.toString());
    }

    /**
     * Print a list of objects. The objects are numbered in order.
     * 
     * @param objects The objects.
     */
    public static synchronized void println(Object[] objects) {
        // Elements are numbered from 1, so {a, b} prints 1. a and then 2. b. Each line goes
        // separately through println(String), so each gets any thread prefix.
        if ((objects == null) || (objects.length <= 0)) {
            println("[ Empty ]");
        } else {
            for (int i = 0; i < objects.length; i++) {
                println(new StringBuffer().append(i + 1).append(". ").append(
                        objects[i].toString()).toString());
            }
        }
    }

    /**
     * Print a list of lines.
     * 
     * @param lines
     *                The lines to print.
     */
    public static synchronized void println(String[] lines) {
        // A null array prints nothing, unlike the Object[] overload, which prints [ Empty ].
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            println(lines[i]);
        }
    }

}
