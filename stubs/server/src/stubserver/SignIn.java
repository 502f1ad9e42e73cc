/*
 * Plain stand-in for the sign-in services the app uses (stubs/server): Google's and Facebook's login
 * can't be had here. A test plays the user signing in at the provider (stub.control.example/__stub/signin
 * ?provider=google|facebook&email=...), which issues a token for that e-mail; the app gets the token from
 * the SDK's result, Facebook's Graph (graph.facebook.com/.../me) answers for it, and the back office's
 * _GoogleLogin/_FacebookLogin (Ticketing) find the account by it. Also /__stub/user?email= shows a user.
 */
package stubserver;

import com.google.gson.Gson;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.util.LinkedHashMap;
import java.util.Map;

final class SignIn {

    private SignIn() {
    }

    /** Issues a provider's token for an e-mail address (the user signed in at the provider). */
    static Reply issue(Store store, Req req) {
        synchronized (store) {
            String provider = req.param("provider"), email = req.param("email");
            String token = (provider.equals("google") ? "eyJ" : "EAA") + Store.md5(provider + "/" + email + "/" + store.next());
            store.signins.put(token, new String[]{provider, email});
            return Reply.text(token);
        }
    }

    /** The e-mail a provider's token was issued for, or null. */
    static String email(Store store, String provider, String token) {
        String[] s = store.signins.get(token);
        return s != null && s[0].equals(provider) ? s[1] : null;
    }

    /** graph.facebook.com: the profile of the token's user (GET [/vX.Y]/me?access_token=...). */
    static Reply graph(Store store, Req req) {
        synchronized (store) {
            String email = email(store, "facebook", req.param("access_token"));
            if (!req.path.matches("(/v[0-9.]+)?/me/?")) return Reply.status(404, "{\"error\":{\"message\":\"Unsupported request\",\"code\":100}}");
            if (email == null) {
                Reply r = Reply.json("{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
                r.code = 400;
                return r;
            }
            Map<String, String> u = store.user(email);
            String first = u != null ? u.get("nome") : email.substring(0, email.indexOf('@'));
            String last = u != null ? u.get("cognome") : "";
            // Unlike Facebook's Graph, whose /me gives only id and name unless fields= asks for
            // more, this stub ignores fields and always adds first_name, last_name and email.
            Map<String, String> me = new LinkedHashMap<>();
            me.put("id", String.valueOf(Math.abs(email.toLowerCase().hashCode())));
            me.put("name", (first + " " + last).trim());
            me.put("first_name", first);
            me.put("last_name", last);
            me.put("email", email);
            return Reply.json(new Gson().toJson(me));
        }
    }

    /** Test-only: a user as the back office holds it (JSON), or empty. */
    static Reply user(Store store, Req req) {
        synchronized (store) {
            Map<String, String> u = store.user(req.param("email"));
            return Reply.json(u == null ? "" : new Gson().toJson(u));
        }
    }
}
