// Part of the data stand-in (stubs/server): the market-data and news services' replies.
package standin.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.data.Book.Inst;
import standin.data.Book.News;
import standin.data.Book.Snap;
import standin.data.DataStandIn.Reply;
import standin.data.DataStandIn.Req;

/** The answers by host and path (see DataStandIn), computed from the Book and the request. */
final class Feeds {
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss'Z'", MSN_IMG = "https://img-s-msn-com.akamaized.net/tenant/amp/entityid/";
    final Book book;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /**
     * The secret is drawn anew for each Feeds instance, so a cookie or crumb handed out by one
     * instance does not validate in another or after a restart, and an A1 or A3 cookie set by the
     * real yahoo.com never validates here.
     */
    private final byte[] secret = new SecureRandom().generateSeed(16);

    Feeds(Book book) {
        this.book = book;
    }

    /**
     * Every answer is computed from the Book and the clock at the moment of the request, never
     * from live market data or the real services. Any host or path not matched below gets a plain
     * 404, even where the real site serves content.
     */
    Reply answer(Req r) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String h = r.host, p = r.path;
        switch (h) {
            case "query1.finance.yahoo.com", "query2.finance.yahoo.com":
                if (p.equals("/v7/finance/quote")) return yahooQuotes(r, now);
                if (p.equals("/v7/finance/spark")) return spark(r, now);
                if (p.startsWith("/v8/finance/chart/")) return chart(p.substring(18), r, now);
                if (p.equals("/v1/test/getcrumb")) return crumb(r);
                break;
            case "chart.finance.yahoo.com", "s.yimg.com", "img-s-msn-com.akamaized.net":
                return png(r);
            case "www.google.com", "www.google.co.in":
                if (p.equals("/async/finance_price_updates")) return priceUpdates(r, now);
                if (p.equals("/complete/search")) return search(r.p("q"), now);
                if (p.equals("/finance/chart")) return png(r);
                break;
            case "finance.google.com":
                if (p.equals("/finance/info")) return info(r, now);
                if (p.equals("/finance/company_news")) return rss(r.p("q"), "https://finance.google.com/finance", news(r.p("q"), null), 'C', now);
                break;
            case "news.google.com":
                if (p.startsWith("/rss/topics/")) return rss("Google News", "https://news.google.com/", news(null, r.p("gl")), 'G', now);
                if (p.startsWith("/rss/articles/")) return article(p.substring(14));
                break;
            case "finance-services.msn.com":
                return msn(r, p.toLowerCase(Locale.US), now);
            case "assets.msn.com":
                if (p.equals("/service/Finance/QuoteSummary") || p.equals("/service/Finance/Charts")) return msnAssets(r, p.endsWith("Charts"), now);
                if (p.startsWith("/content/view/v2/Detail/")) return detail(p.substring(24).split("/"));
                break;
            case "services.bingapis.com":
                if (!p.endsWith("/api/v1/Query")) break;
                List<String> l = msnInfos(r.p("query")).stream().map(gson::toJson).toList();
                return json(200, o("count", l.size(), "data", o("stocks", l)));
            case "www.nseix.com":
                if (p.equals("/api/derivatives-watch")) return nseix(now);
                break;
            case "api.sgx.com":
                if (p.startsWith("/indices/v1.0/pid/")) return sgx(p.substring(18), now);
                break;
            case "www.bursamalaysia.com":
                if (p.equals("/api/v1/search/stock_list")) return bursa(r.p("keyword").toUpperCase(Locale.US), Integer.parseInt(or(r.p("limit"), "5")));
                break;
            default:
                if (h.endsWith(".googleusercontent.com")) return png(r);
                if (h.endsWith("yahoo.com")) return yahooWeb(r, now);
        }
        return Reply.text(404, "text/plain", "Not Found");
    }

    // ---- helpers

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    Reply json(int code, Object o) {
        return Reply.text(code, "application/json", gson.toJson(o));
    }

    static double rd(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String fmt(double v, int d) {
        return new DecimalFormat(d == 4 ? "#,##0.0000" : "#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    static String big(double v) {
        String[] u = {"T", "B", "M", "K"};
        for (int k = 0; k < 4; k++) if (Math.abs(v) >= Math.pow(10, 12 - 3 * k)) return fmt(v / Math.pow(10, 12 - 3 * k), 2) + u[k];
        return String.valueOf((long) v);
    }

    static String utc(long t, String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).format(Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC));
    }

    static String or(String v, String d) {
        return v.isEmpty() ? d : v;
    }

    static String slug(String t) {
        return t.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String sign(String... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(secret);
        for (String b : parts) md.update(b.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(md.digest());
    }

    /** Yahoo-style range and interval of an MSN chart type ("1D1M", "1d_5M", "5D", "1M", ... "All"). */
    static String[] msnSpan(String type) {
        return switch (type.toUpperCase(Locale.US)) {
            case "1D1M" -> new String[]{"1d", "1m"};
            case "5D" -> new String[]{"5d", "30m"};
            case "5D1H" -> new String[]{"5d", "1h"};
            case "1M", "3M", "6M" -> new String[]{type.charAt(0) + "mo", "1d"};
            case "1Y", "YTD" -> new String[]{type.toLowerCase(Locale.US), "1d"};
            case "3Y", "5Y" -> new String[]{type.toLowerCase(Locale.US), "1wk"};
            case "ALL", "MAX" -> new String[]{"max", "1mo"};
            default -> new String[]{"1d", "5m"};
        };
    }

    /** Rounded bar columns open, high, low, close, volume over the given times. */
    static List<List<Object>> cols(Snap s, List<Long> ts) {
        List<List<Object>> c = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (double[] b : s.bars(ts)) {
            for (int k = 0; k < 4; k++) c.get(k).add(s.r(b[k + 1]));
            c.get(4).add((long) b[5]);
        }
        return c;
    }

    // ---- Yahoo

    Map<String, Object> yq(Snap s) {
        Inst i = s.i;
        Map<String, Object> m = o("language", "en-US", "region", "US", "quoteType", s.type, "triggerable", true, "currency", s.cur(),
                "exchange", i.ex.yx, "market", i.ex.cc + "_market", "marketState", s.isOpen() ? "REGULAR" : "CLOSED", "regularMarketPrice", s.r(s.P),
                "regularMarketChange", s.r(s.C), "regularMarketChangePercent", Math.round(s.pct() * 1e4) / 1e4, "regularMarketTime", s.end,
                "regularMarketDayHigh", s.r(s.hi), "regularMarketDayLow", s.r(s.lo), "regularMarketVolume", s.volume(),
                "regularMarketPreviousClose", s.r(s.prev), "regularMarketOpen", s.r(s.op()), "fiftyTwoWeekHigh", s.r(s.hi52),
                "fiftyTwoWeekLow", s.r(s.lo52), "averageDailyVolume3Month", (long) i.v, "priceHint", s.d, "gmtOffSetMilliseconds", s.offset() * 1000L,
                "exchangeTimezoneName", i.ex.tz, "exchangeTimezoneShortName", s.zone(), "shortName", i.n, "longName", i.n, "symbol", i.y);
        if (s.eq()) m.putAll(o("marketCap", (long) i.mc, "trailingPE", i.pe, "epsTrailingTwelveMonths", i.eps, "trailingAnnualDividendRate", i.dv,
                "trailingAnnualDividendYield", Math.round(i.dv / i.p * 1e6) / 1e6));
        return m;
    }

    Reply yahooQuotes(Req r, long now) {
        List<String> fields = new ArrayList<>(List.of(r.p("fields").split(",")));
        fields.addAll(List.of("symbol", "quoteType", "language", "region", "marketState", "triggerable", "exchange", "currency"));
        List<Object> l = new ArrayList<>();
        for (String y : r.p("symbols").split(",")) {
            Inst i = book.byY(y.trim());
            if (i == null) continue;
            Map<String, Object> q = yq(new Snap(i, now));
            if (!r.p("fields").isEmpty()) q.keySet().retainAll(fields);
            l.add(q);
        }
        return json(200, o("quoteResponse", o("result", l, "error", null)));
    }

    Map<String, Object> ychart(Snap s, String range, String interval) {
        List<Long> ts = s.times(range, Book.seconds(interval));
        List<List<Object>> c = cols(s, ts);
        double cpc = range.equals("1d") || ts.isEmpty() ? s.prev : s.at(ts.get(0) - 60);
        Map<String, Object> meta = o("currency", s.cur(), "symbol", s.i.y, "exchangeName", s.i.ex.yx, "instrumentType", s.type,
                "regularMarketTime", s.end, "gmtoffset", s.offset(), "timezone", s.zone(), "exchangeTimezoneName", s.i.ex.tz,
                "regularMarketPrice", s.r(s.P), "chartPreviousClose", s.r(cpc), "previousClose", s.r(s.prev), "priceHint", s.d,
                "dataGranularity", interval, "range", range);
        return o("meta", meta, "timestamp", ts, "indicators", o("quote", List.of(o("open", c.get(0), "high", c.get(1), "low", c.get(2),
                "close", c.get(3), "volume", c.get(4)))));
    }

    Reply spark(Req r, long now) {
        List<Object> l = new ArrayList<>();
        for (String y : r.p("symbols").split(",")) {
            Inst i = book.byY(y.trim());
            if (i != null) l.add(o("symbol", y.trim(), "response", List.of(ychart(new Snap(i, now), or(r.p("range"), "1d"), or(r.p("interval"), "5m")))));
        }
        if (l.isEmpty()) return json(404, o("spark", o("result", null, "error", o("code", "Not Found", "description", "No data found for spark symbols"))));
        return json(200, o("spark", o("result", l, "error", null)));
    }

    Reply chart(String y, Req r, long now) {
        Inst i = book.byY(y);
        if (i == null) return json(404, o("chart", o("result", null, "error", o("code", "Not Found", "description", "No data found, symbol may be delisted"))));
        return json(200, o("chart", o("result", List.of(ychart(new Snap(i, now), or(r.p("range"), "1mo"), or(r.p("interval"), "1d"))), "error", null)));
    }

    /** finance.yahoo.com quote pages hand out session cookies; the regional news/rss paths give the region's news. */
    Reply yahooWeb(Req r, long now) throws Exception {
        String p = r.path, h = r.host;
        if (p.contains("rss")) {
            String cc = h.endsWith(".finance.yahoo.com") ? h.substring(0, h.indexOf('.')) : "us";
            return rss("Yahoo Finance", "https://" + h + "/", news(null, cc.equals("uk") ? "gb" : cc), 'Y', now);
        }
        if (!p.startsWith("/quote/")) return Reply.text(404, "text/plain", "Not Found");
        Inst i = book.byY(p.substring(7).replace("/", ""));
        String name = esc(i == null ? p.substring(7) : i.n + " (" + i.y + ")"), tok = "AQABB" + sign(String.valueOf(System.nanoTime())).substring(0, 24);
        String d = tok + "&S=" + sign(tok).substring(0, 16) + "; Expires=" + DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochSecond(now + 31557600).atZone(ZoneOffset.UTC)) + "; Max-Age=31557600; Domain=.yahoo.com; Path=/; Secure; HttpOnly";
        // The quote page is a bare HTML page holding only the name and, for a known symbol, the
        // price, unlike the full page the real finance.yahoo.com serves. Its value here is the two
        // session cookies, which share one signed d value.
        return Reply.text(200, "text/html", "<!DOCTYPE html><html><head><title>" + name + " Stock Price, News, Quote</title></head><body><h1>"
                + name + "</h1>" + (i == null ? "" : "<p>" + fmt(i.p, 2) + "</p>") + "</body></html>")
                .header("Set-Cookie", "A1=d=" + d + "; SameSite=Lax").header("Set-Cookie", "A3=d=" + d + "; SameSite=None");
    }

    /** The crumb belongs to an A3/A1 cookie that yahooWeb handed out; without one the answer is 401. */
    Reply crumb(Req r) throws Exception {
        Matcher m = Pattern.compile("A[13]=d=([^&;]+)&S=([^;]+)").matcher(r.headers.getOrDefault("cookie", ""));
        // A crumb is issued only for an A1 or A3 cookie whose S part matches this instance's
        // signature of its d value. The crumb is the first 11 characters of a hash of that d
        // value, so the same cookie always yields the same crumb here.
        if (m.find() && sign(m.group(1)).startsWith(m.group(2))) return Reply.text(200, "text/plain", sign("crumb", m.group(1)).substring(0, 11));
        return json(401, o("finance", o("result", null, "error", o("code", "Unauthorized", "description", "Invalid Cookie"))));
    }

    // ---- Google

    Reply priceUpdates(Req r, long now) {
        String a = r.p("async");
        List<Object> l = new ArrayList<>();
        for (String mid : a.contains("rmids:") ? a.substring(a.indexOf("rmids:") + 6).split("[|,]") : new String[0]) {
            Inst i = book.byM(mid.trim());
            if (i == null) continue;
            Snap s = new Snap(i, now);
            l.add(o("ticker_mid", i.m, "symbol", i.tk(), "price", o("is_price_change_non_negative", s.C >= 0, "last_price", fmt(s.P, s.d),
                    "last_price_dbl", s.r(s.P), "percent_change", fmt(Math.abs(s.pct()), 2) + "%", "price_change", fmt(Math.abs(s.C), s.d),
                    "price_change_dbl", s.r(s.C), "formatted_price", o("double_value", s.r(s.P), "formatted_value", fmt(s.P, s.d))),
                    "localized_last_update_date", s.time(s.end, "MMM d, h:mm a z"), "extended_hour_mode", ""));
        }
        return Reply.text(200, "application/json", ")]}'\n" + gson.toJson(o("PriceUpdates", o("price_update", l))));
    }

    /** Instruments known to Google (mid) or MSN (SecId) matching a query: EXCH:TICKER, ticker, ticker prefix, then name. */
    List<Inst> find(String q, boolean google) {
        String u = q.trim().toUpperCase(Locale.US);
        List<Inst> l = new ArrayList<>();
        for (int rank = 0; rank < 4 && !u.isEmpty(); rank++) for (Inst i : book.instruments) {
            if ((google ? i.m : i.s) == null || i.g == null || l.contains(i)) continue;
            String t = i.tk().toUpperCase(Locale.US);
            if (rank == 0 ? i.g.equalsIgnoreCase(u) : rank == 1 ? t.equals(u) : rank == 2 ? t.startsWith(u) : i.n.toUpperCase(Locale.US).contains(u)) l.add(i);
        }
        return l.subList(0, Math.min(l.size(), 10));
    }

    Reply search(String q, long now) {
        List<Object> l = new ArrayList<>();
        for (Inst i : find(q, true))
            l.add(List.of(i.tk() + " " + i.n, 0, List.of(433, 131), o("t", i.tk(), "x", i.exch(), "m", i.m, "nq", i.exch() + ":" + i.tk(),
                    "c", i.n, "nf", i.n, "s", fmt(i.p, 2))));
        return json(200, List.of(q, l, o("q", q)));
    }

    Reply info(Req r, long now) {
        Inst i = book.byG(r.p("q").split(",")[0]);
        if (i == null) return Reply.text(400, "text/html", "httpserver.cc: Response Code 400");
        Snap s = new Snap(i, now);
        boolean eq = s.eq();
        // The fields fwpe and inst_own are always empty strings. For anything other than an
        // equity, the fields beta, pe, mc, shares and eps are empty as well, whatever the
        // instrument holds.
        Map<String, Object> m = o("id", String.valueOf(Math.abs((long) i.g.hashCode())), "t", i.tk(), "e", i.exch(), "l", fmt(s.P, 2),
                "l_cur", fmt(s.P, 2), "s", s.isOpen() ? "1" : "0", "ltt", s.time(s.end, "h:mma z"), "lt", s.time(s.end, "MMM d, h:mma z"),
                "c", (s.C >= 0 ? "+" : "-") + fmt(Math.abs(s.C), 2), "cp", fmt(s.pct(), 2), "ccol", s.C >= 0 ? "chg" : "chr",
                "name", i.n, "hi", fmt(s.hi, 2), "lo", fmt(s.lo, 2), "vo", big(s.volume()), "avvo", big(i.v),
                "op", fmt(s.op(), 2), "hi52", fmt(s.hi52, 2), "lo52", fmt(s.lo52, 2), "beta", eq ? fmt(i.b, 2) : "", "pe", eq ? fmt(i.pe, 2) : "",
                "fwpe", "", "mc", eq ? big(i.mc) : "", "shares", eq ? big(i.mc / i.p) : "", "inst_own", "", "eps", eq ? fmt(i.eps, 2) : "");
        if (eq && i.dv > 0) m.putAll(o("div", fmt(i.dv / 4, 2), "yld", fmt(i.dv / i.p * 100, 2)));
        return Reply.text(200, "application/json", ")]}'\n" + gson.toJson(m));
    }

    // ---- News

    /** News about an instrument (EXCH:TICKER or ticker), or of a country plus world news; newest first. */
    List<News> news(String about, String cc) {
        List<News> l = new ArrayList<>();
        for (News n : book.news)
            if (about != null ? n.tk.stream().anyMatch(t -> t.equalsIgnoreCase(about) || t.endsWith(":" + about))
                    : n.cc.contains("*") || n.cc.contains(cc.toLowerCase(Locale.US))) l.add(n);
        l.sort(Comparator.comparingInt(n -> n.ago));
        return l;
    }

    static String gToken(News n) {
        return "CBMi" + Base64.getUrlEncoder().withoutPadding().encodeToString(n.u.getBytes(StandardCharsets.UTF_8));
    }

    Reply article(String token) {
        for (News n : book.news)
            if (gToken(n).equals(token)) return Reply.text(302, "text/html", "<A HREF=\"" + esc(n.u) + "\">here</A>").header("Location", n.u);
        return Reply.text(404, "text/plain", "Not Found");
    }

    /** RSS 2.0 in the manner of Yahoo Finance ('Y'), Google News ('G') or Google company news ('C'). */
    Reply rss(String title, String link, List<News> items, char kind, long now) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<channel><title>" + esc(title) + "</title><link>" + esc(link) + "</link><description>" + esc(title)
                + "</description><lastBuildDate>" + utc(now, "EEE, dd MMM yyyy HH:mm:ss Z") + "</lastBuildDate>");
        for (News n : items) {
            boolean g = kind == 'G';
            String url = g ? "https://news.google.com/rss/articles/" + gToken(n) + "?oc=5" : n.u;
            String img = g ? "https://lh3.googleusercontent.com/news/" + n.id + "=w200-h120" : "https://s.yimg.com/uu/api/res/1.2/" + n.id + "/130x86.png";
            String desc = g ? "<ol><li><a href=\"" + esc(url) + "\" target=\"_blank\">" + esc(n.t) + "</a>&nbsp;&nbsp;<font color=\"#6f6f6f\">" + esc(n.s) + "</font></li></ol>"
                    : kind == 'Y' ? "<p><a href=\"" + esc(url) + "\"><img src=\"" + img + "\" width=\"130\" height=\"86\" alt=\"" + esc(n.t) + "\"/></a>" + esc(n.sn) + "</p>" : n.sn;
            b.append("<item><title>").append(esc(g ? n.t + " - " + n.s : n.t)).append("</title><link>").append(esc(url))
                    .append("</link><guid isPermaLink=\"false\">").append(g ? gToken(n) : n.id).append("</guid><pubDate>")
                    .append(utc(now - n.ago * 60L, "EEE, dd MMM yyyy HH:mm:ss Z")).append("</pubDate><description>").append(esc(desc))
                    .append("</description><source url=\"").append(esc(n.u.replaceFirst("(https?://[^/]+).*", "$1"))).append("\">").append(esc(n.s))
                    .append("</source><media:content url=\"").append(img).append("\" medium=\"image\" width=\"130\" height=\"86\"/></item>");
        }
        return Reply.text(200, "application/rss+xml", b.append("</channel></rss>").toString());
    }

    // ---- MSN finance-services

    Reply msn(Req r, String p, long now) {
        List<Object> l = new ArrayList<>();
        switch (p) {
            case "/market.svc/chartandquotes", "/market.svc/realtimequotes" -> {
                for (Inst i : byFeed(r.p("symbols"))) {
                    Snap s = new Snap(i, now);
                    l.add(p.endsWith("realtimequotes") ? mq(s) : o("Quotes", mq(s), "Chart", mchart(s, or(r.p("chartType"), "1d_5M"))));
                }
            }
            case "/market.svc/relatedstockquotes" -> {
                Inst i = book.byF(r.p("stockKey"));
                if (i != null) for (Inst o : book.peers(i)) if (l.size() < 6 && o.f != null) l.add(mq(new Snap(o, now)));
            }
            case "/market.svc/indexdetailsv2" -> {
                for (Inst i : byFeed(r.p("symbols"))) l.add(indexDetails(i, Integer.parseInt(or(r.p("noOfConstituents"), "30")), now));
            }
            case "/market.svc/consolidatedbingnews" -> {
                Set<News> seen = new LinkedHashSet<>();
                for (Inst i : byFeed(r.p("symbol"))) seen.addAll(news(i.g, null));
                for (News n : seen) if (l.size() < 15) l.add(topic(n, or(r.p("mkt"), "en-US").toLowerCase(Locale.US), now));
            }
            case "/market.svc/mtautocomplete" -> {
                List<Map<String, Object>> d = msnInfos(r.p("q"));
                return json(200, o("status", o("code", 200, "msg", "OK"), "total", d.size(), "count", d.size(), "data", d));
            }
            default -> {
                return Reply.text(404, "text/plain", "Not Found");
            }
        }
        return json(200, l);
    }

    List<Inst> byFeed(String list) {
        List<Inst> l = new ArrayList<>();
        for (String f : list.split(",")) {
            Inst i = book.byF(f.trim());
            if (i != null && !l.contains(i)) l.add(i);
        }
        return l;
    }

    static String offset(Snap s, String format) {
        int off = s.offset();
        return String.format(Locale.US, format, off < 0 ? "-" : format.startsWith("UTC") ? "+" : "", Math.abs(off) / 3600, Math.abs(off) % 3600 / 60);
    }

    Map<String, Object> mq(Snap s) {
        Inst i = s.i;
        String[] f = i.f.split("\\.");
        return o("Sym", i.tk(), "ShtName", i.n, "Cmp", i.n, "Eqsm", i.tk(), "E1", f[0], "E2", f.length > 3 ? f[3] : "", "FlIns", i.f,
                "Ex", i.ex.nm, "Cur", s.cur(), "Typ", s.eq() ? "Stock" : "Index", "Lp", s.r(s.P), "Ch", s.r(s.C), "Chp", rd(s.pct()),
                "Op", s.r(s.op()), "Pp", s.r(s.prev), "Dh", s.r(s.hi), "Dl", s.r(s.lo), "Yh", s.r(s.hi52), "Yl", s.r(s.lo52), "V", s.volume(),
                "avgV", (long) i.v, "Mc", i.mc, "Pe", i.pe, "Eps", i.eps, "DvRt", i.dv, "Dy", s.eq() ? rd(i.dv / i.p * 100) : 0, "Beta", i.b,
                "Lt", s.time(s.end, "HH:mm:ss"), "Ld", s.time(s.end, "dd-MM-yyyy"), "utcOff", offset(s, "UTC%s%02d:%02d"), "tz", i.ex.tz,
                "RelStks", List.of(), "cmpLang", List.of());
    }

    /** MSN chart: T of the first point in minutes since 2000-01-01 (exchange wall time), later ones as offsets from it. */
    Map<String, Object> mchart(Snap s, String type) {
        String[] ri = msnSpan(type);
        List<Long> ts = s.times(ri[0], Book.seconds(ri[1]));
        List<Object> series = new ArrayList<>();
        long t0 = 0;
        for (double[] b : s.bars(ts)) {
            long t = ChronoUnit.MINUTES.between(LocalDateTime.of(2000, 1, 1, 0, 0), LocalDateTime.ofInstant(Instant.ofEpochSecond((long) b[0]), s.z));
            if (series.isEmpty()) t0 = t;
            series.add(o("T", series.isEmpty() ? t : t - t0, "P", s.r(b[4]), "Hp", s.r(b[2]), "Lp", s.r(b[3]), "Op", s.r(b[1]), "V", (long) b[5]));
        }
        String local = "yyyy-MM-dd'T'HH:mm:ss";
        return o("Ct", ri[0].replace("mo", "m"), "St", s.time(ts.isEmpty() ? s.open : ts.get(0), local), "Et", s.time(ri[0].equals("1d") ? s.close : s.end, local),
                "Tkr", s.i.f, "Ycp", String.valueOf(s.r(s.prev)), "Series", series, "AfterHoursSeries", List.of());
    }

    /** Constituents: the equities of the index's country by market value; movers among them. */
    Map<String, Object> indexDetails(Inst idx, int count, long now) {
        List<Map<String, Object>> cl = new ArrayList<>();
        List<Inst> members = book.peers(idx);
        members.sort(Comparator.comparingDouble(m -> -m.mc));
        for (Inst m : members) if (m.f != null && cl.size() < count) cl.add(mq(new Snap(m, now)));
        return o("Idx", idx.f, "Cl", cl, "Mvs", o("X", idx.ex.nm, "G", top(cl, "Chp", 1), "L", top(cl, "Chp", -1), "A", top(cl, "V", 0)));
    }

    /** Up to five quotes by key: rising (1) or falling (-1) Chp first, or any by largest value (0). */
    static List<Map<String, Object>> top(List<Map<String, Object>> l, String key, int sign) {
        return l.stream().filter(q -> sign == 0 || Math.signum(((Number) q.get(key)).doubleValue()) == sign)
                .sorted(Comparator.comparingDouble(q -> -(sign == 0 ? 1 : sign) * ((Number) q.get(key)).doubleValue())).limit(5).toList();
    }

    Map<String, Object> topic(News n, String mkt, long now) {
        long pub = now - n.ago * 60L;
        String id = "AA" + n.id, unit = n.ago < 60 ? "minute" : n.ago < 1440 ? "hour" : "day";
        int ago = n.ago < 60 ? n.ago : n.ago < 1440 ? n.ago / 60 : n.ago / 1440;
        return o("ArticleId", id, "ArticleUrl", "https://www.msn.com/" + mkt + "/money/markets/" + slug(n.t) + "/ar-" + id,
                "PublishTime", ago + " " + unit + (ago == 1 ? "" : "s") + " ago", "Source", n.s, "Title", n.t, "Snippet", n.sn,
                "Thumbnail", o("Url", MSN_IMG + id + ".img?w=200&h=120", "Height", 120, "Weidth", 200), "LtUpDtTm", utc(pub, ISO),
                "PbTmStp", "/Date(" + pub * 1000 + "+0000)/", "ProviderLogoUrl", MSN_IMG + "logo-" + slug(n.s) + ".img", "PublishTimeRaw", pub * 1000);
    }

    /** MSN instrument records (MTAutocomplete, Bing autosuggest) for a symbol query. */
    List<Map<String, Object>> msnInfos(String q) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Inst i : find(q, false)) {
            boolean idx = i.type().equals("INDEX");
            l.add(o("FullInstrument", i.f, "RT00S", i.tk(), "ExMicCode", i.ex.yx, "AC040", i.ex.ms, "SecId", i.s,
                    "RT00T", idx ? "10" : "1", "RT0SN", i.n, "RT0EC", i.ex.nm, "OS001", i.tk(), "OS010", idx ? "INDEX" : "STOCK",
                    "OS01W", i.n, "RT00E", i.ex.code, "locale", "en-us"));
        }
        return l;
    }

    // ---- assets.msn.com

    /** QuoteSummary answers a flat list with the blocks of the intents asked; Charts a list of lists of charts. */
    Reply msnAssets(Req r, boolean charts, long now) {
        List<Object> l = new ArrayList<>();
        String intents = r.p("intents"), type = or(r.p("type"), "1D1M");
        for (String id : r.p("ids").split(",")) {
            Inst i = book.byS(id.trim());
            if (i == null) continue;
            Snap s = new Snap(i, now);
            if (charts) {
                l.add(List.of(mv2chart(s, type)));
                continue;
            }
            Map<String, Object> m = o("_t", "QuoteSummary", "id", i.s, "instrumentId", i.s);
            if (intents.contains("Quotes")) m.put("quote", mv2quote(s));
            if (intents.contains("Exchanges")) m.put("exchange", o("_t", "Exchange", "_p", i.s, "id", i.ex.code, "instrumentId", i.s,
                    "timeZone", i.ex.tz, "utcOffset", offset(s, "%s%02d:%02d:00"), "countryCode", i.ex.cc.toUpperCase(Locale.US), "displayName", i.ex.nm));
            if (intents.contains("QuoteDetails") && s.eq()) m.put("equity", o("beta", i.b, "relatedStocks", List.of()));
            if (intents.contains("Charts")) m.put("chart", mv2chart(s, type));
            l.add(m);
        }
        return json(200, l);
    }

    Map<String, Object> mv2quote(Snap s) {
        Inst i = s.i;
        return o("_t", "Quote", "_p", i.s, "id", i.s, "instrumentId", i.s, "displayName", i.n, "symbol", i.tk(), "exchangeName", i.ex.nm,
                "exchangeId", i.ex.code, "currency", s.cur(), "securityType", s.eq() ? "stock" : "index", "price", s.r(s.P), "priceChange", s.r(s.C),
                "priceChangePercent", rd(s.pct()), "priceDayOpen", s.r(s.op()), "priceDayHigh", s.r(s.hi), "priceDayLow", s.r(s.lo),
                "pricePreviousClose", s.r(s.prev), "price52wHigh", s.r(s.hi52), "price52wLow", s.r(s.lo52), "accumulatedVolume", s.volume(),
                "averageVolume", (long) i.v, "marketCap", i.mc, "peRatio", i.pe, "yieldPercent", s.eq() ? rd(i.dv / i.p * 100) : 0,
                "timeLastTraded", utc(s.end, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    Map<String, Object> mv2chart(Snap s, String type) {
        String[] ri = msnSpan(type);
        List<Long> ts = s.times(ri[0], Book.seconds(ri[1]));
        List<List<Object>> c = cols(s, ts);
        double cpc = ri[0].equals("1d") || ts.isEmpty() ? s.prev : s.at(ts.get(0) - 60);
        return o("_t", "Chart", "_p", s.i.s, "instrumentId", s.i.s, "displayName", s.i.n, "symbol", s.i.tk(), "chartType", type,
                "pricePreviousClose", s.r(cpc), "timeLastUpdated", utc(s.now, ISO), "exchangeId", s.i.ex.code,
                "series", o("timeStamps", ts.stream().map(t -> utc(t, ISO)).toList(), "prices", c.get(3), "pricesHigh", c.get(1), "pricesLow", c.get(2),
                        "openPrices", c.get(0), "volumes", c.get(4), "startTime", utc(ts.isEmpty() ? s.open : ts.get(0), ISO),
                        "endTime", utc(ri[0].equals("1d") ? s.close : s.end, ISO), "priceHigh", s.r(s.hi), "priceLow", s.r(s.lo)));
    }

    /** An article's details; one that MSN wrote itself (its link on www.msn.com) has no source link. */
    Reply detail(String[] p) {
        for (News n : book.news)
            if (p.length == 2 && p[1].equals("AA" + n.id))
                return json(200, o("id", p[1], "type", "article", "title", n.t, "abstract", n.sn, "locale", p[0],
                        "sourceHref", n.u.startsWith("https://www.msn.com/") ? "" : n.u));
        return json(404, o("error", "NotFound"));
    }

    // ---- NSE IX, SGX, Bursa Malaysia

    /** GIFT Nifty futures for the next three monthly expiries (last Thursdays). */
    Reply nseix(long now) {
        List<Object> l = new ArrayList<>();
        for (Inst i : book.instruments) {
            if (i.nx == null) continue;
            Snap s = new Snap(i, now);
            LocalDate day = s.date(now), e = day.with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY));
            if (e.isBefore(day)) e = day.plusMonths(1).with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY));
            for (int k = 0; k < 3; k++, e = e.plusMonths(1).with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY))) {
                // Each futures price is the index snapshot scaled by a fixed step per expiry
                // (factors 1, 1.004 and 1.008 for k = 0, 1, 2), and volume is divided by k + 1.
                // These are therefore derived figures, not the exchange's traded futures.
                double f = 1 + 0.004 * k;
                String exp = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US).format(e);
                l.add(o("SYMBOL", i.nx, "INSTRUMENTTYPE", "FUTIDX", "EXPIRYDATE", exp, "LASTPRICE", rd(s.P * f), "CHANGE", rd(s.C * f),
                        "PERCHANGE", rd(s.pct()), "TIMESTMP", s.time(s.end, "dd-MMM-yyyy HH:mm:ss"), "VOLUME", s.volume() / (k + 1),
                        "INSTRUMENT", "FUTIDX " + i.nx + " " + exp, "SYMBOL_DESC", i.n, "id", l.size() + 1));
            }
        }
        return json(200, o("data", l));
    }

    Reply sgx(String pid, long now) {
        for (Inst i : book.instruments)
            if (pid.equals(i.sp)) {
                Snap s = new Snap(i, now);
                return json(200, o("data", List.of(o("lp", s.r(s.P), "op", s.r(s.op()), "h", s.r(s.hi), "l", s.r(s.lo), "c", s.r(s.C), "ptc", rd(s.pct()),
                        "pc", s.r(s.prev), "trading_time", utc(s.end, "yyyyMMdd_HHmmss"), "pid", pid, "n", i.n, "yl", s.r(s.lo52), "yh", s.r(s.hi52))),
                        "meta", o("code", "200", "processingTime", "2", "message", "", "processedTime", now * 1000)));
            }
        return json(404, o("data", List.of(), "meta", o("code", "404", "processingTime", "1", "message", "Not Found", "processedTime", now * 1000)));
    }

    Reply bursa(String k, int limit) {
        List<Object> l = new ArrayList<>();
        for (Inst i : book.instruments)
            if (i.kc != null && !k.isEmpty() && (i.tk().contains(k) || i.n.toUpperCase(Locale.US).contains(k)) && l.size() < limit)
                l.add(o("stock_code", i.kc, "name", i.n, "short_name", i.tk()));
        return json(200, o("total", l.size(), "data", l));
    }

    // ---- images

    /** A plain PNG: the size from the URL (WxH or w=..&h=..), the colour from the URL. */
    Reply png(Req r) throws Exception {
        Matcher m = Pattern.compile("(\\d{2,3})x(\\d{2,3})|w=(\\d{2,3})&h=(\\d{2,3})").matcher(r.target);
        boolean chart = r.path.contains("chart");
        // Images default to 274x130 for any path containing "chart" and 64x64 otherwise. A size in
        // the target, either as 2–3 digit WxH or as w=..&h=.., overrides the default.
        int w = chart ? 274 : 64, h = chart ? 130 : 64;
        if (m.find()) {
            int k = m.group(1) != null ? 1 : 3;
            w = Integer.parseInt(m.group(k));
            h = Integer.parseInt(m.group(k + 1));
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The whole image is one flat colour whose hue comes from the low byte of the request
        // target's hash. No chart, logo or photo is drawn, unlike the real image hosts this
        // answers for, and the same URL always gives the same colour.
        g.setColor(new Color(Color.HSBtoRGB((r.target.hashCode() & 0xff) / 255f, 0.35f, 0.85f)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return new Reply(200, "image/png", b.toByteArray());
    }
}
