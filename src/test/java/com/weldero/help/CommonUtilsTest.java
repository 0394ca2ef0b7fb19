/*
 * Calls each static helper of CommonUtils with fixed inputs and compares exact results. The
 * helpers covered are resource maps, stream reading with retries, end markers and timeouts,
 * search, text joining and splitting, escaping, date arithmetic, nested printing, logging and
 * quiet closing. Stream tests pair piped streams with writer threads so data arrives during a
 * read.
 */
package com.weldero.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.Test;

public class CommonUtilsTest {

    /**
     * Pairs arguments as key, value into a LinkedHashMap so key order can be asserted; an odd
     * count fails on the last key.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void resourceIsReadAsMap() {
        // By default keys and values are trimmed and the value is split at the first = only. The
        // later name line replaces the earlier one but keeps its first position.
        assertEquals(map("name", "second", "url", "http://x/?a=b"), CommonUtils.getResourceAsMap("/setup.txt"));
        assertEquals(Arrays.asList("name", "url"), new ArrayList<String>(CommonUtils.getResourceAsMap("/setup.txt").keySet()));
        // With false keys are trimmed but values keep their spaces.
        assertEquals(map("name", " second", "url", "http://x/?a=b "), CommonUtils.getResourceAsMap("/setup.txt", null, "=", false));
        // With null nothing is trimmed, so name with a trailing space and name are separate keys.
        assertEquals(map("name ", " first", "  url", "http://x/?a=b ", "name", " second"), CommonUtils.getResourceAsMap("/setup.txt", null, "=", null));
        // A missing resource raises a RuntimeException naming the path.
        try {
            CommonUtils.getResourceAsMap("/missing.txt");
            fail("missing resource");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("/missing.txt"));
        }
    }

    @Test(timeout = 10000)
    public void streamsAreReadWholeOrUpToTheEndMarker() throws IOException {
        byte[] data = "some data".getBytes();
        assertArrayEquals(data, CommonUtils.getContentFromStream(new ByteArrayInputStream(data)));
        assertEquals("d\u00e9j\u00e0", CommonUtils.getContentFromStreamAsString(new ByteArrayInputStream("d\u00e9j\u00e0".getBytes("UTF-8")), "UTF-8"));

        final List<Long> updates = new ArrayList<Long>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With an output stream the bytes go there and null is returned; the callback fires once
        // with the total, 9.
        assertNull(CommonUtils.getContentFromStream(new ByteArrayInputStream(data), true, 0, null, out, new CommonUtils.Status() {
            public void update(long totalBytes) {
                updates.add(totalBytes);
            }
        }));
        assertArrayEquals(data, out.toByteArray());
        assertEquals(Arrays.asList((long) data.length), updates);

        // the writer stays open: only the marker ends the read before the 1000 retries run out
        PipedOutputStream writer = new PipedOutputStream();
        PipedInputStream reader = new PipedInputStream(writer);
        writer.write("dataEND".getBytes());
        // The result keeps the END marker.
        assertArrayEquals("dataEND".getBytes(), CommonUtils.getContentFromStream(reader, false, 1000, "END".getBytes()));

        // without retries the read waits for data that arrives late, up to the end of the stream
        final PipedOutputStream lateWriter = new PipedOutputStream();
        PipedInputStream lateReader = new PipedInputStream(lateWriter);
        // Closing the pipe after the late write gives the end of stream that finishes the read.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                    lateWriter.write("late".getBytes());
                    lateWriter.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }.start();
        assertArrayEquals("late".getBytes(), CommonUtils.getContentFromStream(lateReader));
    }

    @Test
    public void readStopsAtTheTimeoutAndKeepsDataReadAfterAMarkerCheck() throws Exception {
        PipedInputStream silent = new PipedInputStream(new PipedOutputStream());
        long begin = System.currentTimeMillis();
        // No writer ever writes or closes, so with 1 as the last argument the test expects an
        // empty array after about one second.
        assertArrayEquals(new byte[0], CommonUtils.getContentFromStream(silent, true, 0, null, null, null, -1, 1));
        long elapsed = System.currentTimeMillis() - begin;
        assertTrue("took " + elapsed, elapsed >= 900 && elapsed < 1800);

        final PipedOutputStream writer = new PipedOutputStream();
        PipedInputStream reader = new PipedInputStream(writer);
        writer.write("abcd".getBytes());
        Thread later = new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                    writer.write("defEND".getBytes());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        later.start();
        // abcd lacks the marker and defEND arrives 200 ms later; both chunks must come back whole
        // and in order.
        assertEquals("abcddefEND", new String(CommonUtils.getContentFromStream(reader, false, 20, "END".getBytes(), null, null, 10, -1)));
        later.join();
    }

    @Test
    public void findSearchesForwardsAndBackwards() {
        // Forwards gives the index just past the match, so lo in hello gives 5. A failed start at
        // index 0 of aab still finds 3, and no match gives 0.
        assertEquals(5, CommonUtils.find("lo", "hello".toCharArray(), true));
        assertEquals(3, CommonUtils.find("ab", "aab".toCharArray(), true));
        assertEquals(0, CommonUtils.find("xy", "hello".toCharArray(), true));
        // Backwards gives the start of the match, or the array length when none matches. For xzbc
        // only the suffix bc fits, giving 4.
        assertEquals(0, CommonUtils.find("he", "hello".toCharArray(), false));
        assertEquals(2, CommonUtils.find("ab", "xxab".toCharArray(), false));
        assertEquals(0, CommonUtils.find("a", "abc".toCharArray(), false));
        assertEquals(0, CommonUtils.find("ab", "abb".toCharArray(), false));
        assertEquals(4, CommonUtils.find("abc", "xzbc".toCharArray(), false));
        assertEquals(3, CommonUtils.find("ab", "bxx".toCharArray(), false));
    }

    @Test
    public void concatDelimitedSkipsTrimmedNullsWithTheirDelimiter() {
        // With true a null is dropped with its delimiter, wherever it stands; with false it is
        // written as null.
        assertEquals("a,b", CommonUtils.concatDelimited(true, ",", null, "a", "b"));
        assertEquals("a,b", CommonUtils.concatDelimited(true, ",", "a", null, "b"));
        assertEquals("null,a", CommonUtils.concatDelimited(false, ",", null, "a"));
        // An empty string is kept, so its delimiter still leads.
        assertEquals(",a", CommonUtils.concatDelimited(true, ",", "", "a"));
        // Collections and arrays are flattened, and nulls inside them are dropped too.
        assertEquals("x;1;2;y", CommonUtils.concatDelimited(true, ";", "x", Arrays.asList("1", null, "2"), new Object[] {"y"}));
        assertEquals("ab1null", CommonUtils.concat(false, "a", new String[] {"b", "1"}, null));
    }

    @Test
    public void textHelpers() {
        // With both flags true brackets and spaces go and the repeated a collapses.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), CommonUtils.toSet(",", true, true, "[a, b,a]"));
        // With both flags false the empty field and the space in b stay. The empty part after the
        // last comma is dropped, and the null adds nothing.
        assertEquals(Arrays.asList("a", "", " b", "c"), CommonUtils.toList(",", false, false, "a,, b,", null, "c"));
        assertArrayEquals(new String[] {"a", "b", "c"}, CommonUtils.add(new String[] {"a"}, null, new String[] {"b", "c"}));
        // All pattern matches are joined: 1 and 22 give 122.
        assertEquals("122", CommonUtils.filter("a1b22c", Pattern.compile("\\d+")));
        assertEquals(Arrays.asList("a", "", "b"), CommonUtils.toLines("a\r\n\nb"));
        // Keeps the first 2 and last 3 characters around an ellipsis.
        assertEquals("ab...fgh", CommonUtils.toStringTruncated("abcdefgh", 2, 3));
        // For abcde, 2 plus 3 equals its length, and the expected result shows that length 5
        // instead of the text.
        assertEquals(".~5~.", CommonUtils.toStringTruncated("abcde", 2, 3));
        Map<String, String> secrets = map("user", "u", "pw", "p");
        // With true filtered values are masked as ?*?, and with false the entry is left out. Each
        // entry ends with a comma and space, and an empty filter gives the map's toString.
        assertEquals("user=u, pw=?*?, ", CommonUtils.toStringFiltered(secrets, new Object[] {"pw"}, true, null).toString());
        assertEquals(">user=u, ", CommonUtils.toStringFiltered(secrets, new Object[] {"pw"}, false, new StringBuilder(">")).toString());
        assertEquals("{user=u, pw=p}", CommonUtils.toStringFiltered(secrets, new Object[0], true, null).toString());
        // Both null gives 0, neither 1, only the first -2, only the second -1.
        assertEquals(0, CommonUtils.matchForNull(null, null));
        assertEquals(1, CommonUtils.matchForNull("a", "b"));
        assertEquals(-2, CommonUtils.matchForNull(null, "b"));
        assertEquals(-1, CommonUtils.matchForNull("a", null));
        // An empty array gives null. With no charset C3 A9 decodes to é as in UTF-8, while
        // ISO-8859-1 yields two characters.
        assertNull(CommonUtils.bytesToString(new byte[0], null));
        assertEquals("\u00e9", CommonUtils.bytesToString(new byte[] {(byte) 0xc3, (byte) 0xa9}, null));
        assertEquals("\u00c3\u00a9", CommonUtils.bytesToString(new byte[] {(byte) 0xc3, (byte) 0xa9}, "ISO-8859-1"));
    }

    @Test
    public void escapeQuotesForJavaScriptOrPercentEncodes() {
        String in = "say \"hi\" it's\t\\ \u00e9/:%";
        // With a double quote as quote character, double quotes, tab and backslash get a backslash
        // and é a Unicode escape with upper-case hex; the single quote stays.
        assertEquals("say \\\"hi\\\" it's\\t\\\\ \\u00E9/:%", CommonUtils.escape(in, new StringBuilder(), '"').toString());
        assertEquals("say \"hi\" it\\'s\\t\\\\ \\u00E9/:%", CommonUtils.escape(in, new StringBuilder(), '\'').toString());
        // With the zero character the text is percent-encoded. Quotes, tab, backslash, colon and
        // percent become %XX and é the single byte %E9, while space and slash stay.
        assertEquals("say %22hi%22 it%27s%09%5C %E9/%3A%25", CommonUtils.escape(in, new StringBuilder(), '\0').toString());
        assertEquals(">7", CommonUtils.escape((Object) 7, new StringBuilder(">"), '"').toString());
    }

    @Test
    public void calcDateAddsLargestFieldFirst() {
        GregorianCalendar calendar = new GregorianCalendar(2020, 0, 31, 10, 0, 0);
        // From 31 January 2020 10:00, a year gives 31 January 2021 and a month is cut to 28
        // February. A day then gives 1 March, and the time becomes 11:01:01.
        assertEquals(new GregorianCalendar(2021, 2, 1, 11, 1, 1).getTime(), CommonUtils.calcDate(calendar, 1, 1, 1, 1, 1, 1));
        // The first call moved the calendar, so a day back from 1 March 2021 gives 28 February.
        assertEquals(new GregorianCalendar(2021, 1, 28, 11, 1, 1).getTime(), CommonUtils.calcDate(calendar, 0, 0, -1, 0, 0, 0));
    }

    @Test
    public void printMapAndPrintIterableShowNestedContent() {
        Map<String, Object> nested = new LinkedHashMap<String, Object>();
        nested.put("k", "v");
        nested.put("list", Arrays.asList("a", null));
        nested.put("inner", map("x", "y"));
        // Without a depth limit nested lists and maps expand one tab deeper per level.
        assertEquals("m:\n\t{\n\tk=\tv\n\tlist=\t\t[\n\t\ta\n\t\tnull\n\t\t]\n\tinner={\n\t\t{\n\t\tx=\t\ty\n\t\t}\n\t}\n\t}\n",
                CommonUtils.printMap("m", nested));
        // With 1, levels below the first print through their toString, as [a, null] and {x=y}.
        assertEquals("m:\n\t{\n\tk=\tv\n\tlist=[a, null]\n\tinner={\n{x=y}\n\t}\n\t}\n", CommonUtils.printMap("m", nested, 1));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes);
        CommonUtils.printMap(null, 2, true, out, 0);
        CommonUtils.printMap(null, 0, false, out, 3);
        CommonUtils.printIterable(null, 1, true, out, 0);
        CommonUtils.printIterable(Arrays.asList(map("a", "b")), 0, false, out, 0);
        // Each null prints as null after as many tabs as the second argument in these calls.
        assertEquals("\t\tnull\nnull\n\tnull\n[{a=b}]\n", bytes.toString());
    }

    @Test
    public void logContentsLogsEachEntry() {
        final List<String> messages = new ArrayList<String>();
        Logger log = Logger.getLogger("CommonUtilsTest.logContents");
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        log.addHandler(new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // A title line comes first, then one key: value line per entry. A null title adds no line,
        // and each array element, null included, is one message.
        CommonUtils.logContents(map("k", "v"), log, Level.INFO, "map");
        CommonUtils.logContents(new Object[] {1, null}, log, Level.INFO, null);
        CommonUtils.logContents(Arrays.asList("x"), log, Level.INFO, "list");
        // A null map gives a single title: null line.
        CommonUtils.logContents((Map<?, ?>) null, log, Level.INFO, "none");
        // FINE is below the logger's INFO level, so nothing is logged.
        CommonUtils.logContents(Arrays.asList("hidden"), log, Level.FINE, "fine");
        assertEquals(Arrays.asList("map", "k: v", "1", "null", "list", "x", "none: null"), messages);
    }

    @Test
    public void closeReturnsTheFailureOrNull() throws Exception {
        // Null resources and normal closes give null.
        assertNull(CommonUtils.close((InputStream) null));
        assertNull(CommonUtils.close((OutputStream) null));
        assertNull(CommonUtils.close((Reader) null));
        assertNull(CommonUtils.close((Writer) null));
        assertNull(CommonUtils.close((Socket) null));
        assertNull(CommonUtils.close((Connection) null));
        assertNull(CommonUtils.close((Statement) null));
        assertNull(CommonUtils.close((ResultSet) null));
        assertNull(CommonUtils.close(new StringReader("x")));
        assertNull(CommonUtils.close(new StringWriter()));

        final IOException ioFailure = new IOException("io");
        // A close failure is returned, not thrown, as the same instance.
        assertSame(ioFailure, CommonUtils.close(new InputStream() {
            public int read() {
                return -1;
            }
            public void close() throws IOException {
                throw ioFailure;
            }
        }));
        assertSame(ioFailure, CommonUtils.close(new OutputStream() {
            public void write(int b) {
            }
            public void close() throws IOException {
                throw ioFailure;
            }
        }));
        assertSame(ioFailure, CommonUtils.close(new Socket() {
            public void close() throws IOException {
                throw ioFailure;
            }
        }));

        final SQLException sqlFailure = new SQLException("sql");
        // isClosed throws another exception, so the checks require the SQLException, not the
        // IllegalStateException, to be returned.
        InvocationHandler failing = (proxy, method, args) -> {
            if ("isClosed".equals(method.getName())) {
                throw new IllegalStateException("closed state unknown");
            }
            throw sqlFailure;
        };
        ClassLoader loader = getClass().getClassLoader();
        assertSame(sqlFailure, CommonUtils.close((Connection) Proxy.newProxyInstance(loader, new Class<?>[] {Connection.class}, failing)));
        assertSame(sqlFailure, CommonUtils.close((Statement) Proxy.newProxyInstance(loader, new Class<?>[] {Statement.class}, failing)));
        assertSame(sqlFailure, CommonUtils.close((ResultSet) Proxy.newProxyInstance(loader, new Class<?>[] {ResultSet.class}, failing)));
    }
}
