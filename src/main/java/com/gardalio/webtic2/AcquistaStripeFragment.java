/*
 * Runs the checkout screen for seats already chosen. It shows the film, cinema, showtime, price
 * and seat list held by the shared state manager, lets the user apply a promo coupon and pick a
 * Stripe card, then pays. On opening it runs a server check and then locks the seats under a
 * session id, also fetching the Stripe publishable key. Paying is a chain of async calls: lock the
 * coupon and seats if needed, get an order id, create a payment intent, confirm it with Stripe,
 * capture it when the result returns through onActivityResult, then register the purchase. Flags
 * carry state between these callbacks, and leaving while seats are locked unlocks them before the
 * fragment is popped.
 */
package com.gardalio.webtic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MessagePopup;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.StripeEphemeralKeyProvider;
import com.gardalio.helper.api.APICheckFiscalServer;
import com.gardalio.helper.api.APICheckOutCartTicketo;
import com.gardalio.helper.api.APIConfirmCouponTicketo;
import com.gardalio.helper.api.APIGetIdOrdine;
import com.gardalio.helper.api.APIGetStripeCapture;
import com.gardalio.helper.api.APIGetStripePaymentIntent;
import com.gardalio.helper.api.APIGetStripeToken;
import com.gardalio.helper.api.APILockCouponTicketo;
import com.gardalio.helper.api.APISetAcquistoPostiTkt;
import com.gardalio.helper.api.APISetBloccoPosti;
import com.gardalio.helper.api.APISetSbloccoPosti;
import com.gardalio.helper.api.APIUnlockCouponTicketo;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.BillingAddressFields;

import hotchemi.android.rate.AppRate;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements PaymentSessionListener so the Stripe PaymentSession created in scegliMetodo reports
 * the chosen card, its readiness and its errors back to this fragment.
 */
public class AcquistaStripeFragment extends Fragment implements PaymentSession.PaymentSessionListener {

    /**
     * Kept so that later callbacks can find the stripe form and its label to hide or show them
     * after a promo is applied or removed.
     */
    private View rootView;

    /**
     * Application-wide state taken from DataManager. It supplies the current film, cinema, event,
     * seats, price and user name. It also holds the promo result, promo total and cart seats that
     * this screen writes.
     */
    private MyStateManager stateManager;

    private boolean loaded = false;
    private ActionBar actionBar;

    /**
     * Becomes true once the server accepts the seat lock for session, and false after a failed
     * lock or a successful unlock. Back and Up read it to decide whether they must unlock first,
     * and sendBtn reads it to decide whether it must lock again before paying.
     */
    private boolean blocked = false;
    /**
     * Set true in onCreateView so that the lock started on opening only reserves seats and loads
     * the key. sendBtn clears it, so a lock finished from the buy button goes on to sendPayment.
     */
    private boolean first = false;

    /**
     * Read together with blocked by the back key and the Up button; while it is false and seats
     * are locked, leaving goes through sbloccoPosti instead of popping at once.
     */
    private boolean paymentOk = false;

    /**
     * Marks that the current unlock was started by leaving. The unlock callbacks then pop the
     * fragment once and reset it, whether the unlock succeeded or failed.
     */
    private boolean backpressed = false;

    /**
     * Id that ties the lock, the unlock, the coupon lock and unlock, and the purchase (sent as
     * sSessionId) together on the server. It comes from the state manager; if that gives null,
     * bloccaPosti makes a random UUID on first use.
     */
    private String session = null;

    private TextView prezzo_value;
    /**
     * Built fresh in executePayment from the publishable key; onActivityResult forwards payment
     * results to it only after it has been set.
     */
    private Stripe stripe;
    /**
     * Order id returned by APIGetIdOrdine. It is sent with the payment intent, the capture and the
     * purchase, and it is shown in the purchase error message.
     */
    private String idordine = null;
    private PaymentSession paymentSession;
    /**
     * Latest data from onPaymentSessionDataChanged, null until the user opens the card picker. Its
     * payment method and ready-to-charge flag gate both the buy button and executePayment.
     */
    private PaymentSessionData paymentSessionData;
    private TextView metodo;
    private LinearLayout selezionametodo;
    private Button acquista;

    /**
     * Progress dialog shown while Stripe confirms the payment; both result branches in
     * onActivityResult dismiss it and set it to null, so a later payment creates a new one.
     */
    private ProgressDialog pDialog;

    private LinearLayout ticketoview;
    private Button ticketo_btn;
    private TextView ticketo_txt;

    /**
     * Two-decimal price pattern. The separator follows the default locale, so callers replace '.'
     * with ','; on a locale that already uses ',' the replace changes nothing. Example: 12.5
     * becomes "12.50", displayed as "12,50 €".
     */
    private DecimalFormat nf = new DecimalFormat("0.00");

    /**
     * These make the "payment" and "confirm" mobile pages show at most once for each instance of
     * this fragment.
     */
    private boolean mobileAdvPayLoaded = false;
    private boolean mobileAdvConfLoaded = false;

    /**
     * StripePublicKey sent by the server, also given to PaymentConfiguration.init. While it is
     * null or empty, every successful seat lock asks for it again.
     */
    private String stripetoken = null;
    /**
     * Capture id from the payment intent reply; acquistaPosti sends it as idTrans for card
     * purchases.
     */
    private String stripeCaptureId = null;

    /**
     * True once the coupon lock has succeeded. It makes sbloccoPosti release the coupon before the
     * seats, and it keeps sendBtn from locking the coupon a second time.
     */
    private boolean blockedTicketo;

    private TextView title;

    public AcquistaStripeFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, turns on the options menu so the Up button reaches
        // onOptionsItemSelected, keeps the tab bar visible and locks the screen to portrait.
        rootView = inflater.inflate(R.layout.fragment_acquista_stripe, container, false);
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // setStatusBarColor exists only from Lollipop, so older devices keep their default status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        DataManager data_manager = ((DataManager) getActivity().getApplicationContext());
        stateManager = data_manager.getStateManager();

