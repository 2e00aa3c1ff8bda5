package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.priridor.standins.StandIns;

/** Xtream parsing against the panel stand-in; a local server with fixed bodies covers what its catalog lacks. */
@RunWith(RobolectricTestRunner.class)
public class XtreamApiTest {
    /** Body per action for the local server (single quotes become double); no body → HTTP 500. */
    private static final Map<String, String> BODIES = new ConcurrentHashMap<>();
    /**
     * Local server for the answers the panel catalog lacks; it is bound to port 0 so the system
     * picks a free port, which local() reads back.
     */
    private static HttpServer fixed;
    private static String panel;

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
        panel = StandIns.panelUrl();
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", ex -> {
            // Extracts the action value from the query: the first alternative captures it, and the
            // second (.*) matches any query without action and leaves $1 empty. A request with no
            // query becomes the text null and also yields "". For example,
            // "username=u&password=p&action=get_series" gives get_series.
            String body = BODIES.get(String.valueOf(ex.getRequestURI().getQuery()).replaceFirst(".*action=([^&]*).*|.*", "$1"));
            // Single quotes in stored bodies become double quotes, so the JSON can be written in
            // Java strings without escapes; a missing body sends the text fail with status 500.
            byte[] b = (body == null ? "fail" : body.replace('\'', '"')).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 500 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fixed.start();
    }

    @AfterClass
    public static void stopFixed() {
        fixed.stop(0);
    }

    /** Runs one call and waits for its answer (OkHttp threads): {value, error}. */
    private static <T> Object[] call(Consumer<Callback<T>> start) throws InterruptedException {
        // Slot 0 receives the value from ok and slot 1 the message from error; countDown before
        // await returns makes these writes visible to the test thread.
        Object[] got = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        start.accept(new Callback<T>() {
            @Override public void ok(T v) { got[0] = v; done.countDown(); }

            @Override public void error(String m) { got[1] = m; done.countDown(); }
        });
        // Fails the test if neither callback fires within 20 seconds.
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        return got;
    }

    @SuppressWarnings("unchecked")
    private static <T> T ok(Consumer<Callback<T>> start) throws InterruptedException {
        // Asserts that error was not called, then returns the value; a null value with no error
        // passes through as null.
        Object[] got = call(start);
        assertNull("error", got[1]);
        return (T) got[0];
    }

    private static XtreamApi demo() {
        return new XtreamApi(panel + "/", "demo", "demo123");
    }

    private static XtreamApi local() {
        // Bare host:port with no scheme and fixed credentials; tests that use it expect XtreamApi
        // to reach the local server this way.
        return new XtreamApi("127.0.0.1:" + fixed.getAddress().getPort(), "u", "p");
    }

    private static List<String> names(List<MediaEntry> items) {
        List<String> out = new ArrayList<>();
        for (MediaEntry e : items) out.add(e.name);
        return out;
    }

    @Test
    public void authenticateAcceptsActiveAccountsOnly() throws Exception {
        // The demo account logs in, the vencido account is refused with the credentials message,
        // and port 99999, outside the valid range 0–65535, gives the DNS message.
        assertEquals(true, XtreamApiTest.<Boolean>ok(demo()::authenticate));
        assertEquals("Login, senha ou DNS recusado pelo servidor.",
                XtreamApiTest.<Boolean>call(new XtreamApi(panel, "vencido", "vencido123")::authenticate)[1]);
        assertEquals("DNS inválido. Confira o endereço e a porta.",
                XtreamApiTest.<Boolean>call(new XtreamApi("127.0.0.1:99999", "demo", "demo123")::authenticate)[1]);
    }

    @Test
    public void categoriesAndItemsOfTheCatalog() throws Exception {
        XtreamApi api = demo();
        List<String> cats = new ArrayList<>();
        // Each category is flattened to "id name type", so the whole list compares in one
        // assertion.
        for (Category c : XtreamApiTest.<List<Category>>ok(cb -> api.loadCategories("live", cb))) cats.add(c.id + " " + c.name + " " + c.type);
        assertEquals(List.of("10 Notícias live", "11 Esportes live"), cats);

        List<MediaEntry> comedy = ok(cb -> api.loadItems("movie", "21", 0, cb));
        assertEquals(List.of("Casamento Trocado", "O Vizinho do 302"), names(comedy));
        MediaEntry neighbor = comedy.get(1);
        assertEquals("204 " + panel + "/movie/demo/demo123/204.mkv", neighbor.id + " " + neighbor.primaryUrl);
        // A movie has a single playback candidate, its .mkv url built as
        // base/movie/user/password/id.ext.
        assertEquals(List.of(neighbor.primaryUrl), neighbor.playbackCandidates);

        List<MediaEntry> live = ok(cb -> api.loadItems("live", "", 2, cb));
        assertEquals(List.of("Canal Notícias 24h", "Jornal da Cidade"), names(live));
        String url = panel + "/live/demo/demo123/101.";
        // A live channel gets two candidates in order: the .ts url first, then the .m3u8 url for
        // the same stream id.
        assertEquals(List.of(url + "ts", url + "m3u8"), live.get(0).playbackCandidates);

        MediaEntry series = XtreamApiTest.<List<MediaEntry>>ok(cb -> api.loadItems("series", "30", 0, cb)).get(0);
        // For a series entry, id and seriesId are both expected to be the panel's series id 301.
        assertEquals("301 301 Faróis do Sul", series.id + " " + series.seriesId + " " + series.name);
    }

    @Test
    public void episodesAreSortedBySeasonThenEpisode() throws Exception {
        List<MediaEntry> fromPanel = ok(cb -> demo().loadSeriesEpisodes("301", cb));
        assertEquals(5, fromPanel.size());
        assertEquals(panel + "/series/demo/demo123/30101.mp4", fromPanel.get(0).primaryUrl);

        // Season 2 comes before season 1 in the JSON object and the episodes of season 1 are
        // reversed; episode_num is given as a string in one place and a number in another, and
        // episode 21 has no title.
        BODIES.put("get_series_info", "{'info':{},'episodes':{'2':[{'id':'21','episode_num':'1'}],"
                + "'1':[{'id':'12','episode_num':2,'title':'Dois'},{'id':'11','episode_num':1,'title':'Um'}]}}");
        List<String> order = new ArrayList<>();
        for (MediaEntry e : XtreamApiTest.<List<MediaEntry>>ok(cb -> local().loadSeriesEpisodes("9", cb))) {
            order.add(e.season + "x" + e.episode + " " + e.id + " " + e.name);
        }
        // Sorted by season, then episode; the untitled episode is expected to be named Episódio 1
        // from its number.
        assertEquals(List.of("1x1 11 Um", "1x2 12 Dois", "2x1 21 Episódio 1"), order);
    }

    @Test
    public void detailsFillACopyWithFallbacks() throws Exception {
        MediaEntry movie = new MediaEntry();
        movie.type = "movie";
        movie.id = "201";
        movie.image = "catalog.png";
        MediaEntry d = ok(cb -> demo().loadMediaDetails(movie, cb));
        assertEquals("2021|Ação|7.4|Uma equipe de resgate enfrenta uma tempestade no porto.|" + panel + "/images/movie-port.png",
                String.join("|", d.year, d.genre, d.rating, d.synopsis, d.image));
        // The entry passed in keeps catalog.png and an empty synopsis, so the details are expected
        // in a separate copy.
        assertEquals("catalog.png|", movie.image + "|" + movie.synopsis);

        // Blank or " null " info fields should fall back to the top-level ones: description "Da
        // raiz" for the plot, "Drama" for the genre, and the year 2019 taken from releasedate
        // 14/05/2019.
        BODIES.put("get_vod_info", "{'info':{'plot':' null ','description':'','genre':' ','releasedate':'14/05/2019'},"
                + "'plot':'','description':'Da raiz','genre':'Drama','rating':'5'}");
        MediaEntry f = ok(cb -> local().loadMediaDetails(movie, cb));
        // The answer has no image, so the entry's own catalog.png is expected to stay.
        assertEquals("2019|Drama|5|Da raiz|catalog.png", String.join("|", f.year, f.genre, f.rating, f.synopsis, f.image));
    }

    @Test
    public void homeLoadsAllThreeTypesAndStrictFailsOnAnyError() throws Exception {
        CacheStore.HomeCache home = ok(demo()::loadHome);
        // The demo catalog holds 4 movies, 2 series and 4 live channels.
        assertEquals("4 2 4", home.movies.size() + " " + home.series.size() + " " + home.live.size());
        assertTrue(home.savedAt > 0);

        // With no get_vod_streams body, the movies request gets HTTP 500 while the series and live
        // requests succeed.
        BODIES.remove("get_vod_streams");
        BODIES.put("get_series", "[{'series_id':1,'name':'S'}]");
        BODIES.put("get_live_streams", "[]");
        // loadHome is expected to deliver anyway, with the series it did load.
        assertEquals(List.of("S"), names(XtreamApiTest.<CacheStore.HomeCache>ok(local()::loadHome).series));
        Object[] strict = XtreamApiTest.<CacheStore.HomeCache>call(local()::loadHomeStrict);
        // loadHomeStrict is expected to report the HTTP 500 through error and give no value, which
        // prints as null.
        assertEquals("null Servidor retornou HTTP 500.", strict[0] + " " + strict[1]);
    }
}
