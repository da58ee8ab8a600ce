package rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSUtilsTest {

    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Markets</title>"
            + "<item><title>Stocks rise</title><link>https://example.com/a</link>"
            + "<pubDate>Tue, 05 Mar 2024 14:30:00 +0000</pubDate><description>Shares &lt;b&gt;up&lt;/b&gt;</description>"
            + "<source url=\"https://example.com\">Example News</source><guid>a-1</guid>"
            + "<media:content url=\"https://example.com/a.jpg\" medium=\"image\"/></item>"
            + "<item><title>Bonds fall</title><link>https://example.com/b</link>"
            + "<pubDate>2024-03-05T15:00:00+00:00</pubDate><guid>b-2</guid></item>"
            + "</channel></rss>";

    @Test
    public void refreshRSSNewsParsesEachItem() throws Exception {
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