        // Reuses the session the state manager already holds; a null value is replaced with a UUID
        // in bloccaPosti.
        session = stateManager.getSession();

        TextView titolo_label = (TextView) rootView.findViewById(R.id.titolo_label);
        // Each label gets a colon appended to its resource text; the same pattern repeats for
        // cinema, date, price and seats.
        titolo_label.setText(titolo_label.getText() + ":");
        TextView titolo_value = (TextView) rootView.findViewById(R.id.titolo_value);
        // The current film map must hold a String under TitoloFilm. A missing key gives null and a
        // NullPointerException on toUpperCase; the cinema map below has the same rule for its
        // cinema key.
        titolo_value.setText(((String) stateManager.getCurFilm().get("TitoloFilm")).toUpperCase());

        TextView cinema_label = (TextView) rootView.findViewById(R.id.cinema_label);
        cinema_label.setText(cinema_label.getText() + ":");
        TextView cinema_value = (TextView) rootView.findViewById(R.id.cinema_value);
        cinema_value.setText(((String) stateManager.getCurCinema().get("cinema")).toUpperCase());

        TextView data_label = (TextView) rootView.findViewById(R.id.data_label);
        data_label.setText(data_label.getText() + ":");
        TextView data_value = (TextView) rootView.findViewById(R.id.data_value);
        // Shows the event date and start time joined by " - ", both read as Strings from the
        // current event map.
        data_value.setText((String) stateManager.getCurEvento().get("sDataSolare") + " - " + (String) stateManager.getCurEvento().get("sOraInizio"));

        TextView prezzo_label = (TextView) rootView.findViewById(R.id.prezzo_label);
        prezzo_label.setText(prezzo_label.getText() + ":");
        prezzo_value = (TextView) rootView.findViewById(R.id.prezzo_value);

        // Initial price is the full total, formatted with nf and shown with a comma and a euro
        // sign.
        prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");

        TextView posti_label = (TextView) rootView.findViewById(R.id.posti_label);
        posti_label.setText(posti_label.getText() + ":");
        TextView posti_value = (TextView) rootView.findViewById(R.id.posti_value);

        // Joins seat ids with " - " and leaves out the separator after the last one. Example:
        // seats A1, A2, A3 give "A1 - A2 - A3"; no seats give an empty string.
        ArrayList<SeatMap> selezioneposti = stateManager.getCurPosti();
        String strposti = "";
        for (int i = 0; i < selezioneposti.size(); i++) {
            strposti += (String) selezioneposti.get(i).getPosto().get("idposto");
            if (i < selezioneposti.size() - 1)
                strposti += " - ";
        }

        posti_value.setText(strposti);

        // Walks the scroll view tree so that touching anything other than a text field hides the
        // soft keyboard.
        setupUI(rootView.findViewById(R.id.scrollview));

        ticketoview = (LinearLayout) rootView.findViewById(R.id.acquista_ticketo);
        // The coupon row is shown only when Constants.HaveTicketo is set; the rest of the promo
        // flow runs only after that button is used.
        if (Constants.HaveTicketo) {
            ticketoview.setVisibility(View.VISIBLE);
        } else {
            ticketoview.setVisibility(View.GONE);
        }
        ticketo_txt = (TextView) rootView.findViewById(R.id.promocode_txt);

