// Part of the data stand-in (stubs/server): the services' market data behind its answers.
package standin.data;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Exchanges, currencies, instruments and news read from instruments.json, and a deterministic price
 * model that turns an instrument's price and change into quotes and series for any moment.
 */
final class Book {
    static final class Ex { String tz = "UTC", h = "00:00-24:00", cur = "USD", ms = "", code = "", cc = "*", yx = "", nm = ""; }

    static final class Inst {
        String g, y, m, f, s, n, x, kc, sp, nx;
        double p, c, v, mc, pe, eps, dv, b;
        transient Ex ex;

        String exch() { return x != null ? x : g.substring(0, g.indexOf(':')); }
        String tk() { return g != null ? g.substring(g.indexOf(':') + 1) : y; }
        String type() {
            if ("CCY".equals(x)) return "CURRENCY";
            if (nx != null || y != null && y.endsWith("=F")) return "FUTURE";
            if (g != null && g.startsWith("INDEX") || y != null && y.startsWith("^") || f != null && f.contains(".10.")) return "INDEX";
            return "EQUITY";
        }
    }

    static final class News { String id, t, s, u, sn; int ago; List<String> cc = List.of(), tk = List.of(); }

    Map<String, Ex> exchanges;
    Map<String, double[]> fx;
    List<Inst> instruments;
    List<News> news;
    private final transient Map<Inst, double[]> moved = new HashMap<>();

