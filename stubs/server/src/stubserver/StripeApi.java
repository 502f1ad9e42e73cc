/*
 * Stand-in for Stripe's API (api.stripe.com, stubs/server), billing: the calls stripe-android makes for the
 * app's Stripe screen. A customer (the id and ephemeral key the payment service hands out, Payments) and its
 * saved cards (data.json stripeCards); the payment intents the payment service created, confirmed with the
 * app's publishable key and the intent's client secret. A confirmation is declined unless a test set it paid
 * (stub.control.example/__stub/set?paid=true); then the intent waits for the payment service's capture.
 */
package stubserver;

import com.google.gson.Gson;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StripeApi {

    private final Store store;
    private final Payments payments;

    StripeApi(Store store, Payments payments) {
        this.store = store;
        this.payments = payments;
    }

    Reply handle(Req req) {
        synchronized (store) {
            String[] p = req.path.split("/"); // "", "v1", kind, id, action
            String auth = String.valueOf(req.header("Authorization")).replace("Bearer ", "");
            if (p.length >= 4 && p[2].equals("customers")) {
                String email = email(p[3]);
                // An unknown customer id gets 401 here, whereas Stripe answers a missing customer
                // with 404. The bearer token must equal the key that Payments.stripeKey derives
                // from the customer's e-mail.
                if (email == null || !auth.equals(Payments.stripeKey(email))) return error(401, "No such customer: " + p[3]);
                return json(customer(p[3], email));
            }
            if (p.length == 3 && p[2].equals("payment_methods") && req.method.equals("GET")) {
                String email = email(req.param("customer"));
                if (email == null || !auth.equals(Payments.stripeKey(email))) return error(401, "Invalid API key provided");
                Map<String, Object> list = list("/v1/payment_methods");
                for (Map<String, String> card : store.data.stripeCards)
                    if (card.get("email").equalsIgnoreCase(email)) ((List<Object>) list.get("data")).add(method(card, req.param("customer")));
                return json(list);
            }
            if (p.length >= 4 && p[2].equals("payment_intents")) {
                Map<String, String> pi = store.stripeIntents.get(p[3]);
                // Any key starting with pk_test_ passes here, with no check that it belongs to the
                // intent's account. A wrong client secret also gives 404.
                if (pi == null || !auth.startsWith("pk_test_") || !pi.get("secret").equals(req.param("client_secret")))
                    return error(404, "No such payment_intent: " + p[3]);
                if (p.length == 5 && p[4].equals("confirm")) {
                    Map<String, String> card = card(req.param("payment_method"), pi.get("customer"));
                    if (card == null) return error(400, "No such PaymentMethod: " + req.param("payment_method"));
                    pi.put("payment_method", card.get("id"));
                    // Here the paid flag alone decides the outcome; Stripe decides by the card. A
                    // success goes straight to requires_capture and never to requires_action, so
                    // no authentication step is ever asked for.
                    if (!payments.paid()) {
                        Map<String, Object> e = new LinkedHashMap<>();
                        e.put("type", "card_error");
                        e.put("code", "card_declined");
                        e.put("decline_code", "generic_decline");
                        e.put("message", "Your card was declined.");
                        e.put("payment_intent", intent(p[3], pi, false));
                        return json(402, map("error", e));
                    }
                    pi.put("status", "requires_capture");
                }
                return json(intent(p[3], pi, req.params.containsKey("expand[]")));
            }
            return error(404, "Unrecognized request URL (" + req.method + ": " + req.path + ")");
        }
    }

    private String email(String customer) {
        for (String email : store.users.keySet()) if (Payments.stripeCustomer(email).equals(customer)) return email;
        return null;
    }

    private Map<String, String> card(String id, String customer) {
        String email = email(customer);
        for (Map<String, String> card : store.data.stripeCards)
            if (card.get("id").equals(id) && card.get("email").equalsIgnoreCase(email)) return card;
        return null;
    }

    private static Map<String, Object> customer(String id, String email) {
        Map<String, Object> c = map("id", id);
        c.put("object", "customer");
        c.put("email", email);
        c.put("livemode", false);
        c.put("sources", list("/v1/customers/" + id + "/sources"));
        return c;
    }

    private static Map<String, Object> method(Map<String, String> card, String customer) {
        Map<String, Object> m = map("id", card.get("id"));
        m.put("object", "payment_method");
        // The created time is fixed here, and every card reports country IT and funding credit,
        // whatever card is stored.
        m.put("created", 1600000000);
        m.put("customer", customer);
        m.put("livemode", false);
        m.put("type", "card");
        m.put("billing_details", map("email", card.get("email")));
        Map<String, Object> c = map("brand", card.get("brand"));
        c.put("last4", card.get("last4"));
        c.put("exp_month", Integer.parseInt(card.get("exp_month")));
        c.put("exp_year", Integer.parseInt(card.get("exp_year")));
        c.put("country", "IT");
        c.put("funding", "credit");
        m.put("card", c);
        return m;
    }

    private Map<String, Object> intent(String id, Map<String, String> pi, boolean expand) {
        Map<String, Object> m = map("id", id);
        m.put("object", "payment_intent");
        m.put("amount", Long.parseLong(pi.get("amount")));
        // Currency is always eur and capture_method always manual here, whatever the stored intent
        // holds.
        m.put("currency", "eur");
        m.put("capture_method", "manual");
        m.put("confirmation_method", "automatic");
        m.put("client_secret", pi.get("secret"));
        m.put("created", 1600000000);
        m.put("livemode", false);
        m.put("payment_method_types", new String[]{"card"});
        m.put("status", pi.get("status"));
        Map<String, String> card = card(pi.get("payment_method"), pi.get("customer"));
        if (card != null) m.put("payment_method", expand ? method(card, pi.get("customer")) : card.get("id"));
        return m;
    }

    private static Map<String, Object> list(String url) {
        Map<String, Object> l = map("object", "list");
        l.put("data", new ArrayList<>());
        l.put("has_more", false);
        l.put("url", url);
        return l;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static Reply error(int code, String message) {
        Map<String, Object> e = map("type", "invalid_request_error");
        e.put("message", message);
        return json(code, map("error", e));
    }

    private static Reply json(Object body) {
        return json(200, body);
    }

    private static Reply json(int code, Object body) {
        Reply r = Reply.json(new Gson().toJson(body));
        r.code = code;
        return r;
    }
}