        ticketo_btn = (Button) rootView.findViewById(R.id.promocode_btn);
        // The coupon button's action depends on the field and the button text. An empty field
        // shows an alert. Text with the button reading Verifica checks the code. Text with the
        // button reading Cancel removes the promo. The dismiss and cancel branches keep the button
        // label in step with these modes.
        ticketo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ticketo_txt.getText().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.InsPrezzoPromozionale)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ticketo_txt.requestFocus();
                        }
                    });
                    builder.create().show();
                    // Focus is requested at once and again when the alert is closed, so the user
                    // lands back in the code field.
                    ticketo_txt.requestFocus();
                } else if (ticketo_txt.getText().length() > 0 && ticketo_btn.getText().toString().equals(getString(R.string.Verifica))) {
                    // Sends the typed code to the checkout-cart service. Each reply switches to
                    // the UI thread with runOnUiThread and is dropped when getActivity() is null,
                    // meaning the fragment is no longer attached.
                    new APICheckOutCartTicketo(getActivity(), new APICheckOutCartTicketo.APICheckOutCartTicketoCallback() {
                        @Override
                        public void onAPICheckOutCartTicketoOk(final HashMap<String, Object> result) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String titolo = "";
                                        String testo = "";
                                        // The popup title and text come from Coupon.Promotion
                                        // Description and Note, but only when both keys are
                                        // present; otherwise the popup shows empty strings.
                                        if (result != null && result.get("Coupon") != null && ((HashMap<String, Object>) result.get("Coupon")).get("Promotion") != null) {
                                            HashMap<String, Object> promo = ((HashMap<String, Object>) ((HashMap<String, Object>) result.get("Coupon")).get("Promotion"));
                                            if (promo.containsKey("Description") && promo.containsKey("Note")) {
                                                titolo = (String) promo.get("Description");
                                                testo = (String) promo.get("Note");
                                            }
                                        }

                                        MessagePopup popupDialog = MessagePopup.newInstance();

                                        FragmentTransaction ft = getFragmentManager().beginTransaction();

                                        final Bundle args = new Bundle();
                                        args.putString("type", "warning2");
                                        args.putString("title", titolo);
                                        args.putString("message", testo);
                                        args.putInt("timeout", 0);

                                        // Builds the cart from the current seats in their own
                                        // order. A seat is added when some BagItems entry has a
                                        // SeatId equal, as a string, to its idposto; the first
                                        // match wins because of break. Seats that no entry matches
                                        // are left out. Ticket data is attached only when Ticketo
                                        // holds both NetPrice and ExtraPrice.
                                        ArrayList<SeatMap> selezioneposti = new ArrayList<SeatMap>();
                                        ArrayList<HashMap<String, Object>> itemsPromo = null;
                                        if (result.get("BagItems") != null) {
                                            itemsPromo = (ArrayList<HashMap<String, Object>>) result.get("BagItems");
                                            for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
                                                SeatMap posto = stateManager.getCurPosti().get(i);
                                                for (int x = 0; x < itemsPromo.size(); x++) {
                                                    if (itemsPromo.get(x).get("SeatId") != null && itemsPromo.get(x).get("SeatId").toString().equals(posto.getPosto().get("idposto"))) {
                                                        if (itemsPromo.get(x).get("Ticketo") != null && ((HashMap<String, Object>) itemsPromo.get(x).get("Ticketo")).get("NetPrice") != null && ((HashMap<String, Object>) itemsPromo.get(x).get("Ticketo")).get("ExtraPrice") != null)
                                                            posto.setTicketo(((HashMap<String, Object>) itemsPromo.get(x).get("Ticketo")));
                                                        selezioneposti.add(posto);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Stored even when BagItems is missing, in which case the
                                        // cart is an empty list. The Cancel branch and
                                        // onCreateView reset it to null.
                                        stateManager.setCurPostiCart(selezioneposti);

                                        popupDialog.setArguments(args);
                                        popupDialog.show(ft, "dialog");
                                        // The popup's dismiss callbacks decide whether the promo
                                        // is kept (Ok) or dropped (Out).
                                        popupDialog.setPopupMessageCallback(new MessagePopup.PopupMessageCallback() {
                                            @Override
                                            public void onDismissCallbackOk() {
                                                if (getActivity() != null)
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Accepting the promo locks the code field and
                                                            // switches the button to its red Cancel mode, which
                                                            // the next click handles as removal.
                                                            ticketo_txt.setEnabled(false);
                                                            ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
                                                            ticketo_btn.setBackgroundColor(getResources().getColor(R.color.red_color));
                                                            ticketo_btn.setText(getString(R.string.Cancel));

                                                            // Stores the whole checkout reply as the promo. A
                                                            // non-null promo switches sendBtn, bloccaPosti,
                                                            // executePayment and acquistaPosti to the coupon
                                                            // path.
                                                            stateManager.setPromo(result);
                                                            stateManager.setCurPrezzoPromo(0);

                                                            ArrayList<HashMap<String, Object>> itemsPromo = null;
                                                            if (result.get("BagItems") != null) {
                                                                itemsPromo = (ArrayList<HashMap<String, Object>>) result.get("BagItems");
                                                                // Recomputes the promo total from zero. A seat
                                                                // matched with NetPrice 5.50 and ExtraPrice 1.00
                                                                // adds 6.50. A matched seat without both values adds
                                                                // its own price, for example 8.00, giving 14.50 in
                                                                // all. A seat that no item matches adds nothing.
                                                                // Float.parseFloat needs '.' decimals, and a
                                                                // malformed value throws NumberFormatException.
                                                                for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
                                                                    SeatMap posto = stateManager.getCurPosti().get(i);
                                                                    for (int x = 0; x < itemsPromo.size(); x++) {
                                                                        if (itemsPromo.get(x).get("SeatId") != null && itemsPromo.get(x).get("SeatId").toString().equals(posto.getPosto().get("idposto"))) {
                                                                            if (itemsPromo.get(x).get("Ticketo") != null && ((HashMap<String, Object>) itemsPromo.get(x).get("Ticketo")).get("NetPrice") != null && ((HashMap<String, Object>) itemsPromo.get(x).get("Ticketo")).get("ExtraPrice") != null) {
                                                                                posto.setTicketo(((HashMap<String, Object>) itemsPromo.get(x).get("Ticketo")));
                                                                                float val1 = Float.parseFloat(((HashMap<String, Object>) itemsPromo.get(x).get("Ticketo")).get("NetPrice").toString());
                                                                                float val2 = Float.parseFloat(((HashMap<String, Object>) itemsPromo.get(x).get("Ticketo")).get("ExtraPrice").toString());
                                                                                stateManager.setCurPrezzoPromo(stateManager.getCurPrezzoPromo() + (val1 + val2));
                                                                            } else {
                                                                                stateManager.setCurPrezzoPromo(stateManager.getCurPrezzoPromo() + posto.price);
                                                                            }
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            // strold holds the promo total and comes first;
                                                            // strnew holds the regular total. They are joined by
                                                            // two spaces.
                                                            String strold = nf.format(stateManager.getCurPrezzoPromo()).replace(".", ",") + " €";
                                                            String strnew = nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €";
                                                            String strtotal = strold + "  " + strnew;

                                                            prezzo_value.setText(strtotal, TextView.BufferType.SPANNABLE);
                                                            Spannable spannable = (Spannable) prezzo_value.getText();

                                                            // The spans start at strold.length() + 2, which
                                                            // skips the two spaces, so only the regular price is
                                                            // struck through and drawn black. Example: "14,50 €"
                                                            // is 7 characters long, so the span runs from index
                                                            // 9 to the end and covers "16,00 €".
                                                            spannable.setSpan(new StrikethroughSpan(), strold.length() + 2, strtotal.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), strold.length() + 2, strtotal.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


                                                            // When the coupon covers everything (promo total of
                                                            // zero or less), the card form and its heading are
                                                            // hidden and the button reads Acquista. The buy
                                                            // click then goes to sendBtn without needing a card.
                                                            if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
                                                                LinearLayout stripeform = (LinearLayout) rootView.findViewById(R.id.stripeform);
                                                                stripeform.setVisibility(View.GONE);
                                                                TextView tuoidati = (TextView) rootView.findViewById(R.id.tuoidati);
                                                                tuoidati.setVisibility(View.GONE);
                                                                acquista.setText(getString(R.string.Acquista));
                                                            }
                                                        }
                                                    });
                                            }

                                            @Override
                                            public void onDismissCallbackOut() {
                                                if (getActivity() != null)
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ticketo_txt.setText("");
                                                        }
                                                    });
                                            }
                                        });
                                    }
                                });

                        }

                        @Override
                        public void onAPICheckOutCartTicketoError(String result) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null)
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String message = getString(R.string.ServerError);

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(message).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            ticketo_txt.setText("");
                                                        }
                                                    });
                                                    builder.create().show();
                                                }
                                            });
                                    }
                                });
                        }
                    }).getTicketo(ticketo_txt.getText().toString());
                } else if (ticketo_txt.getText().length() > 0 && ticketo_btn.getText().toString().equals(getString(R.string.Cancel))) {
                    ticketo_txt.setText("");
                    ticketo_txt.setEnabled(true);
                    // setBackground exists only from API 16, so older devices keep the disabled
                    // background.
                    if (Build.VERSION.SDK_INT >= 16)
                        ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    ticketo_btn.setText(getString(R.string.Verifica));
                    ticketo_btn.setBackgroundColor(getResources().getColor(R.color.PrimaryTextColor));
                    stateManager.setPromo(null);
                    stateManager.setCurPostiCart(null);

                    stateManager.setCurPrezzoPromo(0);
                    for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
                        stateManager.getCurPosti().get(i).setTicketo(null);
                    }
                    prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");

                    LinearLayout stripeform = (LinearLayout) rootView.findViewById(R.id.stripeform);
                    stripeform.setVisibility(View.VISIBLE);
                    TextView tuoidati = (TextView) rootView.findViewById(R.id.tuoidati);
                    tuoidati.setVisibility(View.VISIBLE);
                    // The button label goes back to choosing a card unless a payment method is
                    // already ready to charge.
                    if (paymentSessionData == null || !paymentSessionData.isPaymentReadyToCharge()) {
                        acquista.setText(getString(R.string.ScegliCarta));
                    } else {
                        acquista.setText(getString(R.string.Acquista));
                    }
                }
            }
        });

        // Shows the chosen card as brand and last four digits. Non-empty text here is part of the
        // condition the buy button checks.
        metodo = (TextView) rootView.findViewById(R.id.metodo);
        selezionametodo = (LinearLayout) rootView.findViewById(R.id.seleziona_metodo);
        // Tapping the method row always opens Stripe's card picker through scegliMetodo.
        selezionametodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scegliMetodo();
            }
        });

        acquista = (Button) rootView.findViewById(R.id.acquista);
        // Pays when a card has been chosen through the payment session and is shown, or when a
        // stored promo brings the total to zero or less; otherwise it opens the card picker
        // instead.
        acquista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((paymentSession != null && paymentSessionData != null && paymentSessionData.getPaymentMethod() != null && !metodo.getText().equals("")) || (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0)) {
                    sendBtn();
                } else {
                    scegliMetodo();
                }
            }
        });

        // The root view must be focusable and focused to receive the hardware back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // The back key is consumed in both cases, so the system never handles it itself.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button's click listener

                    if (blocked && !paymentOk) {
                        // While seats are locked, popping is deferred: backpressed tells the
                        // unlock callbacks to pop once the server has replied.
                        backpressed = true;
                        sbloccoPosti();
                    } else {
                        stateManager.getCurFragment().popFragment();
                    }
                    return true;
                }
                return false;
            }
        });

        // These flags are reset each time the view is created. With first set to true, the lock
        // started below only reserves seats and fetches the key; it does not pay.
        paymentOk = false;
        blocked = false;
        first = true;

        // Clears any promo and cart left in shared state from an earlier checkout, so this screen
        // starts at full price.
        stateManager.setPromo(null);
        stateManager.setCurPostiCart(null);

        // The check must succeed before seats are locked. On error the user sees a server error
        // and the fragment is popped without ever locking.
        APICheckFiscalServer apicheck = new APICheckFiscalServer(getActivity(), new APICheckFiscalServer.APICheckFiscalServerCallback() {
            @Override
            public void onAPICheckFiscalServerOk(String result) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bloccaPosti();
                        }
                    });
            }

            @Override
            public void onAPICheckFiscalServerError(String result) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError(true);
                        }
                    });
            }
        });
        apicheck.checkFiscalServer();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Sets up the action bar with an Up arrow and a custom title. onOptionsItemSelected
        // handles the arrow the same way as the back key.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setIcon(new ColorDrawable(
                    getResources().getColor(android.R.color.transparent)));

            ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText(getString(R.string.Acquista));
        }
    }

    /**
     * On first use this creates the CustomerSession with the ephemeral key provider and a
     * PaymentSession that asks for no shipping and no billing address, and registers this fragment
     * as its listener. Each later call only opens the picker again. Any exception is logged and
     * shown as an error, and the screen stays open.
     */
    private void scegliMetodo(){
        try {
            if (paymentSession == null) {
                CustomerSession.initCustomerSession(getActivity(), new StripeEphemeralKeyProvider(getActivity()));
                PaymentSessionConfig config = new PaymentSessionConfig.Builder()
                        .setShippingInfoRequired(false)
                        .setShippingMethodsRequired(false)
                        .setBillingAddressFields(BillingAddressFields.None)
                        .build();
                paymentSession = new PaymentSession(this, config);
                paymentSession.init(this);
            }
            if (paymentSession != null) {
                paymentSession.presentPaymentMethodSelection(null);
            }
        } catch (Exception e) {
            Log.e("StripeFragment", "scegliMetodo: " + e.getLocalizedMessage());
            loadError(false);
        }
    }

    /**
     * Locks again when the seats are not locked, or when a promo was applied after the first lock
     * and its coupon is not yet locked. For example, a coupon accepted after opening gives blocked
     * true and blockedTicketo false, so the coupon and seats are locked before paying. Otherwise
     * it pays at once.
     */
    private void sendBtn() {

        if (!blocked || (stateManager.getPromo() != null && !blockedTicketo)) {
            // Clearing first lets the lock callback in bloccaPosti continue into sendPayment.
            first = false;
            bloccaPosti();
        } else {
            sendPayment();
        }

    }

    /**
     * Locks the seats under session, first locking the coupon when a promo is set and not yet
     * locked. On success it fetches the publishable key if still missing and, unless this is the
     * opening lock, calls sendPayment.
     */
    private void bloccaPosti() {

        // A session id must exist before any lock call, because unlock and purchase send the same
        // id.
        if (session == null) {
            session = UUID.randomUUID().toString();
        }

        // Coupon path: the seat lock is sent only after the coupon lock succeeds, so a rejected
        // coupon never locks seats in this branch.
        if (stateManager.getPromo() != null && !blockedTicketo) {
            APILockCouponTicketo api = new APILockCouponTicketo(getActivity(), new APILockCouponTicketo.APILockCouponTicketoCallback() {
                @Override
                public void onAPILockCouponTicketoOk(HashMap<String, Object> result) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blockedTicketo = true;

                                APISetBloccoPosti apiblocco = new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
                                    @Override
                                    public void onAPISetBloccoPostiOk(String result) {
                                        if (getActivity() != null)
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    blocked = true;
                                                    // The key request is asynchronous. sendPayment below
                                                    // is started right after it, without waiting for its
                                                    // reply.
                                                    if (stripetoken == null || stripetoken.equals("")) {
                                                        APIGetStripeToken api = new APIGetStripeToken(getActivity(), new APIGetStripeToken.APIGetStripeTokenCallback() {
                                                            @Override
                                                            public void onAPIGetStripeTokenOk(final HashMap<String, String> result) {
                                                                if (getActivity() != null)
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (result != null && result.containsKey("StripePublicKey") && result.get("StripePublicKey") != null && !result.get("StripePublicKey").equals("")) {
                                                                                stripetoken = result.get("StripePublicKey");
                                                                                PaymentConfiguration.init(getActivity(), stripetoken);
                                                                                // The "payment" mobile page is shown only with the
                                                                                // first key received by this fragment.
                                                                                if (!mobileAdvPayLoaded) {
                                                                                    ((MainActivity) getActivity()).showMobilePage("payment");
                                                                                    mobileAdvPayLoaded = true;
                                                                                }
                                                                            } else {
                                                                                loadError(true);
                                                                            }
                                                                        }
                                                                    });
                                                            }

                                                            @Override
                                                            public void onAPIGetStripeTokenError(String result) {
                                                                if (getActivity() != null)
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            loadError(true);
                                                                        }
                                                                    });
                                                            }
                                                        });
                                                        api.getToken();
                                                    }
                                                    // With first true (the lock started on opening) the
                                                    // flow stops here and waits for the buy button.
                                                    if (!first) {

                                                        sendPayment();
                                                    }
                                                }
                                            });
                                    }

                                    @Override
                                    public void onAPISetBloccoPostiError(final String result) {
                                        if (getActivity() != null)
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d("BLOCCO", result);
                                                    // A failed seat lock clears blocked and shows a
                                                    // dialog whose OK leaves the screen.
                                                    blocked = false;
                                                    bloccoPostiError();
                                                }
                                            });
                                    }
                                });

                                apiblocco.bloccoPosti(session);
                            }
                        });
                }

                @Override
                public void onAPILockCouponTicketoError(final String result) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed coupon lock leaves blockedTicketo false. When the
                                // server sent a message, it is shown and OK unlocks the seats and
                                // then pops through backpressed. Without a message, seats are
                                // unlocked and a generic error pops the fragment.
                                blockedTicketo = false;
                                if (result != null && !result.equals("")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(result).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            backpressed = true;
                                            sbloccoPosti();
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    sbloccoPosti();
                                    loadError(true);
                                }
                            }
                        });
                }
            });
            api.lockCoupon(session);
        } else {
            // Path without a promo: only the seats are locked; the success and failure handling
            // matches the coupon path.
            APISetBloccoPosti apiblocco = new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
                @Override
                public void onAPISetBloccoPostiOk(String result) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blocked = true;
                                if (stripetoken == null || stripetoken.equals("")) {
                                    APIGetStripeToken api = new APIGetStripeToken(getActivity(), new APIGetStripeToken.APIGetStripeTokenCallback() {
                                        @Override
                                        public void onAPIGetStripeTokenOk(final HashMap<String, String> result) {
                                            if (getActivity() != null)
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (result != null && result.containsKey("StripePublicKey") && result.get("StripePublicKey") != null && !result.get("StripePublicKey").equals("")) {
                                                            stripetoken = result.get("StripePublicKey");
                                                            PaymentConfiguration.init(getActivity(), stripetoken);
                                                            if (!mobileAdvPayLoaded) {
                                                                ((MainActivity) getActivity()).showMobilePage("payment");
                                                                mobileAdvPayLoaded = true;
                                                            }
                                                        } else {
                                                            loadError(true);
                                                        }
                                                    }
                                                });
                                        }

                                        @Override
                                        public void onAPIGetStripeTokenError(String result) {
                                            if (getActivity() != null)
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadError(true);
                                                    }
                                                });
                                        }
                                    });
                                    api.getToken();
                                }
                                if (!first) {
                                    sendPayment();
                                }
                            }
                        });
                }

                @Override
                public void onAPISetBloccoPostiError(final String result) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("BLOCCO", result);
                                blocked = false;
                                bloccoPostiError();
                            }
                        });
                }
            });

            apiblocco.bloccoPosti(session);
        }
    }

    /**
     * Releases the locks in order: the coupon first (only when a promo is set and its lock
     * succeeded), then the seats. The seats are unlocked whether or not the coupon unlock
     * succeeds.
     */
    private void sbloccoPosti() {
        if (stateManager.getPromo() != null && blockedTicketo) {
            APIUnlockCouponTicketo apiticketo = new APIUnlockCouponTicketo(getActivity(), new APIUnlockCouponTicketo.APIUnlockCouponTicketoCallback() {
                @Override
                public void onAPIUnlockCouponTicketoOk(HashMap<String, Object> result) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // blockedTicketo is cleared before the seat unlock is sent, so a
                                // repeat call will not try to release the coupon again.
                                blockedTicketo = false;
                                APISetSbloccoPosti apisblocco = new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                                    @Override
                                    public void onAPISetSbloccoPostiOk(String result) {
                                        // Only a successful seat unlock clears blocked. Both
                                        // outcomes pop when the unlock came from leaving, so the
                                        // user can always get out.
                                        blocked = false;
                                        // Unlike the other callbacks, these seat-unlock handlers
                                        // run on whatever thread APISetSbloccoPosti calls back on;
                                        // there is no runOnUiThread here.
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }

                                    @Override
                                    public void onAPISetSbloccoPostiError(String result) {
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }
                                });

                                apisblocco.sbloccoPosti(session);
                            }
                        });
                }

                @Override
                public void onAPIUnlockCouponTicketoError(String result) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blockedTicketo = false;
                                APISetSbloccoPosti apisblocco = new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                                    @Override
                                    public void onAPISetSbloccoPostiOk(String result) {
                                        blocked = false;
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }

                                    @Override
                                    public void onAPISetSbloccoPostiError(String result) {
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }
                                });

                                apisblocco.sbloccoPosti(session);
                            }
                        });
                }
            });
            apiticketo.unlockCoupon(session);
        } else {
            // Path without a coupon: the same seat unlock and backpressed handling as above.
            APISetSbloccoPosti api = new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                @Override
                public void onAPISetSbloccoPostiOk(String result) {
                    blocked = false;
                    if (backpressed) {
                        backpressed = false;
                        stateManager.getCurFragment().popFragment();
                    }
                }

                @Override
                public void onAPISetSbloccoPostiError(String result) {
                    if (backpressed) {
                        backpressed = false;
                        stateManager.getCurFragment().popFragment();
                    }
                }
            });

            api.sbloccoPosti(session);
        }
    }

    /**
     * Gets an order id first. A promo that covers the full total registers the purchase directly
     * with no card charge; any other case goes through Stripe. If no order id comes back, the
     * seats are unlocked and an error is shown without leaving.
     */
    private void sendPayment() {

        APIGetIdOrdine api = new APIGetIdOrdine(getActivity(), new APIGetIdOrdine.APIGetIdOrdineCallback() {
            @Override
            public void onAPIGetIdOrdineOk(final String result) {
                idordine = result;
                if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
                    acquistaPosti(null);
                } else {
                    executePayment();
                }
            }

            @Override
            public void onAPIGetIdOrdineError(String result) {
                sbloccoPosti();
                loadError(false);
            }
        });
        api.getIdOrdine();
    }

    /**
     * Creates a Stripe payment intent on the server for the amount in cents and confirms it with
     * the chosen card. Nothing happens unless the payment session is ready to charge. Exceptions
     * thrown outside the reply callback are only logged in debug, with no dialog.
     */
    private void executePayment() {
        try {
            stripe = new Stripe(getActivity(), stripetoken);

            DecimalFormat nf = new DecimalFormat("0.00");
            // The amount charged is the promo total when a promo is set, otherwise the full price.
            String posttemp = stateManager.getPromo() != null ? nf.format(stateManager.getCurPrezzoPromo()) : nf.format(stateManager.getCurPrezzo());
            // Converts the amount to cents by stripping both separators from the two-decimal
            // string. Example: 14.5 formats as "14.50" or "14,50", which becomes 1450.
            int totale = Integer.parseInt(posttemp.replace(",", "").replace(".", ""));

            // Needs the CustomerSession created in scegliMetodo and its cached customer; without
            // them this throws and is caught below.
            String customerId = CustomerSession.getInstance().getCachedCustomer().getId();

            if (paymentSessionData != null && paymentSessionData.isPaymentReadyToCharge()) {
                APIGetStripePaymentIntent api = new APIGetStripePaymentIntent(getActivity(), new APIGetStripePaymentIntent.APIGetStripePaymentIntentCallback() {
                    @Override
                    public void onAPIGetStripePaymentIntentOk(final HashMap<String, String> result) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Both a client secret and a capture id must come back
                                        // non-empty; otherwise the user gets an error and the
                                        // seats stay locked.
                                        if (result.containsKey("StripeClientSecret") && result.get("StripeClientSecret") != null && !result.get("StripeClientSecret").equals("") && result.containsKey("StripeCaptureId") && result.get("StripeCaptureId") != null && !result.get("StripeCaptureId").equals("")) {
                                            stripeCaptureId = result.get("StripeCaptureId");
                                            String clientSec = result.get("StripeClientSecret");
                                            String paymentMethodId = paymentSessionData.getPaymentMethod().id;
                                            if(Constants.DEBUG) {
                                                Log.d("StripeFragment", "confirmPayment");
                                            }
                                            // Creates a new progress dialog only if none is
                                            // showing, so a repeated reply does not stack dialogs.
                                            if(pDialog==null || !pDialog.isShowing()){
                                                pDialog = new ProgressDialog(getActivity());
                                                pDialog.setMessage(getString(R.string.Sending));
                                                pDialog.setIndeterminate(true);
                                                pDialog.setCancelable(false);
                                                pDialog.show();
                                            }

                                            // Starts Stripe's confirmation with the chosen payment
                                            // method and an empty return URL; Stripe delivers the
                                            // outcome through onActivityResult.
                                            stripe.confirmPayment( getActivity(), ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, clientSec, ""));
                                        } else {
                                            loadError(false);
                                        }
                                    } catch (Exception ex) {
                                        if (Constants.DEBUG)
                                            Log.e("AcquistaStripe", "onAPIGetStripePaymentIntentOk :" + ex.getLocalizedMessage());
                                        loadError(false);
                                    }
                                }
                            });
                    }

                    @Override
                    public void onAPIGetStripePaymentIntentError(String result) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadError(false);
                                }
                            });
                    }
                });
                api.getIntent(idordine, totale, customerId);
            }
        } catch (Exception e) {
            if (Constants.DEBUG)
                Log.d("AcquistaStripe", "executePayment " + e.getLocalizedMessage());
        }
    }

    /**
     * Registers the purchase on the server with the seat, event and payment data. The response
     * argument is not read; both callers pass null.
     */
    private void acquistaPosti(HashMap<String, String> response) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idcinema", (String) stateManager.getCurCinema().get("id_cinema")));
        nameValuePairs.add(new BasicNameValuePair("iCodEvento", (String) stateManager.getCurEvento().get("iCodEvento")));
        nameValuePairs.add(new BasicNameValuePair("sSessionId", session));
        nameValuePairs.add(new BasicNameValuePair("iCodSistema", "11"));

        // For a fully covered promo, the order id serves as the transaction id and the payment
        // code is TICKETO followed by CouponId. Otherwise the Stripe capture id is sent with code
        // STRIPE.
        if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
            nameValuePairs.add(new BasicNameValuePair("idTrans", idordine));
            nameValuePairs.add(new BasicNameValuePair("sCodCC", "TICKETO" + stateManager.getPromo().get("CouponId").toString()));
        } else {
            nameValuePairs.add(new BasicNameValuePair("idTrans", stripeCaptureId));
            nameValuePairs.add(new BasicNameValuePair("sCodCC", "STRIPE"));
        }

        nameValuePairs.add(new BasicNameValuePair("idOrdine",  idordine));
        nameValuePairs.add(new BasicNameValuePair("sNominativo", ""));
        nameValuePairs.add(new BasicNameValuePair("sEmail", stateManager.getUsername()));
        nameValuePairs.add(new BasicNameValuePair("trackid", "11"));
        nameValuePairs.add(new BasicNameValuePair("web_box", "00"));
        nameValuePairs.add(new BasicNameValuePair("web_operator", "00"));
        String idpostitemp = "";
        // Encodes each seat as idposto[idbiglietto]; and then drops the last ';'. Example: A1 with
        // ticket 3 and A2 with ticket 4 give "A1[3];A2[4]". There must be at least one seat,
        // because with none substring(0, -1) throws StringIndexOutOfBoundsException.
        for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
            SeatMap posto = stateManager.getCurPosti().get(i);
            idpostitemp += (String) posto.getPosto().get("idposto") + "[" + posto.idbiglietto + "]" + ";";
        }

        String idposti = idpostitemp.substring(0, idpostitemp.length() - 1);
        nameValuePairs.add(new BasicNameValuePair("elencoPosti", idposti));

        APISetAcquistoPostiTkt api = new APISetAcquistoPostiTkt(getActivity(), new APISetAcquistoPostiTkt.APISetAcquistoPostiTktCallback() {
            @Override
            public void onAPISetAcquistoPostiTktOk(final HashMap<String, Object> result) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            double sPrezzoTotalePost = stateManager.getCurPrezzo();
                            if (stateManager.getPromo() != null){
                                sPrezzoTotalePost = stateManager.getCurPrezzoPromo();
                            }
                            // With a promo, the coupon is confirmed after the purchase. Success
                            // and failure of that confirmation show the same success dialog,
                            // because the tickets are already registered.
                            if (stateManager.getPromo() != null) {

                                APIConfirmCouponTicketo apiticketo = new APIConfirmCouponTicketo(getActivity(), new APIConfirmCouponTicketo.APIConfirmCouponTicketoCallback() {
                                    @Override
                                    public void onAPIConfirmCouponTicketoOk(HashMap<String, Object> result) {
                                        if (getActivity() != null)
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk)).setCancelable(false).setTitle(getString(R.string.Conferma)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();

                                                            ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
                                                            if(getActivity()!=null) {
                                                                AppRate.showRateDialogIfMeetsConditions(getActivity());}
                                                            Bundle args = new Bundle();
                                                            args.putSerializable("cinema", (Serializable) stateManager.getCurCinema().get("id_cinema"));
                                                            if (Constants.SingleCinema) {
                                                                MyPrenotazioniFragment fragment_ticket = new MyPrenotazioniFragment();

                                                                fragment_ticket.setArguments(args);
                                                                stateManager.getCurFragment().replaceFragment(fragment_ticket, false);
                                                            } else {
                                                                TicketsFragment fragment_ticket = new TicketsFragment();

                                                                fragment_ticket.setArguments(args);
                                                                stateManager.getCurFragment().replaceFragment(fragment_ticket, false);
                                                            }
                                                        }
                                                    });
                                                    builder.create().show();
                                                }
                                            });
                                    }

                                    @Override
                                    public void onAPIConfirmCouponTicketoError(String result) {
                                        if (getActivity() != null)
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk)).setCancelable(false).setTitle(getString(R.string.Conferma)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();

                                                            ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
                                                            if(getActivity()!=null) {
                                                                AppRate.showRateDialogIfMeetsConditions(getActivity());}
                                                            Bundle args = new Bundle();
                                                            args.putSerializable("cinema", (Serializable) stateManager.getCurCinema().get("id_cinema"));
                                                            if (Constants.SingleCinema) {
                                                                MyPrenotazioniFragment fragment_ticket = new MyPrenotazioniFragment();

                                                                fragment_ticket.setArguments(args);
                                                                stateManager.getCurFragment().replaceFragment(fragment_ticket, false);
                                                            } else {
                                                                TicketsFragment fragment_ticket = new TicketsFragment();

                                                                fragment_ticket.setArguments(args);
                                                                stateManager.getCurFragment().replaceFragment(fragment_ticket, false);
                                                            }
                                                        }
                                                    });
                                                    builder.create().show();
                                                }
                                            });
                                    }
                                });
                                apiticketo.confirmCoupon();
                            }else{
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.PaymentOk)).setCancelable(false).setTitle(getString(R.string.Conferma)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
                                        if(getActivity()!=null) {
                                            AppRate.showRateDialogIfMeetsConditions(getActivity());}
                                        Bundle args = new Bundle();
                                        args.putSerializable("cinema", (Serializable) stateManager.getCurCinema().get("id_cinema"));
                                        if (Constants.SingleCinema) {
                                            MyPrenotazioniFragment fragment_ticket = new MyPrenotazioniFragment();

                                            fragment_ticket.setArguments(args);
                                            stateManager.getCurFragment().replaceFragment(fragment_ticket, false);
                                        } else {
                                            TicketsFragment fragment_ticket = new TicketsFragment();

                                            fragment_ticket.setArguments(args);
                                            stateManager.getCurFragment().replaceFragment(fragment_ticket, false);
                                        }
                                    }
                                });
                                builder.create().show();

                                // The "confirm" mobile page is shown once, and only on the path
                                // without a promo.
                                if (!mobileAdvConfLoaded) {
                                    ((MainActivity) getActivity()).showMobilePage("confirm");
                                    mobileAdvConfLoaded = true;
                                }
                            }
                        }
                    });
            }

            @Override
            public void onAPISetAcquistoPostiTktError(String result) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // The failure message includes the order id; OK pops the fragment
                            // without unlocking the seats.
                            builder.setMessage(getString(R.string.PaymentErrorOrdine) + " " + idordine)
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.Errore))
                                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    });
                            builder.create().show();
                        }
                    });
            }
        });

        api.acquistaPosti(nameValuePairs);
    }

    @Override
    public void onCommunicatingStateChanged(boolean isCommunicating) {
        if(Constants.DEBUG)
            Log.d("StripeFragment", "onCommunicatingStateChanged");
    }

    @Override
    public void onError(int errorCode, String s) {
        if(Constants.DEBUG)
            Log.e("StripeFragment", "onError " + s);
        loadError(false);
    }

    @Override
    public void onPaymentSessionDataChanged(PaymentSessionData data) {
        if(Constants.DEBUG)
            Log.d("StripeFragment", "onPaymentSessionDataChanged " + data.toString());
        this.paymentSessionData = data;
        if(data.getPaymentMethod()!=null){
            if(data.getPaymentMethod().type==PaymentMethod.Type.Card && data.getPaymentMethod().card != null)
                metodo.setText(data.getPaymentMethod().card.brand + " " + data.getPaymentMethod().card.last4);
            if(data.isPaymentReadyToCharge()){
                acquista.setText(getString(R.string.Acquista));
            }
        }
    }

    /**
     * Shown when the server refuses the seat lock; OK always leaves the screen.
     */
    private void bloccoPostiError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.BloccoError)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                stateManager.getCurFragment().popFragment();
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(paymentSession!=null)
            paymentSession.handlePaymentData(requestCode, resultCode, data);

        if(stripe!=null)
            stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(final PaymentIntentResult payment) {
                    if(Constants.DEBUG)
                        Log.d("StripeFragment", "ApiResultCallback Result: " + payment.toString());
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The progress dialog from executePayment is closed before the
                                // capture call starts.
                                if(pDialog!=null) {
                                    pDialog.dismiss();
                                    pDialog = null;
                                }
                                APIGetStripeCapture api = new APIGetStripeCapture(getActivity(), new APIGetStripeCapture.APIGetStripeCaptureCallback() {
                                    @Override
                                    public void onAPIGetStripeCaptureOk(HashMap<String, String> result) {
                                        if(getActivity()!=null)
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    acquistaPosti(null);
                                                }
                                            });
                                    }

                                    @Override
                                    public void onAPIGetStripeCaptureError(String result) {
                                        if(getActivity()!=null)
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadError(false);
                                                }
                                            });
                                    }
                                });

                                try{
                                    // Captures the confirmed intent using the amount and id Stripe
                                    // returned plus the cached customer id. A successful capture
                                    // leads to acquistaPosti; a failed or throwing call shows an
                                    // error without leaving.
                                    api.capture(idordine, payment.component1().getAmount().intValue(), CustomerSession.getInstance().getCachedCustomer().getId(), payment.component1().getId());
                                }catch(Exception ec){
                                    Log.e("StripeFragment", "ApiResultCallback " + ec.getLocalizedMessage());
                                    loadError(false);
                                }
                            }
                        });

                }

                @Override
                public void onError(final Exception e) {
                    if(Constants.DEBUG)
                        Log.e("StripeFragment", "ApiResultCallback onError: "+e.getLocalizedMessage());
                    if(getActivity()!=null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(pDialog!=null) {
                                    pDialog.dismiss();
                                    pDialog = null;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(e.getLocalizedMessage()).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.create().show();
                            }
                        });
                }
            });
    }

    /**
     * Shows the generic server error dialog; withback selects whether OK also pops the fragment.
     */
    private void loadError(final boolean withback){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (withback) {
                    stateManager.getCurFragment().popFragment();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Recursively sets a touch listener on every view that is not an EditText. The listener
     * returns false, so the touch still reaches the view after the keyboard is hidden.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Every exception is swallowed, including the case where no view has focus and
     * getCurrentFocus() returns null.
     */
    private void hideKeyb() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * These lifecycle overrides only call super; seat locks are not released on pause or destroy.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds no menu items; the options menu is enabled only so the Up button is delivered.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    /**
     * Up is handled the same way as the back key: it unlocks first while seats are locked, and
     * otherwise pops at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home: {
                if (blocked && !paymentOk) {
                    backpressed = true;
                    sbloccoPosti();
                } else {
                    stateManager.getCurFragment().popFragment();
                }
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
