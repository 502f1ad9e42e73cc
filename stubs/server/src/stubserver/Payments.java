/*
 * The stand-in payment side (stubs/server): WSC_Payment_SSB.asmx (cards enabled, card payment,
 * XPay and Stripe parameters and checks), the XPay gateway's hosted page and the Borsellino stored-value card
 * service. Billing answers unpaid: a card payment, the XPay page or a Stripe confirmation (StripeApi) succeeds
 * only after a test's own call POST stub.control.example/__stub/set?paid=true. Borsellino cards are the
 * group's own prepaid cards, with balances from data.json.
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Xml;
import stubserver.Store.Cinema;

import org.w3c.dom.Element;

import java.util.Map;

final class Payments {

    private final Store store;

    Payments(Store store) {
        this.store = store;
    }

    boolean paid() {
        return "true".equals(store.flags.get("paid"));
    }

    private Cinema cinema(Req req) {
        return store.cinema(req.param("idcinema"));
    }

    Reply handle(Req req) {
        synchronized (store) {
            switch (req.op) {
                case "getCardEnabled": return cardEnabled(req);
                case "_executePayment": return executePayment(req);
                case "_getXPayParams": return xpayParams(req);
                case "_checkOrdineXPay": return checkOrdineXPay(req);
                case "_getStripePublicKey": return stripe(req, "StripePublicKey", "pk_test_stub" + req.param("idcinema"));
                case "_getStripeEphemeralKey": return stripe(req, "StripeEphemeralKey", "{\"id\":\"ephkey_stub" + store.next()
                        + "\",\"object\":\"ephemeral_key\",\"secret\":\"" + stripeKey(req.param("email"))
                        + "\",\"associated_objects\":[{\"type\":\"customer\",\"id\":\"" + stripeCustomer(req.param("email"))
                        + "\"}],\"created\":" + System.currentTimeMillis() / 1000 + ",\"expires\":" + (System.currentTimeMillis() / 1000 + 3600)
                        + ",\"livemode\":false}");
                case "_intentStripePayment": return intentStripe(req);
                case "_captureStripePayment": return captureStripe(req);
                default: return null;
            }
        }
    }

    /** The user's Stripe customer and its ephemeral key's secret (what StripeApi accepts for it). */
    static String stripeCustomer(String email) {
        return "cus_" + Store.md5(email.toLowerCase()).substring(0, 14);
    }

    static String stripeKey(String email) {
        return "ek_test_" + Store.md5(email.toLowerCase()).substring(0, 16);
    }

    private Reply cardEnabled(Req req) {
        Cinema c = cinema(req);
        Xml x = new Xml().open("gruppiList");
        if (c != null && c.acquisti) {
            String[][] cards = {{"1", "VISA"}, {"2", "MASTERCARD"}, {"3", "AMERICAN EXPRESS"}};
            for (String[] card : cards) x.open("CreditCard").leaf("IdCarta", card[0]).leaf("Nome", card[1]).close("CreditCard");
        }
        return Reply.xml(x.close("gruppiList"));
    }

    /** Card payment for an order: checks the order and the card's form, then asks the acquirer (unpaid
     *  unless a test set it paid). */
    private Reply executePayment(Req req) {
        String order = req.param("idOrdine"), pan = req.param("CC_PAN").replace(" ", "");
        String error = null;
        if (!req.param("idcinema").equals(store.orders.get(order))) error = "Ordine sconosciuto";
        else if (!pan.matches("\\d{13,19}") || !req.param("CC_CVV2").matches("\\d{3,4}")) error = "Dati della carta non validi";
        else if (!req.param("amount").matches("\\d+") || Long.parseLong(req.param("amount")) <= 0) error = "Importo non valido";
        else if (!paid()) error = "Pagamento non autorizzato";
        Xml x = new Xml().open("PaymentResult").leaf("Error", "false");
        if (error != null) return Reply.xml(x.leaf("esito", "KO").leaf("DescrizioneErrore", error).close("PaymentResult"));
        String idTrans = "CC" + order + store.next();
        store.payments.put(idTrans, order);
        return Reply.xml(x.leaf("esito", "OK").leaf("IdTrans", idTrans).leaf("PanMD5", Store.md5(pan)).close("PaymentResult"));
    }

    private Reply xpayParams(Req req) {
        Cinema c = cinema(req);
        Xml x = new Xml().open("XPayParams");
        if (c == null) return Reply.xml(x.leaf("Error", "true").close("XPayParams"));
        return Reply.xml(x.leaf("Error", "false").leaf("AliasMerchant", "ALIAS_STUB_" + c.id_cinema)
                .leaf("SecretKey", xpaySecret(c)).leaf("Enabled", "XPAY".equals(c.circuito_di_pagamento) ? "1" : "0")
                .close("XPayParams"));
    }

    /** The order is paid when the gateway authorized it (see {@link #xpayPage}). */
    private Reply checkOrdineXPay(Req req) {
        String order = req.param("idordine");
        boolean ok = req.param("idcinema").equals(store.orders.get(order)) && req.param("codiceTransazione").equals(order)
                && order.equals(store.payments.get("XPAY" + order));
        return Reply.xml(new Xml().open("CheckOrdine").leaf("Error", "false").leaf("esito", ok ? "OK" : "KO")
                .leaf("idordine", order).close("CheckOrdine"));
    }

    private static String xpaySecret(Cinema c) {
        return Store.md5("xpay/" + c.id_cinema);
    }

    /** The XPay gateway's hosted page (/ecomm/hosted/paga, billing): it checks the merchant's MAC and sends the
     *  customer back (302) to url with esito OK, an authorization code and the return's MAC once a test set it
     *  paid, else to url_back (esito ANNULLO). */
    Reply xpayPage(Req req) {
        synchronized (store) {
            String alias = req.param("alias"), codTrans = req.param("codTrans"), divisa = req.param("divisa"), importo = req.param("importo");
            Cinema c = alias.startsWith("ALIAS_STUB_") ? store.cinema(alias.substring(11)) : null;
            if (c == null || !Store.digest("SHA-1", "codTrans=" + codTrans + "divisa=" + divisa + "importo=" + importo + xpaySecret(c))
                    .equals(req.param("mac"))) return Reply.status(400, "Parametri o MAC non validi");
            String back = "?codTrans=" + codTrans + "&importo=" + importo + "&divisa=" + divisa;
            if (paid()) {
                String codAut = "A" + String.format("%05d", store.next());
                store.payments.put("XPAY" + codTrans, codTrans);
                back = req.param("url") + back + "&esito=OK&codAut=" + codAut + "&mac=" + Store.digest("SHA-1", "codTrans=" + codTrans
                        + "esito=OKimporto=" + importo + "divisa=" + divisa + "codAut=" + codAut + xpaySecret(c));
            } else {
                back = req.param("url_back") + back + "&esito=ANNULLO";
            }
            Reply r = Reply.status(302, "");
            r.headers.put("Location", back);
            return r;
        }
    }

    private Reply stripe(Req req, String key, String value) {
        Cinema c = cinema(req);
        Xml x = new Xml().open("ResponseStripe");
        if (c == null) return Reply.xml(x.leaf("Error", "true").leaf("Message", "Cinema sconosciuto").close("ResponseStripe"));
        return Reply.xml(x.leaf("Error", "false").leaf(key, value).close("ResponseStripe"));
    }

    private Element paymentRequest(Req req) {
        return req.soapOp == null ? null : Req.child(req.soapOp, "paymentRequest");
    }

    private static String text(Element parent, String child) {
        Element e = parent == null ? null : Req.child(parent, child);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** A payment intent for an order: its client secret for the Stripe SDK and the id to capture. */
    private Reply intentStripe(Req req) {
        Element p = paymentRequest(req);
        String order = text(p, "IdOrdine");
        Xml x = Xml.soap("_intentStripePayment", "http://services.ticketing.example/").open("ResponseStripe");
        if (!req.param("idcinema").equals(store.orders.get(order)) || !text(p, "Amount").matches("\\d+")) {
            x.leaf("Error", "true").leaf("Message", "Ordine sconosciuto");
        } else {
            String pi = "pi_stub" + order + store.next();
            Map<String, String> intent = new java.util.LinkedHashMap<>();
            intent.put("order", order);
            intent.put("amount", text(p, "Amount"));
            intent.put("customer", text(p, "CustomerID"));
            intent.put("secret", pi + "_secret_" + Store.md5(pi).substring(0, 16));
            intent.put("status", "requires_payment_method");
            store.stripeIntents.put(pi, intent);
            x.leaf("Error", "false").leaf("StripeClientSecret", intent.get("secret")).leaf("StripeCaptureId", pi);
        }
        return Reply.xml(x.close("ResponseStripe"));
    }

    private Reply captureStripe(Req req) {
        String pi = req.param("pi_key");
        String order = text(paymentRequest(req), "IdOrdine");
        Map<String, String> intent = store.stripeIntents.get(pi);
        boolean ok = intent != null && order.equals(intent.get("order")) && "requires_capture".equals(intent.get("status"));
        if (ok) {
            intent.put("status", "succeeded"); // captured: the sale may name it
            store.payments.put(pi, order);
        }
        Xml x = Xml.soap("_captureStripePayment", "http://services.example/").open("ResponseStripe")
                .leaf("Error", ok ? "false" : "true");
        x.leaf(ok ? "StripeCaptureId" : "Message", ok ? pi : "Pagamento non autorizzato");
        return Reply.xml(x.close("ResponseStripe"));
    }

    // ---- Borsellino (SOAP to the decrypted url_borsellino) --------------------------------------------
    Reply borsellino(Req req) {
        synchronized (store) {
            String op = req.op;
            if (!op.equals("_GetTesseraBorsellinoPIN") && !op.equals("_PagamentoBorsellinoPIN") && !op.equals("_StornoBorsellinoPIN")) return null;
            Map<String, String> p = store.data.borsellino;
            Store.BorsCard card = store.borsCards.get(req.param("IdTessera"));
            String status;
            if (!p.get("idCinemaBorsellino").equals(req.param("IdNegozio"))) status = "Negozio non abilitato";
            else if (card == null) status = "Tessera inesistente";
            else if (!card.Pin.equals(req.param("Pin"))) status = "PIN errato";
            else status = "OK";
            Xml x = Xml.soap(op, "http://evolutionstore.it/services").open(op + "Result");
            x.leaf("IdTessera", req.param("IdTessera"));
            if (op.equals("_GetTesseraBorsellinoPIN")) {
                x.leaf("Enabled", card == null ? "0" : card.Enabled).leaf("StatusMessage", status);
                if (status.equals("OK")) x.leaf("SaldoCent", card.SaldoCent);
            } else if (op.equals("_PagamentoBorsellinoPIN")) {
                int amount = parse(req.param("Importo"));
                if (status.equals("OK") && !"1".equals(card.Enabled)) status = "Tessera non attiva";
                else if (status.equals("OK") && (amount <= 0 || amount > card.SaldoCent)) status = "Credito insufficiente";
                boolean ok = status.equals("OK");
                if (ok) {
                    card.SaldoCent -= amount;
                    String id = "BS" + store.next();
                    store.payments.put(id, req.param("IdOrdine") + "/" + card.IdTessera + "/" + amount);
                    x.leaf("IdOperazione", id);
                }
                x.leaf("statusok", String.valueOf(ok)).leaf("StatusMessage", status);
                if (card != null && ok) x.leaf("SaldoCent", card.SaldoCent);
            } else {
                String op2 = store.payments.get(req.param("IdOperazione"));
                boolean ok = status.equals("OK") && op2 != null && op2.startsWith(req.param("IdOrdine") + "/" + card.IdTessera + "/");
                if (ok) {
                    card.SaldoCent += parse(op2.substring(op2.lastIndexOf('/') + 1));
                    store.payments.remove(req.param("IdOperazione"));
                } else if (status.equals("OK")) status = "Operazione non trovata";
                x.leaf("statusok", String.valueOf(ok)).leaf("StatusMessage", status);
                if (ok) x.leaf("SaldoCent", card.SaldoCent);
            }
            return Reply.xml(x.close(op + "Result"));
        }
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
