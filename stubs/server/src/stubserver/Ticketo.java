/*
 * The stand-in Ticketo coupon calls of the back office (stubs/server), SOAP to WSC_Iphone.asmx:
 * _checkOutCartTicketo prices a cart with a coupon, _lockCouponTicketo holds the coupon for a
 * session, _confirmCouponTicketo spends one use after the sale (held or not), _unlockCouponTicketo lets it go.
 * Coupons (uses, entrances, prices) come from data.json.
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Ticketo {

    static final class Coupon {
        String CouponId, Caption, Description, Note, NetPrice, ExtraPrice;
        int entrances, uses;
        String lockedBy;
        long lockedUntil;
    }

    private final Store store;

    Ticketo(Store store) {
        this.store = store;
    }

    /** Called with the Store locked. */
    Reply handle(Req req) {
        Element cart = req.soapOp == null ? null : Req.child(req.soapOp, "cartTicketo");
        Map<String, String> c = leaves(cart);
        Coupon k = store.coupons.get(c.getOrDefault("CouponId", "").toUpperCase());
        String session = req.param("sessionID");
        if (k != null && k.lockedBy != null && k.lockedUntil < System.currentTimeMillis()) k.lockedBy = null;
        switch (req.op) {
            case "_checkOutCartTicketo": return checkOut(req, cart, c, k);
            case "_lockCouponTicketo": {
                String error = usable(k, session);
                if (error == null) {
                    k.lockedBy = session;
                    k.lockedUntil = System.currentTimeMillis() + store.data.lockMinutes * 60_000L;
                }
                return status(req.op, error);
            }
            case "_confirmCouponTicketo": {
                // the sale is made: the coupon is spent, whether it was held for the sale or still free
                String error = k == null ? "Coupon non valido" : k.uses <= 0 ? "Coupon gia' utilizzato" : null;
                if (error == null) {
                    k.uses--;
                    k.lockedBy = null;
                }
                return status(req.op, error);
            }
            case "_unlockCouponTicketo": {
                String error = k == null || !session.equals(k.lockedBy) ? "Coupon non bloccato da questa sessione" : null;
                if (error == null) k.lockedBy = null;
                return status(req.op, error);
            }
            default: return null;
        }
    }

    private static String usable(Coupon k, String session) {
        if (k == null) return "Coupon non valido";
        if (k.uses <= 0) return "Coupon gia' utilizzato";
        if (k.lockedBy != null && !k.lockedBy.equals(session)) return "Coupon in uso in un altro acquisto";
        return null;
    }

    private Reply checkOut(Req req, Element cart, Map<String, String> c, Coupon k) {
        Store.Event e = store.event(c.getOrDefault("PerformanceId", ""));
        String error = usable(k, null);
        if (error == null && (e == null || !("TK" + e.cinema.id_cinema).equals(c.get("LocalId")))) error = "Spettacolo non valido per il coupon";
        Xml x = Xml.soap("_checkOutCartTicketo", "http://webtic.it/").open("_checkOutCartTicketoResult");
        if (error != null) return Reply.xml(x.leaf("esito", "false").leaf("DescrizioneErrore", error).close("_checkOutCartTicketoResult"));
        x.leaf("esito", "true");
        for (String key : new String[]{"LocalId", "PerformanceId", "idPacchetto", "dataOra", "CouponId"}) x.leaf(key, c.get(key));
        String transaction = "TT" + store.next();
        x.open("Coupon").leaf("CouponId", k.CouponId).leaf("EventDate", c.get("dataOra")).leaf("LocalId", c.get("LocalId"))
                .leaf("TransactionId", transaction).leaf("TitleId", e.film.iCodFilm).leaf("CustomerCharge", k.ExtraPrice)
                .leaf("IsHoliday", "false").leaf("Mode", "1").leaf("Channel", "APP")
                .open("PropertiesTitle").leaf("string", e.film.tipo).close("PropertiesTitle")
                .open("Promotion").leaf("PromotionId", "PR" + k.CouponId).leaf("Caption", k.Caption).leaf("Description", k.Description)
                .leaf("Note", k.Note).close("Promotion").leaf("AvailableUses", k.uses)
                .open("Prices").open("TicketoCouponPrice").leaf("TicketoPriceType", "COUPON").leaf("Entrances", k.entrances)
                .close("TicketoCouponPrice").close("Prices").close("Coupon");
        x.open("BagItems");
        Element bag = cart == null ? null : Req.child(cart, "BagItems");
        int n = 0;
        for (Node i = bag == null ? null : bag.getFirstChild(); i != null; i = i.getNextSibling()) {
            if (!(i instanceof Element)) continue;
            Map<String, String> b = leaves((Element) i);
            Store.Tariff t = store.tariff(b.getOrDefault("PriceId", ""));
            x.open("BagItem").leaf("PriceId", b.get("PriceId")).leaf("SectorId", b.get("SectorId")).leaf("SeatId", b.get("SeatId"))
                    .leaf("PriceType", t == null ? null : t.tipo).leaf("PriceTypeDescription", t == null ? null : t.biglietto)
                    .leaf("SkinCredentials", b.get("SkinCredentials")).leaf("ProductId", e.film.iCodFilm).leaf("Key", transaction + "-" + n);
            if (n++ < k.entrances) {
                x.open("Ticketo").leaf("LocalId", c.get("LocalId")).leaf("PerformanceId", e.id).leaf("CouponId", k.CouponId)
                        .leaf("PriceId", b.get("PriceId")).leaf("PriceDescription", k.Caption).leaf("TicketoPriceType", "COUPON")
                        .leaf("PriceType", t == null ? null : t.tipo).leaf("PriceTypeDescription", t == null ? null : t.biglietto)
                        .leaf("CustomerCharge", k.ExtraPrice).leaf("GroupSaleId", transaction).leaf("NetPrice", k.NetPrice)
                        .leaf("ExtraPrice", k.ExtraPrice).leaf("Token", Store.md5(transaction + "/" + n)).close("Ticketo");
            }
            x.close("BagItem");
        }
        return Reply.xml(x.close("BagItems").close("_checkOutCartTicketoResult"));
    }

    private static Reply status(String op, String error) {
        return Reply.xml(Xml.soap(op, "http://ticketing.example/").open(op + "Result").open("Status")
                .leaf("Success", String.valueOf(error == null)).leaf("Message", error).close("Status").close(op + "Result"));
    }

    private static Map<String, String> leaves(Element e) {
        Map<String, String> m = new LinkedHashMap<>();
        List<Node> kids = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) kids.add(n);
        for (Node n : kids) if (n instanceof Element && Req.firstElement((Element) n) == null) m.put(n.getLocalName(), n.getTextContent().trim());
        return m;
    }
}