    static Book load() throws Exception {
        InputStream in = Book.class.getResourceAsStream("instruments.json");
        if (in == null) in = Files.newInputStream(Path.of(System.getProperty("standin.data",
                Path.of(System.getProperty("basedir", "."), "stubs/server/standin/data/instruments.json").toString())));
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Book b = new Gson().fromJson(r, Book.class);
            for (Inst i : b.instruments) i.ex = b.exchanges.get(i.exch());
            return b;
        }
    }

    Inst byY(String y) {
        for (Inst i : instruments) if (y.equalsIgnoreCase(i.y)) return i;
        double[] a, b;
        if (y.length() == 8 && y.toUpperCase(Locale.US).endsWith("=X") && (a = fx.get(y.substring(0, 3).toUpperCase(Locale.US))) != null
                && (b = fx.get(y.substring(3, 6).toUpperCase(Locale.US))) != null) {
            Inst i = new Inst();
            i.y = y.toUpperCase(Locale.US);
            i.x = "CCY";
            i.n = i.y.substring(0, 3) + "/" + i.y.substring(3, 6);
            i.p = b[0] / a[0];
            i.c = i.p - (b[0] - b[1]) / (a[0] - a[1]);
            i.ex = exchanges.get("CCY");
            return i;
        }
        return null;
    }

    Inst byG(String et) {
        String k = et.replace("%3A", ":").replace("%3a", ":");
        for (Inst i : instruments) if (k.equalsIgnoreCase(i.g)) return i;
        return null;
    }

    Inst byM(String mid) {
        for (Inst i : instruments) if (mid.equals(i.m)) return i;
        return null;
    }

    Inst byF(String feed) {
        for (Inst i : instruments) if (feed.equalsIgnoreCase(i.f)) return i;
        return null;
    }

    Inst byS(String id) {
        for (Inst i : instruments) if (id.equalsIgnoreCase(i.s)) return i;
        return null;
    }

    /** A new price for the instruments with this symbol (Yahoo symbol or ticker); the previous close stays. */
    boolean price(String symbol, double p) {
        boolean found = false;
        for (Inst i : instruments) {
            if (symbol.equalsIgnoreCase(i.y) || i.g != null && symbol.equalsIgnoreCase(i.tk())) {
                moved.putIfAbsent(i, new double[]{i.p, i.c});
                i.c = p - (i.p - i.c);
                i.p = p;
                found = true;
            }
        }
        return found;
    }

    /** Back to the data file's prices. */
    void resetPrices() {
        moved.forEach((i, pc) -> {
            i.p = pc[0];
            i.c = pc[1];
        });
        moved.clear();
    }

    /** Equities of the same country as i (i itself excluded). */
    List<Inst> peers(Inst i) {
        List<Inst> l = new ArrayList<>();
        for (Inst o : instruments) if (o != i && o.ex.cc.equals(i.ex.cc) && o.type().equals("EQUITY")) l.add(o);
        return l;
    }

    static final long[] PERIOD = {2400, 18000, 259200, 1987200, 14688000};
    static final double[] WEIGHT = {0.3, 0.5, 1, 2, 4};

    /**
     * One instrument at one moment. The session is the latest one that has opened; its end is now,
     * or the close when the market has closed. The walk runs from the previous close (before the
     * open, with a yearly drift) over the day's open to the data file's price at the end, plus
     * smooth sine terms whose phases come from the symbol.
     */
    static final class Snap {
        final Inst i;
        final ZoneId z;
        final String type;
        final int om, cm, d;
        final long now, open, close, end;
        final double P, C, prev, O, vol, drift, u, wo, we;
        final double[] ph = new double[5];
        double hi, lo, hi52, lo52;
        long step;

        Snap(Inst i, long now) {
            this.i = i;
            this.now = now;
            z = ZoneId.of(i.ex.tz);
            String[] h = i.ex.h.split("[-:]");
            // The hours give one range a day, so an exchange with a midday break appears to trade
            // straight through it.
            om = Integer.parseInt(h[0]) * 60 + Integer.parseInt(h[1]);
            cm = Integer.parseInt(h[2]) * 60 + Integer.parseInt(h[3]);
            LocalDate day = date(now);
            while (weekend(day) || at(day, om) > now) day = day.minusDays(1);
            open = at(day, om);
            close = at(day, cm);
            end = Math.min(now, close);
            Random r = new Random((i.y != null ? i.y : i.g).hashCode());
            for (int k = 0; k < 5; k++) ph[k] = r.nextDouble() * 2 * Math.PI;
            drift = -0.05 + 0.25 * r.nextDouble();
            u = r.nextDouble();
            P = i.p;
            C = i.c;
            prev = P - C;
            O = prev + C * (0.1 + 0.4 * u);
            type = i.type();
            this.d = type.equals("CURRENCY") ? 4 : 2;
            vol = d == 4 ? 0.003 : type.equals("EQUITY") ? 0.012 : 0.008;
            wo = w(open);
            we = w(end);
            hi = lo = P;
            for (long s = open; s <= end; s += 60) { double q = at(s); hi = Math.max(hi, q); lo = Math.min(lo, q); }
            hi52 = hi;
            lo52 = lo;
            for (int k = 1; k < 365; k++) { double q = at(end - k * 86400L); hi52 = Math.max(hi52, q); lo52 = Math.min(lo52, q); }
        }

        boolean eq() { return type.equals("EQUITY"); }

        /** Rounded to the instrument's price digits. */
        double r(double v) { return Math.round(v * Math.pow(10, d)) / Math.pow(10, d); }

        double pct() { return C / prev * 100; }

        double op() { return at(open); }

        int offset() { return z.getRules().getOffset(Instant.ofEpochSecond(end)).getTotalSeconds(); }

        String zone() {
            TimeZone tz = TimeZone.getTimeZone(z);
            return tz.getDisplayName(tz.inDaylightTime(new Date(end * 1000)), TimeZone.SHORT, Locale.US);
        }

        String cur() { return d == 4 ? i.y.substring(3, 6) : i.ex.cur; }

        String time(long t, String pattern) { return DateTimeFormatter.ofPattern(pattern, Locale.US).format(Instant.ofEpochSecond(t).atZone(z)); }

        LocalDate date(long t) { return Instant.ofEpochSecond(t).atZone(z).toLocalDate(); }

        long at(LocalDate d, int minutes) { return d.atStartOfDay(z).plusMinutes(minutes).toEpochSecond(); }

        static boolean weekend(LocalDate d) { return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY; }

        boolean isOpen() { return now < close; }

        double w(long t) {
            double s = 0;
            for (int k = 0; k < 5; k++) s += vol * WEIGHT[k] * Math.sin(2 * Math.PI * (t % PERIOD[k]) / PERIOD[k] + ph[k]);
            return s;
        }

        double at(long t) {
            if (t >= open) {
                double f = end > open ? Math.min(1, (t - open) / (double) (end - open)) : 1;
                return O + (P - O) * f + P * (w(t) - wo - f * (we - wo));
            }
            return prev * Math.exp(-drift * (open - t) / 86400.0 / 365) * (1 + w(t) - wo);
        }

        long volume() { return (long) (i.v * (end - open) / Math.max(1, close - open) * (0.7 + 0.6 * u)); }

        /**
         * Bar start times for a Yahoo-style range ("1d", "5d" in sessions; "3mo", "1y", "ytd", "max")
         * and an interval in seconds: intraday bars within the sessions, daily ones at the opens.
         */
        List<Long> times(String range, long interval) {
            String r = range.toLowerCase(Locale.US);
            long start;
            if (r.matches("\\d+d")) {
                LocalDate d = date(open);
                for (int k = Integer.parseInt(r.substring(0, r.length() - 1)); k > 1; k--) do d = d.minusDays(1); while (weekend(d));
                start = at(d, om);
            } else if (r.equals("ytd")) {
                start = date(end).withDayOfYear(1).atStartOfDay(z).toEpochSecond();
            } else {
                // Here max is a fixed 20 years, whereas the service goes back to the instrument's
                // first trade.
                int n = r.equals("max") ? 20 : Integer.parseInt("0" + r.replaceAll("\\D", ""));
                start = end - (long) (n * (r.endsWith("mo") ? 30.44 : r.endsWith("wk") ? 7 : 365.25) * 86400);
            }
            step = Math.max(60, interval);
            while ((end - start) / step > 5000) step *= 2;
            long len = Math.max(60, close - open);
            List<Long> l = new ArrayList<>();
            // Bars longer than a day advance by whole days from the range start (1wk by 7, 1mo by
            // 30), not at the calendar week or month starts the service uses.
            for (LocalDate d = date(start); at(d, 0) <= end; d = d.plusDays(Math.max(1, step / 86400))) {
                if (weekend(d) && step <= 86400) continue;
                long o = at(d, om);
                for (long t = o; t <= end && (t == o || t < o + len); t += Math.min(step, len)) if (t >= start) l.add(t);
            }
            return l;
        }

        /** Rows {t, open, high, low, close, volume} over the bar times of the last times() call. */
        List<double[]> bars(List<Long> ts) {
            List<double[]> l = new ArrayList<>();
            for (long t : ts) {
                long e = Math.min(t + step, end);
                double o = at(t), c = at(e), mid = at((t + e) / 2);
                double share = step < 86400 ? step / (double) Math.max(60, close - open) : step / 86400.0;
                double v = i.v * share * (0.6 + 0.8 * Math.abs(Math.sin(t * 12.9898 + u * 78.233)));
                l.add(new double[]{t, o, Math.max(o, Math.max(c, mid)), Math.min(o, Math.min(c, mid)), c, Math.floor(v)});
            }
            return l;
        }
    }

    /** Interval text ("5m", "1h", "1d", "1wk", "1mo") in seconds. */
    static long seconds(String interval) {
        String s = interval.toLowerCase(Locale.US);
        long n = Long.parseLong(s.replaceAll("\\D", ""));
        String u = s.replaceAll("\\d", "");
        return n * switch (u) { case "m" -> 60; case "h" -> 3600; case "d" -> 86400; case "wk" -> 604800; case "mo" -> 2629800; default -> 300; };
    }
}
