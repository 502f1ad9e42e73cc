/*
 * The stand-in back office's data and state (stubs/server): cinemas, films, halls, tariffs and the
 * show schedule come from data.json, with programming dates and showtimes computed from today; seat
 * locks, sales, reservations, users, orders and card balances are kept in memory and changed by calls.
 * Callers synchronize on the Store.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

final class Store {

    static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter DASH = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /** Row names, Italian style (no J, K, W, X, Y). */
    static final String ROWS = "ABCDEFGHILMNOPQRSTUVZ";

    // ---- the data file -------------------------------------------------------------------------
    static final class Data {
        String group, tripleDesKey;
        int days, lockMinutes, occupiedPercent;
        List<Cinema> cinemas;
        List<Film> films;
        List<Show> shows;
        List<Tariff> tariffs;
        Map<String, Layout> layouts;
        Map<String, String> borsellino;
        List<BorsCard> borsellinoCards;
        List<Cinecard> cinecards;
        List<Map<String, String>> users;
        List<Ticketo.Coupon> ticketoCoupons;
        List<Map<String, String>> stripeCards;
        Map<String, Map<String, String>> advPages; // promo page of each point: a film shown as HTML, or a url
    }

    static final class Cinema {
        String id_cinema, cinema, idimage, indirizzo, citta, provincia, cap, latitudine, longitudine,
                telefono, telefono_call_center, email, circuito_di_pagamento;
        boolean prenotazioni, acquisti, cinecard, borsellino, socialDistance;
        List<Hall> halls;
    }

    static final class Hall {
        String iCodSala, sala, layout;
    }

    static final class Film {
        String iCodFilm, TitoloFilm, Durata, Descrizione, iCodTrailerYouTube, tipo, idFilmprovider;
        int from, to;
        List<String> clips; // the trailer feed's mp4 files of a film with an idFilmprovider
    }

    static final class Show {
        String cinema, sala, film;
        List<String> times;
        boolean boxOffice; // sold at the box office only: no booking or sale online
    }

    static final class Tariff {
        String idbiglietto, tipo, biglietto, prezzo, supplemento;
    }

    static final class Layout {
        List<Sector> sectors;
    }

    static final class Sector {
        String nome, odp;
        int[] rows, cols;
        List<String> tariffs;
        Map<String, String> seats;
    }

    static final class BorsCard {
        String IdTessera, Pin, Enabled;
        int SaldoCent;
    }

    static final class Cinecard {
        String sCardNumber, sPin;
        int ingressi;
    }

    // ---- computed ------------------------------------------------------------------------------
    /** One showtime: a show of the schedule on one day. Its id encodes day, show and time. */
    static final class Event {
        String id;
        Cinema cinema;
        Hall hall;
        Film film;
        LocalDate date;
        String time;
        boolean boxOffice;

        LocalDateTime start() {
            return date.atTime(LocalTime.parse(time));
        }
    }

    /** One seat of a hall. */
    static final class Seat {
        String idposto, tipologia, fila, colonna;
        Sector sector;
    }

    /** A seat held by a session (lock), sold or reserved. */
    static final class Hold {
        String kind; // LOCK, SOLD, RESERVED
        String session;
        long until;
        Trans trans;
    }

    /** A sale or a reservation: what the user's ticket lists are made of. */
    static final class Trans {
        String idtransaction; // "0" for reservations (picked up at the box office with the code)
        String code, kind, email, idOrdine, paidWith;
        Event event;
        final List<Ticket> tickets = new ArrayList<>();
        LocalDateTime created = LocalDateTime.now();
    }

    static final class Ticket {
        Seat seat;
        Tariff tariff;
        boolean cancelled;
        int progressivo;
    }

    final String dataPath;
    Data data;
    final Map<String, Map<String, Hold>> holds = new HashMap<>();
    final List<Trans> transactions = new ArrayList<>();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    final Map<String, BorsCard> borsCards = new LinkedHashMap<>();
    final Map<String, Cinecard> cinecards = new LinkedHashMap<>();
    final Map<String, Ticketo.Coupon> coupons = new LinkedHashMap<>();
    final Map<String, String> orders = new LinkedHashMap<>(); // idOrdine -> id_cinema
    final Map<String, String> payments = new LinkedHashMap<>(); // payment reference -> idOrdine
    final Map<String, Map<String, String>> stripeIntents = new LinkedHashMap<>(); // pi id -> order, amount, status...
    final Map<String, String> flags = new HashMap<>();
    final List<String[]> outbox = new ArrayList<>(); // {to, text}
    final Map<String, String[]> signins = new HashMap<>(); // provider's token -> {provider, email}
    int seq;

    Store(String dataPath) throws Exception {
        this.dataPath = dataPath;
        reset();
    }

    synchronized void reset() {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataPath), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, Data.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + dataPath, e);
        }
        holds.clear();
        transactions.clear();
        users.clear();
        for (Map<String, String> u : data.users) users.put(u.get("email").toLowerCase(), new LinkedHashMap<>(u));
        borsCards.clear();
        for (BorsCard c : data.borsellinoCards) borsCards.put(c.IdTessera, c);
        cinecards.clear();
        for (Cinecard c : data.cinecards) cinecards.put(c.sCardNumber.toUpperCase(), c);
        coupons.clear();
        for (Ticketo.Coupon c : data.ticketoCoupons) coupons.put(c.CouponId.toUpperCase(), c);
        orders.clear();
        payments.clear();
        stripeIntents.clear();
        flags.clear();
        outbox.clear();
        signins.clear();
        seq = 0;
    }

    int next() {
        return ++seq;
    }

    // ---- catalogue -------------------------------------------------------------------------------
    Cinema cinema(String id) {
        for (Cinema c : data.cinemas) if (c.id_cinema.equals(id)) return c;
        return null;
    }

    Film film(String iCodFilm) {
        for (Film f : data.films) if (f.iCodFilm.equals(iCodFilm)) return f;
        return null;
    }

    Film filmByHash(String hash) {
        for (Film f : data.films) if (hash(f).equalsIgnoreCase(hash)) return f;
        return null;
    }

    Hall hall(Cinema c, String iCodSala) {
        for (Hall h : c.halls) if (h.iCodSala.equals(iCodSala)) return h;
        return null;
    }

    Tariff tariff(String idbiglietto) {
        for (Tariff t : data.tariffs) if (t.idbiglietto.equals(idbiglietto)) return t;
        return null;
    }

    static String hash(Film f) {
        return md5(f.TitoloFilm.toLowerCase());
    }

    LocalDate firstDay(Film f) {
        return LocalDate.now().plusDays(f.from);
    }

    LocalDate lastDay(Film f) {
        return LocalDate.now().plusDays(f.to);
    }

    /** Films still or soon programmed (the last programming day not past). */
    List<Film> currentFilms() {
        List<Film> out = new ArrayList<>();
        for (Film f : data.films) if (!lastDay(f).isBefore(LocalDate.now())) out.add(f);
        return out;
    }

    /** The showtimes of the coming days, the past ones left out; null cinema/film mean all. */
    List<Event> events(Cinema cinema, Film film) {
        List<Event> out = new ArrayList<>();
        LocalDate today = LocalDate.now();
        LocalDateTime now = LocalDateTime.now();
        for (int d = 0; d < data.days; d++) {
            LocalDate day = today.plusDays(d);
            for (int s = 0; s < data.shows.size(); s++) {
                Show show = data.shows.get(s);
                if (cinema != null && !show.cinema.equals(cinema.id_cinema)) continue;
                if (film != null && !show.film.equals(film.iCodFilm)) continue;
                for (int t = 0; t < show.times.size(); t++) {
                    Event e = event(day, s, t);
                    if (e != null && e.start().isAfter(now)) out.add(e);
                }
            }
        }
        out.sort(Comparator.comparing(Event::start).thenComparing(e -> e.id));
        return out;
    }

    /** Decodes an event id (epoch day * 1000 + show * 10 + time); null when unknown or not programmed. */
    Event event(String id) {
        try {
            long n = Long.parseLong(id.trim());
            return event(LocalDate.ofEpochDay(n / 1000), (int) (n % 1000) / 10, (int) (n % 10));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Event event(LocalDate day, int s, int t) {
        if (s >= data.shows.size()) return null;
        Show show = data.shows.get(s);
        if (t >= show.times.size()) return null;
        Film f = film(show.film);
        Cinema c = cinema(show.cinema);
        if (f == null || c == null || day.isBefore(firstDay(f)) || day.isAfter(lastDay(f))) return null;
        Event e = new Event();
        e.id = String.valueOf(day.toEpochDay() * 1000 + s * 10 + t);
        e.cinema = c;
        e.hall = hall(c, show.sala);
        e.film = f;
        e.date = day;
        e.time = show.times.get(t);
        e.boxOffice = show.boxOffice;
        return e.hall == null ? null : e;
    }

    // ---- seats -------------------------------------------------------------------------------------
    List<Seat> seats(Hall h) {
        List<Seat> out = new ArrayList<>();
        for (Sector sec : data.layouts.get(h.layout).sectors) {
            for (int r = sec.rows[0]; r <= sec.rows[1]; r++) {
                for (int c = sec.cols[0]; c <= sec.cols[1]; c++) {
                    Seat s = new Seat();
                    s.idposto = ROWS.charAt(r - 1) + String.valueOf(c);
                    s.tipologia = sec.seats != null && sec.seats.containsKey(s.idposto) ? sec.seats.get(s.idposto) : "NORMALE";
                    s.fila = String.valueOf(r);
                    s.colonna = String.valueOf(c);
                    s.sector = sec;
                    out.add(s);
                }
            }
        }
        return out;
    }

    Seat seat(Event e, String idposto) {
        for (Seat s : seats(e.hall)) if (s.idposto.equalsIgnoreCase(idposto.trim())) return s;
        return null;
    }

    /** Seats already sold at the box office: a fixed share of the plain seats, spread by a checksum of event and
     *  seat (wheelchair, companion, love and reserved seats are left to the app's own rules). */
    boolean soldAtBoxOffice(Event e, Seat s) {
        if (!s.tipologia.equals("NORMALE")) return false;
        CRC32 crc = new CRC32();
        crc.update((e.id + "/" + s.idposto).getBytes(StandardCharsets.UTF_8));
        return crc.getValue() % 100 < data.occupiedPercent;
    }

    Map<String, Hold> holds(Event e) {
        return holds.computeIfAbsent(e.id, k -> new HashMap<>());
    }

    /** The hold on a seat, expired locks dropped. */
    Hold hold(Event e, Seat s) {
        Map<String, Hold> m = holds(e);
        Hold h = m.get(s.idposto);
        if (h != null && h.kind.equals("LOCK") && h.until < System.currentTimeMillis()) {
            m.remove(s.idposto);
            h = null;
        }
        return h;
    }

    /** Free for this session: sellable, not sold at the box office, not held by someone else. */
    boolean free(Event e, Seat s, String session) {
        if (s.tipologia.equals("NON VENDIBILE") || soldAtBoxOffice(e, s)) return false;
        Hold h = hold(e, s);
        return h == null || (h.kind.equals("LOCK") && session != null && h.session.equals(session));
    }

    void lock(Event e, Seat s, String session) {
        Hold h = new Hold();
        h.kind = "LOCK";
        h.session = session;
        h.until = System.currentTimeMillis() + data.lockMinutes * 60_000L;
        holds(e).put(s.idposto, h);
    }

    /** Releases the session's locks on the event (all, or the seats listed). */
    int unlock(Event e, String session, List<String> only) {
        int n = 0;
        for (Map<String, Hold> m : e == null ? new ArrayList<>(holds.values()) : Collections.singletonList(holds(e))) {
            for (Map.Entry<String, Hold> h : new ArrayList<>(m.entrySet())) {
                if (h.getValue().kind.equals("LOCK") && h.getValue().session.equals(session)
                        && (only == null || only.contains(h.getKey()))) {
                    m.remove(h.getKey());
                    n++;
                }
            }
        }
        return n;
    }

    /** Records a sale or reservation and marks its seats. */
    Trans record(String kind, Event e, String email, List<Seat> seats, List<Tariff> tariffs) {
        Trans t = new Trans();
        t.kind = kind;
        t.event = e;
        t.email = email == null ? "" : email.trim().toLowerCase();
        int n = next();
        t.code = (kind.equals("CREDIT CARD") || kind.equals("BORSELLINO") ? "W" : "P") + e.cinema.id_cinema + String.format("%05d", n);
        t.idtransaction = kind.equals("PRENOTAZIONE") || kind.equals("CINECARD") ? "0" : String.valueOf(900000 + n);
        for (int i = 0; i < seats.size(); i++) {
            Ticket k = new Ticket();
            k.seat = seats.get(i);
            k.tariff = tariffs.get(i);
            k.progressivo = next();
            t.tickets.add(k);
            Hold h = new Hold();
            h.kind = t.idtransaction.equals("0") ? "RESERVED" : "SOLD";
            h.trans = t;
            holds(e).put(k.seat.idposto, h);
        }
        transactions.add(t);
        return t;
    }

    // ---- users -------------------------------------------------------------------------------------
    Map<String, String> user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    /** The user when e-mail and password match, else null. */
    Map<String, String> login(String email, String pwd) {
        Map<String, String> u = user(email);
        return u != null && u.get("pwd").equals(pwd) ? u : null;
    }

    String activationCode(String email) {
        return md5("activate/" + email.toLowerCase()).substring(0, 12);
    }

    void mail(String to, String text) {
        outbox.add(new String[]{to, text});
    }

    static String md5(String s) {
        return digest("MD5", s);
    }

    static String digest(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
