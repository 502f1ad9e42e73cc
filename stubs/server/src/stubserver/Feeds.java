/*
 * Stand-ins for the outside content the app reads (stubs/server): the "Oggi al cinema" news feed
 * (http://www.oggialcinema.net/feed/, RSS 2.0 made from the films in data.json: one item per film
 * still or soon programmed, its poster as enclosure) and the promo pages server adv.example (the page of
 * each point where the app shows one, from data.json's advPages: a film's page in HTML, or a url), and the
 * trailer feed it.feed.previewnetworks.com/v3.1/cinema/{idFilmprovider}/... (the clips of the film with that
 * idFilmprovider in data.json, mp4 files with their url; an unknown id has no clips).
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Xml;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Feeds {

    private Feeds() {
    }

    static Reply handle(Store store, Req req) {
        if (req.host.equals("www.oggialcinema.net") && (req.path.equals("/feed/") || req.path.equals("/feed"))) {
            synchronized (store) {
                if (req.host.equals(store.flags.get("down"))) return Reply.status(503, "down for a test (set?down=)");
                return rss(store);
            }
        }
        if (req.host.equals("it.feed.previewnetworks.com") && req.path.startsWith("/v3.1/cinema/")) {
            synchronized (store) {
                return trailerFeed(store, req.path.split("/")[3]);
            }
        }
        if (req.host.equals("adv.example") && req.path.startsWith("/api/mobileadv/")) {
            synchronized (store) {
                return advPages(store);
            }
        }
        return null;
    }

    private static Reply rss(Store store) {
        DateTimeFormatter rfc = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        List<Store.Film> films = new ArrayList<>(store.currentFilms());
        films.sort(Comparator.comparing((Store.Film f) -> published(store, f)).reversed());
        Xml x = new Xml().open("rss", "version", "2.0", "xmlns:content", "http://purl.org/rss/1.0/modules/content/",
                "xmlns:dc", "http://purl.org/dc/elements/1.1/").open("channel")
                .leaf("title", "Oggi al cinema").leaf("link", "http://www.oggialcinema.net").leaf("description", "Le novita' in sala");
        for (Store.Film f : films) {
            String slug = f.TitoloFilm.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            String intro = store.firstDay(f).isAfter(LocalDate.now()) ? "Dal " + store.firstDay(f).format(Store.SLASH) + " in sala: "
                    : "In sala fino al " + store.lastDay(f).format(Store.SLASH) + ": ";
            x.open("item").leaf("title", f.TitoloFilm).leaf("link", "http://www.oggialcinema.net/" + slug + "/")
                    .leaf("pubDate", published(store, f).atTime(9, 0).atZone(ZoneId.systemDefault()).format(rfc))
                    .leaf("dc:creator", "Redazione").leaf("description", intro + f.Descrizione)
                    .leaf("content:encoded", "<p><b>" + f.TitoloFilm + "</b> (" + f.Durata + " min)</p><p>" + intro + f.Descrizione + "</p>")
                    .empty("enclosure", Xml.attrs("url", "https://mobile.cinema-tickets.example/mobile/HandlerLocandina.ashx?idcinema=0&idevento=0&t=0&i=png-l&hash="
                            + Store.hash(f), "type", "image/png"))
                    .close("item");
        }
        Reply r = Reply.xml(x.close("channel").close("rss"));
        r.type = "application/rss+xml; charset=utf-8";
        return r;
    }

    /** products/product/clips: each clip's mp4 file with its url, as APIGetTrailer reads them. */
    private static Reply trailerFeed(Store store, String idFilmprovider) {
        Xml x = new Xml().open("products").open("product", "id", idFilmprovider).open("clips");
        for (Store.Film f : store.data.films) {
            if (!idFilmprovider.equals(f.idFilmprovider) || f.clips == null) continue;
            for (String url : f.clips) {
                x.open("clip").open("files").open("file", "format", "mp4").leaf("url", url).close("file").close("files").close("clip");
            }
        }
        return Reply.xml(x.close("clips").close("product").close("products"));
    }

    /** {status, data: {point: {html, url}}}: both Base64, one of them empty, as the app reads them. */
    private static Reply advPages(Store store) {
        JsonObject data = new JsonObject();
        if (store.data.advPages != null) for (Map.Entry<String, Map<String, String>> p : store.data.advPages.entrySet()) {
            Store.Film f = p.getValue().containsKey("film") ? store.film(p.getValue().get("film")) : null;
            String html = f == null ? "" : "<html><body>\n<h1>" + f.TitoloFilm + "</h1>\n<p>Dal " + store.firstDay(f).format(Store.SLASH)
                    + " al Regno del Cinema</p>\n<p>" + f.Descrizione + "</p>\n</body></html>";
            JsonObject page = new JsonObject();
            page.addProperty("html", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
            page.addProperty("url", Base64.getEncoder().encodeToString(p.getValue().getOrDefault("url", "").getBytes(StandardCharsets.UTF_8)));
            data.add(p.getKey(), page);
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", "ok");
        r.add("data", data);
        return Reply.json(r.toString());
    }

    /** News of a film come out on its first programming day, or today for a film announced ahead. */
    private static LocalDate published(Store store, Store.Film f) {
        LocalDate d = store.firstDay(f);
        return d.isAfter(LocalDate.now()) ? LocalDate.now() : d;
    }
}
