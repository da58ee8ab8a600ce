package rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

@RunWith(RobolectricTestRunner.class)
public class RSSUtilsTest {

    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Markets</title>"
            + "<item><title>Stocks rise</title><link>https://example.com/a</link>"
            + "<pubDate>Tue, 05 Mar 2024 14:30:00 +0000</pubDate><description>Shares &lt;b&gt;up&lt;/b&gt;</description>"
            + "<source url=\"https://example.com\">Example News</source><guid>a-1</guid>"
            + "<media:content url=\"https://example.com/a.jpg\" medium=\"image\"/></item>"
            + "<item><title>Bonds fall</title><link>https://example.com/b</link>"
            + "<pubDate>Tue, 05 Mar 2024 15:00:00 +0000</pubDate><guid>b-2</guid></item>"
            + "</channel></rss>";

    /**
     * Android's SAXParserFactory (Expat) reports local names by default; the JVM's one, which runs
     * under Robolectric, does so only when namespace-aware.
     */
    public static class AndroidLikeSAXParserFactory extends SAXParserFactory {
        private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

        public AndroidLikeSAXParserFactory() {
            jvm.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return jvm.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            jvm.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return jvm.getFeature(name);
        }
    }

    @After
    public void clearFactory() {
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    @Test
    public void refreshRSSNewsParsesEachItem() throws Exception {
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidLikeSAXParserFactory.class.getName());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ArrayList<RSSItem> items;
        try {
            items = RSSUtils.refreshRSSNews("http://127.0.0.1:" + server.getAddress().getPort() + "/feed", new ArrayList<>());
        } finally {
            server.stop(0);
        }

        assertEquals(2, items.size());
        RSSItem first = items.get(0);
        assertEquals("Stocks rise", first.title);
        assertEquals("https://example.com/a", first.link);
        assertEquals("Tue, 05 Mar 2024 14:30:00 +0000", first.date);
        assertEquals(1709649000000L, first.ddate.getTime());
        assertEquals("Shares <b>up</b>", first.description);
        assertEquals("Example News", first.source);
        assertEquals("a-1", first.guID);
        assertEquals("https://example.com/a.jpg", first.imgUrl);
        RSSItem second = items.get(1);
        assertEquals("Bonds fall", second.title);
        assertEquals(1709650800000L, second.ddate.getTime());
        assertNull(second.imgUrl);
    }
}
