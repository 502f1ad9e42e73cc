/*
 * The stand-in back office's WSC_Iphone.asmx operations and wtjsonservices.ashx (stubs/server):
 * catalogue, showtimes, seat maps, locks, reservations, sales, the user's tickets, accounts. Each
 * answers from the Store in the shape the app's com.gardalio.helper.api classes parse.
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Xml;
import stubserver.Store.Cinema;
import stubserver.Store.Event;
import stubserver.Store.Film;
import stubserver.Store.Seat;
import stubserver.Store.Tariff;
import stubserver.Store.Ticket;
import stubserver.Store.Trans;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Ticketing {

    private final Store store;
    private final Ticketo ticketo;

    Ticketing(Store store) {
        this.store = store;
        this.ticketo = new Ticketo(store);
    }

    Reply handle(Req req) throws Exception {
        synchronized (store) {
            switch (req.op) {
                // catalogue
                case "_getCinemasFromGroup": return cinemas(req, "cinemaRegionList", null);
                case "_getCinemasFromCoordinateAndFilm": return cinemas(req, "cinemasDistanceList", req.param("hash_titolo"));
                case "_getAllFilmsFromGroupOrCinemaAndDate":
                case "_getFilms": return films(req);
                case "_getInfoCinema": return infoCinema(req);
                case "_getInfoFilm": return infoFilm(store.film(req.param("idfilm")));
                case "_getInfoFilmFromHash": return infoFilm(store.filmByHash(req.param("hash_titolo")));
                case "_getProgrammazione": return programmazione(req, store.film(req.param("id_film")));
                case "_getProgrammazioneFromFilm": return programmazione(req, store.filmByHash(req.param("hash_titolo")));
                case "_getParametriBorsellino": return parametriBorsellino(req);
                case "_checkSocialDistance": return scalar("boolean", String.valueOf(cinema(req) != null && cinema(req).socialDistance));
                case "_checkFiscalServer": return scalar("int", cinema(req) != null && cinema(req).acquisti ? "666" : "0");
                // seats
                case "_getMappaPerformanceIPH":
                case "_getMappaPerformanceIPHST": return mappa(req);
                case "_checkPostiMappa": return checkPostiMappa(req);
                case "setBloccoPostiIPH": return scalar("short", blocco(req));
                case "setSbloccoPostiIPH": return scalar("short", sblocco(req));
                case "_getIdOrdine": return idOrdine(req);
                case "_setReservationTrackId": return reservation(req, false);
                case "_setCardReservationTrackId": return reservation(req, true);
                case "setAcquistoPostiIPHTrackIdTKT": return acquisto(req);
                case "_checkOutCartTicketo":
                case "_lockCouponTicketo":
                case "_confirmCouponTicketo":
                case "_unlockCouponTicketo": return ticketo.handle(req);
                // the user's tickets
                case "_getAllTransactionFromEmail": return ordini(req);
                case "_getAllTransactionFromWebDbByEmail": return storico(req);
                case "_getTransactionInfo": return transactionInfo(req);
                case "setLiberaPrenotazione": return libera(req);
                // accounts
                case "_checkLogin": return scalar("int", checkLogin(req));
                case "_registrazione": return scalar("int", registrazione(req));
                case "_registrazioneUpdate": return scalar("int", registrazioneUpdate(req));
                case "_getDatiIscrizione": return datiIscrizione(req);
                case "_disableLogin": return scalar("int", disableLogin(req));
                case "_GoogleLogin": return socialLogin(req, "GoogleLoginResponse", "google");
                case "_FacebookLogin": return socialLogin(req, "FacebookLoginResponse", "facebook");
                default: return null;
            }
        }
    }

    private Cinema cinema(Req req) {
        String id = req.param("idcinema");
        if (id.isEmpty()) id = req.param("id_cinema");
        return store.cinema(id);
    }

    private static Reply scalar(String tag, String value) {
        return Reply.xml(new Xml().open(tag).text(value).close(tag));
    }

    // ---- catalogue -----------------------------------------------------------------------------------
    private Reply cinemas(Req req, String list, String hash) {
        double lat = number(req.param("latitudine")), lon = number(req.param("longitudine"));
        double max = req.param("max_dist").isEmpty() ? Double.MAX_VALUE : number(req.param("max_dist"));
        Film film = hash == null || hash.isEmpty() ? null : store.filmByHash(hash);
        Xml x = new Xml().open(list);
        for (Cinema c : store.data.cinemas) {
            if (!req.param("idgruppo").isEmpty() && !req.param("idgruppo").equals(store.data.group)) break;
            double km = distance(lat, lon, number(c.latitudine), number(c.longitudine));
            if (hash != null && (km > max || (film == null && !hash.isEmpty()) || (film != null && store.events(c, film).isEmpty()))) continue;
            x.open("cinemas").leaf("id_cinema", c.id_cinema).leaf("cinema", c.cinema).leaf("idimage", c.idimage)
                    .leaf("indirizzo", c.indirizzo).leaf("citta", c.citta).leaf("provincia", c.provincia)
                    .leaf("latitudine", c.latitudine).leaf("longitudine", c.longitudine);
            if (hash != null) x.leaf("distance", String.format(Locale.ITALY, "%.1f", km));
            x.close("cinemas");
        }
        return Reply.xml(x.close(list));
    }

    private Reply films(Req req) {
        String id = req.param("idcinema");
        Cinema c = id.isEmpty() || id.equals("0") ? null : store.cinema(id);
        Xml x = new Xml().open("filmList");
        if (c != null || id.isEmpty() || id.equals("0")) {
            for (Film f : store.currentFilms()) {
                if (c != null && store.events(c, f).isEmpty()) continue;
                x.open("Films");
                film(x, f);
                x.leaf("id_cinema", c == null ? "0" : c.id_cinema).close("Films");
            }
        }
        return Reply.xml(x.close("filmList"));
    }

    private void film(Xml x, Film f) {
        x.leaf("iCodFilm", f.iCodFilm).leaf("TitoloFilm", f.TitoloFilm).leaf("HashTitoloFilm", Store.hash(f))
                .leaf("Descrizione", f.Descrizione).leaf("Durata", f.Durata + " min")
                .leaf("InizioProgrammazione", store.firstDay(f).format(Store.DASH) + " 00:00")
                .leaf("FineProgrammazione", store.lastDay(f).format(Store.DASH) + " 23:59")
                .leaf("iCodTrailerYouTube", f.iCodTrailerYouTube).leaf("tipo", f.tipo);
    }

    private Reply infoFilm(Film f) {
        Xml x = new Xml().open("InfoFilm");
        if (f != null) {
            x.open("evento");
            film(x, f);
            x.leaf("idFilmprovider", f.idFilmprovider).close("evento");
        }
        return Reply.xml(x.close("InfoFilm"));
    }

    private Reply infoCinema(Req req) {
        Cinema c = cinema(req);
        Xml x = new Xml().open("InfoCinemaResult");
        if (c != null) {
            x.open("InfoCinema").leaf("id_cinema", c.id_cinema).leaf("nome", name(c))
                    .leaf("indirizzo", c.indirizzo).leaf("citta", c.citta).leaf("provincia", c.provincia).leaf("cap", c.cap)
                    .leaf("telefono", c.telefono).leaf("telefono_call_center", c.telefono_call_center).leaf("email", c.email)
                    .leaf("latitudine", c.latitudine).leaf("longitudine", c.longitudine)
                    .leaf("prenotazioni", String.valueOf(c.prenotazioni)).leaf("acquisti", String.valueOf(c.acquisti))
                    .leaf("cinecard", String.valueOf(c.cinecard)).leaf("circuito_di_pagamento", c.circuito_di_pagamento)
                    .close("InfoCinema");
        }
        return Reply.xml(x.close("InfoCinemaResult"));
    }

    private Reply programmazione(Req req, Film f) {
        String id = req.param("id_cinema");
        Cinema c = id.equals("0") ? null : store.cinema(id);
        Xml x = new Xml().open("programmazioneList");
        if (f != null && (c != null || id.equals("0"))) {
            for (Event e : store.events(c, f)) {
                x.open("film");
                event(x, e);
                x.close("film");
            }
        }
        return Reply.xml(x.close("programmazioneList"));
    }

    private void event(Xml x, Event e) {
        boolean soon = e.start().isBefore(LocalDateTime.now().plusMinutes(30)); // reservations close 30' before
        x.leaf("iCodEvento", e.id).leaf("iCodFilm", e.film.iCodFilm).leaf("TitoloFilm", e.film.TitoloFilm)
                .leaf("HashTitoloFilm", Store.hash(e.film)).leaf("id_cinema", e.cinema.id_cinema)
                .leaf("sDataSolare", e.date.format(Store.SLASH)).leaf("sOraInizio", e.time)
                .leaf("sala", e.hall.sala).leaf("iCodSala", e.hall.iCodSala)
                .leaf("PrenEnabled", e.cinema.prenotazioni && !soon && !e.boxOffice ? "1" : "0")
                .leaf("CreditCardEnabled", e.cinema.acquisti && !e.boxOffice ? "1" : "0")
                .leaf("CinecardEnabled", e.cinema.cinecard && !e.boxOffice ? "1" : "0");
    }

    private Reply parametriBorsellino(Req req) throws Exception {
        Cinema c = cinema(req);
        Xml x = new Xml().open("ParametriBorsellino").open("ResultParametriBorsellino");
        Map<String, String> p = store.data.borsellino;
        x.leaf("enabled", c != null && c.borsellino ? "1" : "0");
        if (c != null && c.borsellino) {
            x.leaf("idCinemaBorsellino", p.get("idCinemaBorsellino"))
                    .leaf("url_borsellino", harden(p.get("url_borsellino")))
                    .leaf("service_name_bs", harden(p.get("service_name_bs")))
                    .leaf("secretKey", harden(p.get("secretKey")));
        }
        return Reply.xml(x.close("ResultParametriBorsellino").close("ParametriBorsellino"));
    }

    /** 3DES as com.gardalio.helper.TripleDES.soften undoes it: MD5 key K1 K2 K1, ECB, PKCS5, Base64. */
    private String harden(String plain) throws Exception {
        byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(store.data.tripleDesKey.getBytes("UTF-8"));
        byte[] key = Arrays.copyOf(md5, 24);
        System.arraycopy(md5, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes("UTF-8")));
    }

    // ---- seats ---------------------------------------------------------------------------------------
    private Event event(Req req, String param) {
        Event e = store.event(req.param(param));
        Cinema c = cinema(req);
        // idcinema "0" is what a single-cinema build sends
        return e == null || (c != null && c != e.cinema) ? null : e;
    }

    private Reply mappa(Req req) {
        Event e = event(req, "icodevento");
        Xml x = new Xml().open("SalaEvento");
        if (e == null) return Reply.xml(x.close("SalaEvento"));
        List<Seat> seats = store.seats(e.hall);
        bounds(x, seats);
        List<Store.Sector> sectors = store.data.layouts.get(e.hall.layout).sectors;
        for (Store.Sector sec : sectors) {
            List<Seat> own = new ArrayList<>();
            for (Seat s : seats) if (s.sector == sec) own.add(s);
            x.open("settore", "nome", sec.nome, "odp", sec.odp, "descrizione", sec.nome);
            bounds(x, own);
            x.open("prezzi");
            for (String id : sec.tariffs) {
                Tariff t = store.tariff(id);
                x.empty("prezzo", Xml.attrs("tipo", t.tipo, "prezzo", t.prezzo, "supplemento", t.supplemento,
                        "idbiglietto", t.idbiglietto, "biglietto", t.biglietto));
            }
            x.close("prezzi").open("posti");
            for (Seat s : own) {
                // a seat not for sale shows as not taken: the app itself refuses it by its tipologia
                boolean shownFree = s.tipologia.equals("NON VENDIBILE") ? store.hold(e, s) == null : store.free(e, s, null);
                x.empty("posto", Xml.attrs("idposto", s.idposto, "tipologia", s.tipologia,
                        "status", shownFree ? "0" : "1", "fila", s.fila, "colonna", s.colonna));
            }
            x.close("posti").close("settore");
        }
        x.leaf("idevento", e.id).leaf("idcinema", e.cinema.id_cinema).leaf("sala", e.hall.sala)
                .leaf("ticketo_idcinema", "TK" + e.cinema.id_cinema).leaf("skin_idfilm", e.film.iCodFilm)
                .open("skin_filmtype").leaf("codice_proprieta", e.film.tipo).close("skin_filmtype");
        if (e.cinema.borsellino) {
            x.open("price_list_borsellino").open("seatprices");
            for (Tariff t : store.data.tariffs) {
                if (!t.tipo.equals("BORSELLINO")) continue;
                x.open("seatprice").leaf("ticket_type", t.tipo).leaf("descr_biglietto", t.biglietto).leaf("prezzo", t.prezzo)
                        .leaf("supplemento", t.supplemento).leaf("idbiglietto", t.idbiglietto).close("seatprice");
            }
            x.close("seatprices").close("price_list_borsellino");
        }
        return Reply.xml(x.close("SalaEvento"));
    }

    private static void bounds(Xml x, List<Seat> seats) {
        int minC = Integer.MAX_VALUE, maxC = 0, minF = Integer.MAX_VALUE, maxF = 0;
        for (Seat s : seats) {
            int c = Integer.parseInt(s.colonna), f = Integer.parseInt(s.fila);
            minC = Math.min(minC, c);
            maxC = Math.max(maxC, c);
            minF = Math.min(minF, f);
            maxF = Math.max(maxF, f);
        }
        x.leaf("min_colonna", minC).leaf("max_colonna", maxC).leaf("min_fila", minF).leaf("max_fila", maxF);
    }

    /** Social distancing: the group's seats may not touch (same row, next column) seats taken by others. */
    private Reply checkPostiMappa(Req req) {
        Event e = event(req, "idPerformance");
        Xml x = Xml.soap("_checkPostiMappa", "http://tickets.example/").open("_checkPostiMappaResult").open("CheckListPostiMappa");
        if (e == null) {
            x.leaf("statusok", "false").leaf("isServiceEnabled", "false").leaf("statusmessage", "Spettacolo non trovato");
            return Reply.xml(x.close("CheckListPostiMappa").close("_checkPostiMappaResult"));
        }
        List<String> group = new ArrayList<>();
        Element sel = req.soapOp == null ? null : Req.child(req.soapOp, "PostiSelezionati");
        for (Node n = sel == null ? null : sel.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) group.add(n.getTextContent().trim().toUpperCase());
        String clicked = req.param("PostoCliccato").toUpperCase();
        String session = req.param("sSessionId");
        String error = null;
        if (e.cinema.socialDistance && !clicked.isEmpty() && !group.contains(clicked)) {
            Seat s = store.seat(e, clicked);
            if (s == null || !store.free(e, s, session)) {
                error = "Il posto " + clicked + " non e' disponibile";
            } else {
                for (int dc = -1; dc <= 1 && error == null; dc += 2) {
                    Seat near = byPosition(e, s.fila, Integer.parseInt(s.colonna) + dc);
                    if (near != null && !group.contains(near.idposto) && occupied(e, near, session))
                        error = "Distanziamento: il posto " + clicked + " e' accanto a un posto occupato";
                }
            }
        }
        x.leaf("statusok", String.valueOf(error == null)).leaf("isServiceEnabled", String.valueOf(e.cinema.socialDistance))
                .leaf("statusmessage", error);
        if (error == null && e.cinema.socialDistance) {
            // the group stays together: the seats next to it in its rows that keep the distance from others
            if (!clicked.isEmpty() && !group.contains(clicked)) group.add(clicked);
            x.open("postiSuggeriti");
            for (Seat s : store.seats(e.hall)) {
                if (group.contains(s.idposto) || !store.free(e, s, session)) continue;
                boolean next = false, distant = true;
                for (int dc = -1; dc <= 1; dc += 2) {
                    Seat near = byPosition(e, s.fila, Integer.parseInt(s.colonna) + dc);
                    if (near == null) continue;
                    if (group.contains(near.idposto)) next = true;
                    else if (occupied(e, near, session)) distant = false;
                }
                if (next && distant) x.empty("postoMappa", Xml.attrs("idposto", s.idposto, "fila", s.fila, "colonna", s.colonna));
            }
            x.close("postiSuggeriti");
        }
        x.close("CheckListPostiMappa");
        return Reply.xml(x.close("_checkPostiMappaResult"));
    }

    /** Someone sits there: sold or held for another session (a seat not for sale stays empty). */
    private boolean occupied(Event e, Seat s, String session) {
        return !s.tipologia.equals("NON VENDIBILE") && !store.free(e, s, session);
    }

    private Seat byPosition(Event e, String fila, int colonna) {
        for (Seat s : store.seats(e.hall)) if (s.fila.equals(fila) && s.colonna.equals(String.valueOf(colonna))) return s;
        return null;
    }

    /** 0 locked; 1 a seat is not free; 2 no session or no seats; 3 no such show. */
    private String blocco(Req req) {
        Event e = event(req, "iCodEvento");
        String session = req.param("sSessionId");
        if (e == null) return "3";
        List<Seat> seats = seats(e, req.param("listaPosti"));
        if (session.isEmpty() || seats == null || seats.isEmpty()) return "2";
        for (Seat s : seats) if (!store.free(e, s, session)) return "1";
        store.unlock(e, session, null);
        for (Seat s : seats) store.lock(e, s, session);
        return "0";
    }

    private String sblocco(Req req) {
        String session = req.param("sSessionId");
        if (session.isEmpty()) return "2";
        Event e = req.param("iCodEvento").isEmpty() ? null : event(req, "iCodEvento");
        List<String> only = null;
        if (!req.param("listaPosti").isEmpty()) {
            only = new ArrayList<>();
            for (String id : req.param("listaPosti").split(";")) only.add(id.trim().toUpperCase());
        }
        store.unlock(e, session, only);
        return "0";
    }

    /** "A1;A2" or "A1[1];A2[2]" -> seats; null if one is unknown. */
    private List<Seat> seats(Event e, String list) {
        List<Seat> out = new ArrayList<>();
        for (String item : list.split(";")) {
            if (item.trim().isEmpty()) continue;
            Seat s = store.seat(e, item.replaceAll("\\[.*", ""));
            if (s == null) return null;
            out.add(s);
        }
        return out;
    }

    private Reply idOrdine(Req req) {
        Cinema c = cinema(req);
        String id = "";
        if (c != null && c.acquisti) {
            id = c.id_cinema + String.format("%06d", store.next());
            store.orders.put(id, c.id_cinema);
        }
        return Reply.xml(new Xml().open("string").text(id).close("string"));
    }

    /** _setReservationTrackId (reservation, paid at the box office) and _setCardReservationTrackId (Cinecard). */
    private Reply reservation(Req req, boolean card) {
        Event e = event(req, "iCodEvento");
        String email = req.param("udid");
        String error = null;
        List<Seat> seats = e == null ? null : seats(e, req.param("elencoPosti"));
        Store.Cinecard cc = card ? store.cinecards.get(req.param("sCardNumber").toUpperCase()) : null;
        if (e == null) error = "Spettacolo non trovato";
        else if (store.user(email) == null) error = "Utente non riconosciuto";
        else if (card ? !e.cinema.cinecard : !e.cinema.prenotazioni) error = "Servizio non attivo per questo cinema";
        else if (seats == null || seats.isEmpty()) error = "Nessun posto indicato";
        else if (card && (cc == null || !cc.sPin.equals(req.param("sPin")))) error = "Cinecard o PIN non validi";
        else if (card && cc.ingressi < seats.size()) error = "Ingressi della Cinecard insufficienti (" + cc.ingressi + ")";
        else for (Seat s : seats) if (!store.free(e, s, null)) error = "Il posto " + s.idposto + " non e' piu' disponibile";
        Xml x = new Xml().open("ReservationResult").open("results");
        if (error != null) {
            x.leaf("status", "KO").leaf("message", error);
        } else {
            List<Tariff> tariffs = new ArrayList<>();
            for (String item : req.param("elencoPosti").split(";")) {
                Tariff t = store.tariff(item.replaceAll(".*\\[|\\].*", ""));
                tariffs.add(t != null ? t : store.tariff(seatTariff(e, item)));
            }
            if (card) cc.ingressi -= seats.size();
            Trans t = store.record(card ? "CINECARD" : "PRENOTAZIONE", e, email, seats, tariffs);
            if (card) t.paidWith = req.param("sCardNumber").toUpperCase();
            x.leaf("status", "OK").leaf("message", "Prenotazione confermata. Codice di ritiro: " + t.code)
                    .leaf("codice", t.code);
        }
        return Reply.xml(x.close("results").close("ReservationResult"));
    }

    /** The first tariff of the seat's sector (reservations made without choosing one). */
    private String seatTariff(Event e, String item) {
        return store.seat(e, item.replaceAll("\\[.*", "")).sector.tariffs.get(0);
    }

    private Reply acquisto(Req req) {
        Event e = event(req, "iCodEvento");
        String session = req.param("sSessionId");
        List<Seat> seats = new ArrayList<>();
        List<Tariff> tariffs = new ArrayList<>();
        String error = e == null ? "Spettacolo non trovato" : null;
        Element lista = req.soapOp == null ? null : Req.child(req.soapOp, "listaPosti");
        for (Node n = lista == null || error != null ? null : lista.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element p = (Element) n;
            Seat s = store.seat(e, text(p, "codicePosto"));
            Tariff t = store.tariff(text(p, "idBiglietto"));
            if (s == null || t == null) error = "Posto o tariffa non validi";
            else if (!store.free(e, s, session)) error = "Il posto " + s.idposto + " non e' piu' disponibile";
            if (error != null) break;
            seats.add(s);
            tariffs.add(t);
        }
        if (error == null && seats.isEmpty()) error = "Nessun posto indicato";
        if (error == null && req.param("idTrans").isEmpty()) error = "Pagamento non indicato";
        // a sale names the payment that paid it (card, XPay, Stripe capture, Borsellino), or a Ticketo coupon
        else if (error == null && !req.param("sCodCC").startsWith("TICKETO") && !store.payments.containsKey(req.param("idTrans")))
            error = "Pagamento non trovato";
        Xml x = Xml.soap("setAcquistoPostiIPHTrackIdTKT", "http://booking.example/").open("setAcquistoPostiIPHTrackIdTKTResult");
        if (error != null) {
            x.leaf("esito", "false").leaf("DescrizioneErrore", error);
        } else {
            String kind = req.param("sCodCC").startsWith("GIFT") ? "BORSELLINO" : "CREDIT CARD";
            Trans t = store.record(kind, e, req.param("sEmail"), seats, tariffs);
            t.idOrdine = req.param("idOrdine");
            t.paidWith = req.param("idTrans");
            store.unlock(e, session, null);
            x.leaf("esito", "true").leaf("idtransaction", t.idtransaction).leaf("CODICE_RITIRO", t.code).open("iListVendite");
            for (Ticket k : t.tickets) {
                x.open("cVend").leaf("IdPosto", k.seat.idposto).leaf("idBiglietto", k.tariff.idbiglietto)
                        .leaf("Prezzo", k.tariff.prezzo).leaf("Supplemento", k.tariff.supplemento)
                        .leaf("ProgressivoTitolo", k.progressivo).close("cVend");
            }
            x.close("iListVendite");
        }
        return Reply.xml(x.close("setAcquistoPostiIPHTrackIdTKTResult"));
    }

    private static String text(Element parent, String child) {
        Element e = Req.child(parent, child);
        return e == null ? "" : e.getTextContent().trim();
    }

    // ---- the user's tickets --------------------------------------------------------------------------
    /** The upcoming tickets of the user at one cinema, one record per seat. */
    private Reply ordini(Req req) {
        Cinema c = cinema(req);
        String email = req.param("email");
        Xml x = new Xml().open("InfoIdordini");
        for (Trans t : store.transactions) {
            if (c == null || t.event.cinema != c || !t.email.equalsIgnoreCase(email) || t.event.date.isBefore(LocalDate.now())) continue;
            for (Ticket k : t.tickets) {
                if (k.cancelled) continue;
                x.open("Ordini").leaf("CODICE_RITIRO", t.code).leaf("TIPO_PRENOTAZIONE", t.kind.equals("BORSELLINO") ? "CREDIT CARD" : t.kind);
                ticket(x, t, k);
                x.close("Ordini");
            }
        }
        return Reply.xml(x.close("InfoIdordini"));
    }

    private void ticket(Xml x, Trans t, Ticket k) {
        Event e = t.event;
        x.leaf("idtransaction", t.idtransaction).leaf("Titolo", e.film.TitoloFilm).leaf("DataEvento", e.date.format(Store.DASH))
                .leaf("OraEvento", e.time).leaf("Sala", e.hall.sala).leaf("sala", e.hall.sala).leaf("iCodSala", e.hall.iCodSala)
                .leaf("iCodEvento", e.id).leaf("cinema", name(e.cinema)).leaf("Settore", k.seat.sector.nome)
                .leaf("Fila", Store.ROWS.charAt(Integer.parseInt(k.seat.fila) - 1)).leaf("Posto", k.seat.colonna)
                .leaf("IdPosto", k.seat.idposto).leaf("Biglietto", k.tariff.biglietto)
                .leaf("Prezzo", k.tariff.prezzo).leaf("Supplemento", k.tariff.supplemento);
    }

    /** The user's order history in the whole group, one record per transaction. */
    private Reply storico(Req req) {
        String email = req.param("email");
        Xml x = new Xml().open("InfoReservations");
        for (Trans t : store.transactions) {
            if (!t.email.equalsIgnoreCase(email)) continue;
            double total = 0;
            StringBuilder posti = new StringBuilder();
            for (Ticket k : t.tickets) {
                if (k.cancelled) continue;
                total += Double.parseDouble(k.tariff.prezzo) + Double.parseDouble(k.tariff.supplemento);
                posti.append(posti.length() > 0 ? " - " : "").append(k.seat.idposto);
            }
            if (posti.length() == 0) continue;
            x.open("Reservation").leaf("cinema", name(t.event.cinema)).leaf("id_cinema", t.event.cinema.id_cinema)
                    .leaf("data_evento", t.event.date.format(Store.DASH)).leaf("ora_evento", t.event.time)
                    .leaf("titolo", t.event.film.TitoloFilm).leaf("sala", t.event.hall.sala).leaf("tipo", t.kind)
                    .leaf("codice", t.code).leaf("idtransaction", t.idtransaction).leaf("posti", posti)
                    .leaf("importo", String.format(Locale.US, "%.2f", total))
                    .leaf("data_acquisto", t.created.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")))
                    .close("Reservation");
        }
        return Reply.xml(x.close("InfoReservations"));
    }

    /** The fiscal tickets of one sale. */
    private Reply transactionInfo(Req req) {
        Cinema c = cinema(req);
        String id = req.param("idtransaction");
        Xml x = new Xml().open("TicketsList");
        for (Trans t : store.transactions) {
            if (id.equals("0") || !t.idtransaction.equals(id) || (c != null && t.event.cinema != c)) continue;
            for (Ticket k : t.tickets) {
                if (k.cancelled) continue;
                Cinema ci = t.event.cinema;
                String prog = String.format("%08d", k.progressivo);
                // the fiscal record's own forms: date yyyyMMdd, time HHmm, amounts in cents
                x.open("Ticket").leaf("idtransaction", t.idtransaction).leaf("Titolo", t.event.film.TitoloFilm)
                        .leaf("DataEvento", t.event.date.format(DateTimeFormatter.BASIC_ISO_DATE)).leaf("OraEvento", t.event.time.replace(":", ""))
                        .leaf("Sala", t.event.hall.sala).leaf("Settore", k.seat.sector.nome).leaf("IdPosto", k.seat.idposto)
                        .leaf("Fila", Store.ROWS.charAt(Integer.parseInt(k.seat.fila) - 1)).leaf("Posto", k.seat.colonna)
                        .leaf("Biglietto", k.tariff.biglietto).leaf("Prezzo", cents(k.tariff.prezzo)).leaf("Supplemento", cents(k.tariff.supplemento));
                x.leaf("CINEMA", name(ci)).leaf("CODICE_RICHIEDENTE_EMISSIONE", "APP" + ci.id_cinema)
                        .leaf("FS_CODICE_CARTA", "CARD" + ci.id_cinema).leaf("FS_CODICE_FISCALE_TITOLARE", "01234560" + ci.id_cinema.substring(0, 3))
                        .leaf("FS_CODICE_LOCALE", "0" + ci.id_cinema + "0001").leaf("FS_CODICE_SISTEMA_EMISSIONE", "WT" + ci.id_cinema)
                        .leaf("FS_DATA_EMISSIONE", t.created.format(Store.DASH)).leaf("FS_ORA_EMISSIONE", t.created.format(DateTimeFormatter.ofPattern("HH:mm")))
                        .leaf("FS_EVENTO", t.event.film.TitoloFilm).leaf("FS_LOCALITA", ci.citta).leaf("FS_NOME_LOCALE", name(ci))
                        .leaf("FS_ORGANIZZATORE_EVENTO", name(ci)).leaf("FS_RAG_SOC_ORGANIZZATORE", "Il Regno del Cinema S.r.l.")
                        .leaf("FS_RAG_SOC_TITOLARE", "Il Regno del Cinema S.r.l.").leaf("FS_PROGRESSIVO_TITOLO", prog)
                        .leaf("FS_SIGILLO", Store.md5(t.code + "/" + prog).substring(0, 16).toUpperCase())
                        .close("Ticket");
            }
        }
        return Reply.xml(x.close("TicketsList"));
    }

    /** Cancels one seat of the user's reservation (a Cinecard one gives the entry back). */
    private Reply libera(Req req) {
        Event e = store.event(req.param("idPerformance"));
        String email = req.param("userid"), seat = req.param("aiProgPosti");
        String msg = "Prenotazione non trovata";
        for (Trans t : store.transactions) {
            if (e == null || !t.event.id.equals(e.id) || !t.email.equalsIgnoreCase(email) || !t.idtransaction.equals("0")) continue;
            for (Ticket k : t.tickets) {
                if (k.cancelled || !k.seat.idposto.equalsIgnoreCase(seat)) continue;
                k.cancelled = true;
                store.holds(e).remove(k.seat.idposto);
                if (t.kind.equals("CINECARD")) store.cinecards.get(t.paidWith).ingressi++;
                msg = "Prenotazione Eliminata";
            }
        }
        return Reply.xml(new Xml().open("InfoPrenotazioni").open("Prenotazione").leaf("msg_status_prenotazione", msg)
                .leaf("idPerformance", req.param("idPerformance")).leaf("posto", seat).close("Prenotazione").close("InfoPrenotazioni"));
    }

    // ---- accounts ------------------------------------------------------------------------------------
    /** 1 logged in, 0 not activated yet, -1 wrong e-mail or password, or account disabled. */
    private String checkLogin(Req req) {
        Map<String, String> u = store.login(req.param("email"), req.param("pwd"));
        if (u == null || u.get("stato").equals("2")) return "-1";
        return u.get("stato");
    }

    /** 0 registered (to be activated), 1 already registered and active, 10 registered but not activated, -1 bad data. */
    private String registrazione(Req req) {
        String email = req.param("email");
        Map<String, String> u = store.user(email);
        if (u != null) return u.get("stato").equals("1") ? "1" : "10";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || req.param("pwd").length() < 4
                || req.param("nome").isEmpty() || req.param("cognome").isEmpty()) return "-1";
        u = new LinkedHashMap<>();
        u.put("email", email);
        u.put("stato", "0");
        profile(u, req);
        store.users.put(email.toLowerCase(), u);
        return "0";
    }

    private static void profile(Map<String, String> u, Req req) {
        u.put("pwd", req.param("pwd"));
        for (String k : new String[]{"nome", "cognome", "sesso", "indirizzo", "ncivico", "cap", "citta", "provincia", "nazione", "cons_indmer", "cons_procom"})
            u.put(k, req.param(k));
        u.put("luogonascita", req.param("luogo_nascita"));
        String d = req.param("data_nascita"); // dd-MM-yyyy as the form shows it
        u.put("datanascita", d.matches("\\d{2}-\\d{2}-\\d{4}") ? d.substring(6) + d.substring(3, 5) + d.substring(0, 2) : "20000101");
    }

    /** 1 updated; 0 unknown user or wrong password. */
    private String registrazioneUpdate(Req req) {
        Map<String, String> u = store.login(req.param("email"), req.param("pwd"));
        if (u == null) return "0";
        profile(u, req);
        return "1";
    }

    private Reply datiIscrizione(Req req) {
        Map<String, String> u = store.login(req.param("email"), req.param("pwd"));
        Xml x = new Xml().open("DatiIscrizioneResult");
        if (u != null) {
            x.open("DatiIscrizione");
            // every field, an unset one as an empty element (the app reads it as "")
            for (String k : new String[]{"email", "nome", "cognome", "sesso", "datanascita", "luogonascita", "indirizzo", "ncivico", "cap", "citta", "provincia", "nazione"})
                x.open(k).text(u.getOrDefault(k, "")).close(k);
            x.leaf("password", u.get("pwd")).close("DatiIscrizione");
        }
        return Reply.xml(x.close("DatiIscrizioneResult"));
    }

    private String disableLogin(Req req) {
        Map<String, String> u = store.login(req.param("email"), req.param("pwd"));
        if (u == null || u.get("stato").equals("2")) return "0";
        u.put("stato", "2");
        return "1";
    }

    /** The provider's token names the account (the e-mail it was issued for, see SignIn); an unknown
     *  e-mail gets an account, active from the start. An unknown token gets no account. */
    private Reply socialLogin(Req req, String tag, String provider) {
        String email = SignIn.email(store, provider, req.param("accessToken"));
        Xml x = new Xml().open(tag + "Result");
        if (email != null) {
            Map<String, String> u = store.user(email);
            if (u == null) {
                u = new LinkedHashMap<>();
                u.put("email", email);
                u.put("pwd", Store.md5(provider + "/" + email).substring(0, 12));
                u.put("stato", "1");
                u.put("datanascita", "20000101"); // the back office's "not set"
                store.users.put(email.toLowerCase(), u);
            }
            x.open(tag).leaf("email", u.get("email")).leaf("password", u.get("pwd")).leaf("stato", u.get("stato")).close(tag);
        }
        return Reply.xml(x.close(tag + "Result"));
    }

    /** wtjsonservices.ashx: activation and password e-mails (kept in the outbox), the activation link. */
    Reply jsonServices(Req req) {
        synchronized (store) {
            String email = req.param("email");
            Map<String, String> u = store.user(email);
            String code;
            switch (req.param("wtid")) {
                case "sendConfirmMail":
                    if (u == null) code = "WT00002";
                    else if (u.get("stato").equals("2")) code = "WT00006";
                    else {
                        store.mail(email, "Attiva il tuo account: https://secure.ticketservice.example/api/wtjsonservices.ashx?wtid=activateAccount&email="
                                + email + "&code=" + store.activationCode(email));
                        code = "WT00005";
                    }
                    break;
                case "sendPasswordAccount":
                    if (u == null) code = "WT00002";
                    else if (u.get("stato").equals("0")) code = "WT00003";
                    else if (u.get("stato").equals("2")) code = "WT00006";
                    else {
                        store.mail(email, "La tua password: " + u.get("pwd"));
                        code = "WT00005";
                    }
                    break;
                case "activateAccount":
                    if (u != null && u.get("stato").equals("0") && req.param("code").equals(store.activationCode(email))) {
                        u.put("stato", "1");
                        code = "WT00001";
                    } else code = "WT00004";
                    break;
                default:
                    return null;
            }
            return Reply.json("{\"userdata\":{\"Message\":\"" + code + "\"}}");
        }
    }

    // ---- helpers -------------------------------------------------------------------------------------
    /** The cinema's name as shown (the catalogue's names may hold "_" for spaces). */
    private static String name(Cinema c) {
        return c.cinema.replace('_', ' ');
    }

    private static String cents(String euro) {
        return String.valueOf(Math.round(Double.parseDouble(euro) * 100));
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
