/*
 * Runs the ticket purchase screen for the film, cinema, show and seats held in the shared state
 * manager, with an optional coupon and card payment. On creation it fills in the summary, checks
 * the fiscal server and, if that works, blocks the seats without paying. The purchase button then
 * chains these steps: block the seats again when needed (first locking the coupon if one is
 * applied), get an order id, charge the card unless the coupon covers the whole price, register
 * the purchase, confirm the coupon if any, and show a confirmation that leads to the bookings
 * screens. Most calls finish asynchronously, and the blocked, blockedTicketo, first, paymentOk and
 * backpressed flags carry state from one callback to the next. Back and home navigation release
 * held seats before leaving unless payment has already succeeded.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MessagePopup;
import com.gardalio.helper.MessagePopup.PopupMessageCallback;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APICheckFiscalServer;
import com.gardalio.helper.api.APICheckFiscalServer.APICheckFiscalServerCallback;
import com.gardalio.helper.api.APICheckOutCartTicketo;
import com.gardalio.helper.api.APICheckOutCartTicketo.APICheckOutCartTicketoCallback;
import com.gardalio.helper.api.APIConfirmCouponTicketo;
import com.gardalio.helper.api.APIConfirmCouponTicketo.APIConfirmCouponTicketoCallback;
import com.gardalio.helper.api.APIExecutePayment;
import com.gardalio.helper.api.APIExecutePayment.APIExecutePaymentCallback;
import com.gardalio.helper.api.APIGetCardEnabled;
import com.gardalio.helper.api.APIGetCardEnabled.APIGetCardEnabledCallback;
import com.gardalio.helper.api.APIGetIdOrdine;
import com.gardalio.helper.api.APIGetIdOrdine.APIGetIdOrdineCallback;
import com.gardalio.helper.api.APILockCouponTicketo;
import com.gardalio.helper.api.APILockCouponTicketo.APILockCouponTicketoCallback;
import com.gardalio.helper.api.APISetAcquistoPostiTkt;
import com.gardalio.helper.api.APISetAcquistoPostiTkt.APISetAcquistoPostiTktCallback;
import com.gardalio.helper.api.APISetBloccoPosti;
import com.gardalio.helper.api.APISetBloccoPosti.APISetBloccoPostiCallback;
import com.gardalio.helper.api.APISetSbloccoPosti;
import com.gardalio.helper.api.APISetSbloccoPosti.APISetSbloccoPostiCallback;
import com.gardalio.helper.api.APIUnlockCouponTicketo;
import com.gardalio.helper.api.APIUnlockCouponTicketo.APIUnlockCouponTicketoCallback;
import com.suru.myp.MonthYearPicker;

import hotchemi.android.rate.AppRate;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the date-set listener only through an empty onDateSet; the card expiry comes from a
 * MonthYearPicker dialog opened by tapping the expire field.
 */
public class AcquistaFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Kept after inflation so that coupon callbacks running later can find the card-payment
     * section (ccpay) and hide or show it.
     */
    private View rootView;

    /**
     * The label of this button also records the coupon state: while it reads the Verifica string a
     * tap validates the typed code, and once a coupon is applied it reads the Cancel string and a
     * tap removes the coupon.
     */
    private Button ticketo_btn;
    private TextView ticketo_txt;
    /**
     * Shows the full price, or the coupon price followed by the struck-through full price once a
     * coupon is applied.
     */
    private TextView prezzo_value;
    private TextView type;
    private EditText number;
    private EditText titolare;
    /**
     * Holds the expiry as "MM" then a space then the year, as built by the picker listener;
     * sendBtn requires at least 7 characters and executePayment splits it on the space.
     */
    private TextView expire;
    private EditText cvv;
    private Button acquista;

    private ActionBar actionBar;
    private TextView title;

    private LinearLayout ticketoview;

    private boolean loaded = false;
    /**
     * True once a seat-block call has succeeded. It is cleared when a block fails or an unblock
     * succeeds, and decides whether back navigation must release seats first and whether sendBtn
     * must block again before paying.
     */
    private boolean blocked = false;
    /**
     * True only for the automatic block started from onCreateView, so that block's success does
     * not go on to payment; sendBtn sets it to false before blocking again so that the next
     * successful block calls sendPayment.
     */
    private boolean first = false;
    /**
     * True after a coupon lock succeeded and false after any unlock reply or a lock error; while a
     * coupon is applied but not locked, sendBtn goes through bloccaPosti again so the lock is
     * taken before paying.
     */
    private boolean blockedTicketo;

    /**
     * Set once the card charge succeeds; after that, back navigation pops the screen directly
     * instead of releasing the seats.
     */
    private boolean paymentOk = false;
    /**
     * Marks an unblock that navigation requested: the unblock callbacks pop the fragment only when
     * this is set, then clear it, so unblocks after payment or lock errors leave the screen open.
     */
    private boolean backpressed = false;

    /**
     * IdCarta of the chosen card circuit, sent as CC_TYPE. While null, sendBtn refuses a card
     * payment; it is fixed to "0" when the cinema's payment circuit hides the selector.
     */
    private String ccType = null;

    private MyStateManager stateManager;
    /**
     * Taken from the state manager and replaced by a random UUID in bloccaPosti when null; the
     * same value goes to seat block and unblock, coupon lock and unlock, and the purchase call
     * (sSessionId).
     */
    private String session = null;
    /**
     * Order id returned by APIGetIdOrdine. Payment, the purchase record and the purchase error
     * message read it, and with a fully covering coupon it is also sent as idTrans.
     */
    private String idordine = null;

    private MonthYearPicker myp;
    /**
     * Card circuits from getCardEnabled, each a map with "Nome" (label shown) and "IdCarta" (value
     * sent); null or empty until loaded, and while so the type selector does nothing.
     */
    private ArrayList<HashMap<String, String>> cardlist = null;
    /**
     * Two-decimal price format; the displayed text also swaps '.' for ',' and appends the euro
     * sign, so 12.5 is shown as "12,50 €".
     */
    private DecimalFormat nf = new DecimalFormat("0.00");

    /**
     * Each flag ensures showMobilePage is called at most once per fragment instance for its page,
     * "payment" and "confirm" respectively, even if blocking or purchasing runs more than once.
     */
    private boolean mobileAdvPayLoaded = false;
    private boolean mobileAdvConfLoaded = false;

    /**
     * Builds the summary, wires coupon, circuit, expiry, purchase and back handlers, resets
     * purchase state, then starts the fiscal-server check that leads to the first seat block.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_acquista, container, false);

        // Enabling the options menu is what routes the action-bar home button to
        // onOptionsItemSelected, where it behaves like back.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        // Locks the activity to portrait while this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Status-bar coloring needs API 21 or later; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        // The application context is a DataManager whose state manager is shared between screens
        // and supplies the current film, cinema, event, seats, price, promo, session and username
        // used throughout.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        session = stateManager.getSession();

        TextView tv = (TextView) rootView.findViewById(R.id.titolo_label);
        // The label text comes from the freshly inflated layout, so the ":" is appended once per
        // view creation; the same pattern repeats for each label below.
        tv.setText(tv.getText() + ":");
        tv = (TextView) rootView.findViewById(R.id.titolo_value);
        // The film title is read as a String under "TitoloFilm" and upper-cased, so a missing
        // title would throw here.
        tv.setText(((String) stateManager.getCurFilm().get("TitoloFilm")).toUpperCase());

        tv = (TextView) rootView.findViewById(R.id.cinema_label);
        tv.setText(tv.getText() + ":");
        tv = (TextView) rootView.findViewById(R.id.cinema_value);
        tv.setText(((String) stateManager.getCurCinema().get("cinema")).toUpperCase());

        tv = (TextView) rootView.findViewById(R.id.data_label);
        tv.setText(tv.getText() + ":");
        tv = (TextView) rootView.findViewById(R.id.data_value);
        // Shows the event's date and start time joined by " - ".
        tv.setText((String) stateManager.getCurEvento().get("sDataSolare") + " - " + (String) stateManager.getCurEvento().get("sOraInizio"));

        tv = (TextView) rootView.findViewById(R.id.prezzo_label);
        tv.setText(tv.getText() + ":");
        prezzo_value = (TextView) rootView.findViewById(R.id.prezzo_value);
        // Starts with the full price; the coupon flow later rewrites this view.
        prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");

        tv = (TextView) rootView.findViewById(R.id.posti_label);
        tv.setText(tv.getText() + ":");
        tv = (TextView) rootView.findViewById(R.id.posti_value);
        // Joins the seat ids with " - ", putting no separator after the last, so seats A1, A2 and
        // A3 give "A1 - A2 - A3", and no seats give an empty string.
        String p = "";
        ArrayList<SeatMap> posti = stateManager.getCurPosti();
        for (int i = 0; i < posti.size(); i++) {
            p += (String) posti.get(i).getPosto().get("idposto");
            if (i < posti.size() - 1) {
                p += " - ";
            }
        }
        tv.setText(p);

        //Nascondo la tastiera
        setupUI(rootView.findViewById(R.id.scrollview));

        // The coupon section is shown only when Constants.HaveTicketo is set; otherwise the coupon
        // flow cannot start and promo stays null.
        ticketoview = (LinearLayout) rootView.findViewById(R.id.acquista_ticketo);
        if (com.gardalio.helper.Constants.HaveTicketo) {
            ticketoview.setVisibility(View.VISIBLE);
        } else {
            ticketoview.setVisibility(View.GONE);
        }

        ticketo_txt = (TextView) rootView.findViewById(R.id.promocode_txt);

        ticketo_btn = (Button) rootView.findViewById(R.id.promocode_btn);
        // The action depends on the field and the button label: an empty code shows an error, a
        // code with the Verifica label validates, and a code with the Cancel label removes the
        // coupon.
        ticketo_btn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // The field gets focus right away and again when the error dialog is closed.
                if (ticketo_txt.getText().length() == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.InsPrezzoPromozionale))
                            .setCancelable(false)
                            .setTitle(getString(R.string.Errore))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    ticketo_txt.requestFocus();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    ticketo_txt.requestFocus();
                } else if (ticketo_txt.getText().length() > 0 && ticketo_btn.getText().toString().equals(getString(R.string.Verifica))) {

                    // Validates the typed code against the current cart. Callbacks may arrive off
                    // the UI thread and after the fragment has detached, hence the getActivity
                    // null check and runOnUiThread around every UI change.
                    new APICheckOutCartTicketo(getActivity(), new APICheckOutCartTicketoCallback() {

                        @Override
                        public void onAPICheckOutCartTicketoOk(final HashMap<String, Object> esito) {

                            if (getActivity() != null) {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The popup title and message stay empty unless the reply
                                        // has Coupon.Promotion with both Description and Note.
                                        String Title = "";
                                        String Message = "";

                                        if (esito != null) {
                                            if (esito.get("Coupon") != null) {
                                                if (((HashMap<String, Object>) esito.get("Coupon")).get("Promotion") != null) {
                                                    HashMap<String, Object> promo = (HashMap<String, Object>) ((HashMap<String, Object>) esito.get("Coupon")).get("Promotion");
                                                    if (promo.containsKey("Description") && promo.containsKey("Note")) {
                                                        Title = promo.get("Description").toString();
                                                        Message = promo.get("Note").toString();
                                                    }
                                                }
                                            }
                                        }

                                        // The popup shows the promotion text; the coupon is
                                        // applied only if the user dismisses it through the Ok
                                        // callback, while the Out callback just clears the code.
                                        final MessagePopup dialogFragment = MessagePopup.newInstance();

                                        FragmentTransaction ft = getFragmentManager().beginTransaction();

                                        Bundle args = new Bundle();
                                        args.putString("type", "warning2");
                                        args.putString("title", Title);
                                        args.putString("message", Message);
                                        args.putInt("timeout", 0);

                                        // For each current seat, takes the first bag item whose
                                        // SeatId equals the seat's idposto; the seat gets that
                                        // item's coupon data only when NetPrice and ExtraPrice are
                                        // both present, but is added to the cart once matched
                                        // either way. Seats A1 and A2 with a bag holding only A1
                                        // give a cart of [A1].
                                        ArrayList<SeatMap> PostiCart = new ArrayList<SeatMap>();
                                        if (esito.get("BagItems") != null) {
                                            ArrayList<HashMap<String, Object>> BagItems = (ArrayList<HashMap<String, Object>>) esito.get("BagItems");
                                            for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
                                                SeatMap sm_c = (SeatMap) stateManager.getCurPosti().get(i);

                                                for (int j = 0; j < BagItems.size(); j++) {

                                                    if (BagItems.get(j).get("SeatId") != null) {
                                                        if (BagItems.get(j).get("SeatId").toString().equals(sm_c.getPosto().get("idposto"))) {
                                                            if (BagItems.get(j).get("Ticketo") != null) {
                                                                if (((HashMap<String, Object>) BagItems.get(j).get("Ticketo")).get("NetPrice") != null && ((HashMap<String, Object>) BagItems.get(j).get("Ticketo")).get("ExtraPrice") != null) {
                                                                    sm_c.setTicketo((HashMap<String, Object>) BagItems.get(j).get("Ticketo"));
                                                                }
                                                            }
                                                            PostiCart.add(sm_c);
                                                            break;
                                                        }
                                                    }
                                                }

                                            }
                                        }

                                        //memorizzo i posti del carrello
                                        stateManager.setCurPostiCart(PostiCart);

                                        dialogFragment.setArguments(args);
                                        dialogFragment.show(ft, "dialog");

                                        dialogFragment.setPopupMessageCallback(new PopupMessageCallback() {

                                            @Override
                                            public void onDismissCallbackOk() {

                                                if (getActivity() != null) {

                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            ticketo_txt.setEnabled(false);
                                                            ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
                                                            ticketo_btn.setBackgroundColor(getResources().getColor(R.color.red_color));
                                                            ticketo_btn.setText(getString(R.string.Cancel));
                                                            stateManager.setPromo(esito);

                                                            //Calcolo il prezzo con il coupon
                                                            stateManager.setCurPrezzoPromo(0);
                                                            // Sums over seats found in the bag: NetPrice plus
                                                            // ExtraPrice when both exist, otherwise the seat's
                                                            // regular price; seats missing from the bag add
                                                            // nothing. A1 at 5.00 + 0.50 and A2 with no coupon
                                                            // price at 8.00 give 13.50.
                                                            if (esito.get("BagItems") != null) {
                                                                ArrayList<HashMap<String, Object>> BagItems = (ArrayList<HashMap<String, Object>>) esito.get("BagItems");
                                                                for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
                                                                    SeatMap sm_c = (SeatMap) stateManager.getCurPosti().get(i);

                                                                    for (int j = 0; j < BagItems.size(); j++) {

                                                                        if (BagItems.get(j).get("SeatId") != null) {
                                                                            if (BagItems.get(j).get("SeatId").toString().equals(sm_c.getPosto().get("idposto"))) {
                                                                                if (BagItems.get(j).get("Ticketo") != null && ((HashMap<String, Object>) BagItems.get(j).get("Ticketo")).get("NetPrice") != null && ((HashMap<String, Object>) BagItems.get(j).get("Ticketo")).get("ExtraPrice") != null) {
                                                                                    sm_c.setTicketo((HashMap<String, Object>) BagItems.get(j).get("Ticketo"));
                                                                                    // Prices are parsed from their text form, so a
                                                                                    // non-numeric value throws NumberFormatException.
                                                                                    float net_price = Float.parseFloat(((HashMap<String, Object>) BagItems.get(j).get("Ticketo")).get("NetPrice").toString());
                                                                                    float extra_price = Float.parseFloat(((HashMap<String, Object>) BagItems.get(j).get("Ticketo")).get("ExtraPrice").toString());
                                                                                    stateManager.setCurPrezzoPromo(stateManager.getCurPrezzoPromo() + (net_price + extra_price));
                                                                                } else {
                                                                                    stateManager.setCurPrezzoPromo(stateManager.getCurPrezzoPromo() + sm_c.price);
                                                                                }
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                }
                                                            }

                                                            //Visualizzo il prezzo del coupon
                                                            String price_coupon = nf.format(stateManager.getCurPrezzoPromo()).replace(".", ",") + " €";
                                                            String normalstext = nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €";

                                                            // The text is the promo price, two spaces, then the
                                                            // full price; both spans start right after the two
                                                            // spaces, so only the full price is struck through
                                                            // and black, e.g. "13,50 €  16,00 €" strikes "16,00
                                                            // €".
                                                            String txt = price_coupon + "  " + normalstext;
                                                            prezzo_value.setText(txt, TextView.BufferType.SPANNABLE);
                                                            Spannable spannable = (Spannable) prezzo_value.getText();
                                                            spannable.setSpan(new StrikethroughSpan(), (price_coupon + "  ").length(), txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), (price_coupon + "  ").length(), txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                                            // A coupon that brings the total to zero or below
                                                            // makes the card fields unnecessary, so the card
                                                            // section is hidden; sendBtn then skips card
                                                            // validation.
                                                            if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
                                                                LinearLayout ccpay = (LinearLayout) rootView.findViewById(R.id.ccpay);
                                                                ccpay.setVisibility(View.GONE);
                                                            }

                                                        }
                                                    });

                                                }

                                            }

                                            @Override
                                            public void onDismissCallbackOut() {

                                                if (getActivity() != null) {

                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            ticketo_txt.setText("");

                                                        }
                                                    });
                                                }
                                            }

                                        });
                                    }

                                });
                            }

                        }

                        @Override
                        public void onAPICheckOutCartTicketoError(final String error) {

                            if (getActivity() != null) {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        String message = getString(R.string.ServerError);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(message)
                                                .setCancelable(false)
                                                .setTitle(getString(R.string.Errore))
                                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.cancel();
                                                        ticketo_txt.setText("");
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();

                                    }

                                });

                            }

                        }

                    }).getTicketo(ticketo_txt.getText().toString());

                } else if (ticketo_txt.getText().length() > 0 && ticketo_btn.getText().toString().equals(getString(R.string.Cancel))) {

                    ticketo_txt.setText("");
                    ticketo_txt.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= 16)
                        ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
                    ticketo_btn.setText(getString(R.string.Verifica));
                    ticketo_btn.setBackgroundColor(getResources().getColor(R.color.PrimaryTextColor));

                    stateManager.setPromo(null);
                    stateManager.setCurPostiCart(null);
                    stateManager.setCurPrezzoPromo(0);
                    for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
                        SeatMap sm_c = (SeatMap) stateManager.getCurPosti().get(i);
                        sm_c.setTicketo(null);
                    }

                    String price_coupon = nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €";
                    prezzo_value.setText(price_coupon);

                    // without the coupon the card payment is needed again
                    LinearLayout ccpay = (LinearLayout) rootView.findViewById(R.id.ccpay);
                    ccpay.setVisibility(View.VISIBLE);

                }
            }
        });

        // The circuit picker opens only after cardlist has loaded with at least one entry; before
        // that, taps are ignored.
        type = (TextView) rootView.findViewById(R.id.type);
        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (cardlist != null && cardlist.size() > 0) {

                    //build list
                    List<String> elencocircuiti = new ArrayList<String>();
                    for (int i = 0; i < cardlist.size(); i++) {
                        HashMap<String, String> circuito = cardlist.get(i);
                        elencocircuiti.add((String) (circuito.get("Nome")));
                    }
                    // The dialog items keep cardlist order, so the tapped index points to the same
                    // entry in the lists built in the click handler.
                    CharSequence[] ci = elencocircuiti.toArray(new String[elencocircuiti.size()]);

                    AlertDialog dialog = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                    builder.setTitle(getString(R.string.ScegliCircuito))
                            .setItems(ci, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {

                                    Resources res = getResources();
                                    // Rebuilds matching name and id lists from cardlist and uses
                                    // the tapped index in both, storing the id in ccType and
                                    // showing the name.
                                    List<String> k = new ArrayList<String>();
                                    List<String> v = new ArrayList<String>();

                                    for (int i = 0; i < cardlist.size(); i++) {
                                        HashMap<String, String> circuito = cardlist.get(i);
                                        k.add((String) (circuito.get("Nome")));
                                        v.add((String) (circuito.get("IdCarta")));
                                    }

                                    ccType = v.get(which);
                                    type.setText(k.get(which));
                                }
                            });

                    dialog = builder.create();
                    dialog.show();

                }

            }
        });
        // When the cinema's "circuito_di_pagamento" equals this value, the circuit choice is
        // hidden and ccType is fixed to "0", so the ccType check in sendBtn passes without a
        // choice.
        if (stateManager.getCurCinemaInfo() != null && stateManager.getCurCinemaInfo().containsKey("circuito_di_pagamento") && stateManager.getCurCinemaInfo().get("circuito_di_pagamento") != null && ((String) stateManager.getCurCinemaInfo().get("circuito_di_pagamento")).equals("NEXI")) {
            type.setVisibility(View.GONE);
            ccType = "0";
        }

        number = (EditText) rootView.findViewById(R.id.numero);
        titolare = (EditText) rootView.findViewById(R.id.titolare);
        expire = (TextView) rootView.findViewById(R.id.expire);
        expire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // A new picker is built on every tap; on confirm the month is zero-padded to two
                // digits (3 becomes "03", 11 stays "11") and followed by a space and the selected
                // year.
                myp = new MonthYearPicker(getActivity());
                myp.build(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String month = "";
                        if (myp.getSelectedMonth() < 10) {
                            month = "0" + myp.getSelectedMonth();
                        } else {
                            month = "" + myp.getSelectedMonth();
                        }
                        expire.setText(month + " " + myp.getSelectedYear());
                    }
                }, null);
                myp.show();

            }
        });
        cvv = (EditText) rootView.findViewById(R.id.cvv2);
        acquista = (Button) rootView.findViewById(R.id.acquista);
        acquista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendBtn();
            }
        });

        // The root view must be focusable and focused for this key listener to receive the back
        // key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View to, int keyCode, KeyEvent event) {
                // With seats held and no successful payment, back marks backpressed and releases
                // the seats, and the pop happens in the unblock callback; otherwise the screen
                // pops at once. The back key is always consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (blocked && !paymentOk) {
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

        // Resets purchase state for this screen; first = true keeps the upcoming automatic block
        // from starting payment, and promo and cart are cleared because no coupon has been applied
        // yet.
        paymentOk = false;
        blocked = false;
        first = true;
        stateManager.setPromo(null);
        stateManager.setCurPostiCart(null);

        // Seats are blocked only after the fiscal server check succeeds; if it fails, an error
        // dialog sends the user back.
        new APICheckFiscalServer(getActivity(), new APICheckFiscalServerCallback() {

            @Override
            public void onAPICheckFiscalServerOk(final String data) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            bloccaPosti();

                        }
                    });

                }

            }

            @Override
            public void onAPICheckFiscalServerError(final String error) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadError(true);

                        }

                    });

                }

            }

        }).checkFiscalServer();

        return rootView;

    }

    /**
     * Replaces the action-bar title with a custom view showing the Acquista string and enables the
     * home arrow handled in onOptionsItemSelected.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            title = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            title.setText(getString(R.string.Acquista));
        }

    }

    /**
     * Starts a purchase. If a coupon brings the total to zero or below, card fields are not
     * checked. Otherwise it needs a chosen circuit, a card number of at least 16 characters, an
     * expiry of at least 7 characters and a CVV of at least 3. Then it blocks again or pays
     * directly.
     */
    private void sendBtn() {

        if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {

            // Seats not held, or a coupon applied but not yet locked: block again with first =
            // false so that success continues to sendPayment. If the first block succeeded and
            // there is no coupon, payment starts directly.
            if (!blocked || (stateManager.getPromo() != null && !blockedTicketo)) {
                first = false;
                bloccaPosti();
            } else {
                sendPayment();
            }

        } else if (ccType == null || number.getText() == null || number.getText().length() < 16 || titolare.getText() == null || expire.getText().length() < 7 || cvv.getText() == null || cvv.getText().length() < 3) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.ErrorCCMissing))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else {

            // Same choice as in the coupon branch: a first block that succeeded without a coupon
            // pays directly, while a coupon applied after that block goes through bloccaPosti to
            // lock the coupon and then the seats before paying.
            if (!blocked || (stateManager.getPromo() != null && !blockedTicketo)) {
                first = false;
                bloccaPosti();
            } else {
                sendPayment();
            }

        }

    }

    /**
     * Holds the seats under the session id, creating a random one when none exists. With an
     * applied but unlocked coupon it locks the coupon first and blocks the seats only if that lock
     * succeeds.
     */
    private void bloccaPosti() {

        if (session == null) {
            session = UUID.randomUUID().toString();
        }

        //ticketo
        if (stateManager.getPromo() != null && !blockedTicketo) {

            new APILockCouponTicketo(getActivity(), new APILockCouponTicketoCallback() {

                @Override
                public void onAPILockCouponTicketoOk(final HashMap<String, Object> esito) {

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The coupon is marked locked before the seat block runs, so a
                                // later sbloccoPosti releases it even if this block fails.
                                blockedTicketo = true;

                                //blocco i posti
                                new APISetBloccoPosti(getActivity(), new APISetBloccoPostiCallback() {

                                    @Override
                                    public void onAPISetBloccoPostiOk(final String data) {

                                        if (getActivity() != null) {

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // After a successful block, the payment page is
                                                    // shown once for the fixed circuit; otherwise the
                                                    // card circuits are fetched if not loaded yet, and
                                                    // getCardEnabled shows that page.
                                                    blocked = true;

                                                    //se nexi e primo tentativo di prenotazione
                                                    if (stateManager.getCurCinemaInfo() != null && stateManager.getCurCinemaInfo().containsKey("circuito_di_pagamento") && stateManager.getCurCinemaInfo().get("circuito_di_pagamento") != null && ((String) stateManager.getCurCinemaInfo().get("circuito_di_pagamento")).equals("NEXI")) {

                                                        if (!mobileAdvPayLoaded) {
                                                            ((MainActivity) getActivity()).showMobilePage("payment");
                                                            mobileAdvPayLoaded = true;
                                                        }

                                                    } else {
                                                        if (cardlist == null || cardlist.size() == 0) {

                                                            getCardEnabled();

                                                        }
                                                    }

                                                    // Continues to payment only when the block came from
                                                    // sendBtn, not from the automatic block at screen
                                                    // creation.
                                                    if (!first) {
                                                        sendPayment();
                                                    }

                                                }
                                            });

                                        }

                                    }

                                    @Override
                                    public void onAPISetBloccoPostiError(final String error) {

                                        if (getActivity() != null) {

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // A failed block leaves blocked false and shows a
                                                    // warning whose Ok pops the screen.
                                                    Log.d("BLOCCO", error);
                                                    blocked = false;
                                                    bloccoPostiError();

                                                }
                                            });

                                        }


                                    }

                                }).bloccoPosti(session);
                            }
                        });
                    }
                }

                @Override
                public void onAPILockCouponTicketoError(final String error) {

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // With an empty error, the seats are released and a generic error
                                // pops the screen on Ok. With a server message, that message is
                                // shown and Ok starts a release with backpressed set, so the
                                // screen pops once the release reply arrives.
                                blockedTicketo = false;

                                if (error == null || error.equals("")) {

                                    sbloccoPosti();
                                    loadError(true);

                                } else {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(error)
                                            .setCancelable(false)
                                            .setTitle(getString(R.string.Errore))
                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();
                                                    backpressed = true;
                                                    sbloccoPosti();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();

                                }
                            }
                        });

                    }

                }

            }).lockCoupon(session);

        } else {

            //blocco i posti
            new APISetBloccoPosti(getActivity(), new APISetBloccoPostiCallback() {

                @Override
                public void onAPISetBloccoPostiOk(final String data) {

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                blocked = true;

                                //se nexi e primo tentativo di prenotazione
                                if (stateManager.getCurCinemaInfo() != null && stateManager.getCurCinemaInfo().containsKey("circuito_di_pagamento") && stateManager.getCurCinemaInfo().get("circuito_di_pagamento") != null && ((String) stateManager.getCurCinemaInfo().get("circuito_di_pagamento")).equals("NEXI")) {

                                    if (!mobileAdvPayLoaded) {
                                        ((MainActivity) getActivity()).showMobilePage("payment");
                                        mobileAdvPayLoaded = true;
                                    }

                                } else {
                                    if (cardlist == null || cardlist.size() == 0) {

                                        getCardEnabled();

                                    }
                                }

                                if (!first) {
                                    sendPayment();
                                }

                            }
                        });

                    }

                }

                @Override
                public void onAPISetBloccoPostiError(final String error) {

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Log.d("BLOCCO", error);
                                blocked = false;
                                bloccoPostiError();

                            }
                        });

                    }


                }

            }).bloccoPosti(session);
        }

    }

    /**
     * Releases held resources. A locked coupon is unlocked first, and the seats are then released
     * whether or not the unlock succeeded; without a locked coupon only the seats are released.
     */
    private void sbloccoPosti() {

        //ticketo
        if (stateManager.getPromo() != null && blockedTicketo) {

            new APIUnlockCouponTicketo(getActivity(), new APIUnlockCouponTicketoCallback() {

                @Override
                public void onAPIUnlockCouponTicketoOk(final HashMap<String, Object> esito) {

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                blockedTicketo = false;

                                //sblocco i posti
                                new APISetSbloccoPosti(getActivity(), new APISetSbloccoPostiCallback() {

                                    @Override
                                    public void onAPISetSbloccoPostiOk(final String data) {

                                        // Only a successful release clears blocked; success or
                                        // failure pops the screen when the release was requested
                                        // by navigation.
                                        blocked = false;
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }

                                    }

                                    @Override
                                    public void onAPISetSbloccoPostiError(final String error) {

                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }

                                    }

                                }).sbloccoPosti(session);

                            }
                        });

                    }

                }

                @Override
                public void onAPIUnlockCouponTicketoError(final String error) {

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                blockedTicketo = false;

                                //sblocco i posti
                                new APISetSbloccoPosti(getActivity(), new APISetSbloccoPostiCallback() {

                                    @Override
                                    public void onAPISetSbloccoPostiOk(final String data) {

                                        blocked = false;
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }

                                    }

                                    @Override
                                    public void onAPISetSbloccoPostiError(final String error) {

                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }

                                    }

                                }).sbloccoPosti(session);

                            }
                        });

                    }

                }

            }).unlockCoupon(session);

        } else {

            // After seat release, blocked is cleared only on success, so after a failed release
            // sendBtn will skip re-blocking.
            new APISetSbloccoPosti(getActivity(), new APISetSbloccoPostiCallback() {

                @Override
                public void onAPISetSbloccoPostiOk(final String data) {

                    blocked = false;
                    if (backpressed) {
                        backpressed = false;
                        stateManager.getCurFragment().popFragment();
                    }

                }

                @Override
                public void onAPISetSbloccoPostiError(final String error) {

                    if (backpressed) {
                        backpressed = false;
                        stateManager.getCurFragment().popFragment();
                    }

                }

            }).sbloccoPosti(session);

        }

    }

    /**
     * Loads the enabled card circuits into cardlist and shows the payment page once; a failure
     * shows a server error that pops the screen.
     */
    private void getCardEnabled() {

        new APIGetCardEnabled(getActivity(), new APIGetCardEnabledCallback() {

            @Override
            public void onAPIGetCardEnabledOk(final ArrayList<HashMap<String, String>> data) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            cardlist = data;

                            if (!mobileAdvPayLoaded) {
                                ((MainActivity) getActivity()).showMobilePage("payment");
                                mobileAdvPayLoaded = true;
                            }

                        }
                    });

                }

            }

            @Override
            public void onAPIGetCardEnabledError(final String error) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadError(true);

                        }

                    });

                }

            }

        }).getFullData();

    }

    /**
     * Requests an order id, then either records the purchase directly when a coupon brings the
     * total to zero or below, or charges the card first. If no order id comes back, the seats are
     * released and an error is shown without leaving the screen.
     */
    private void sendPayment() {

        //ottengo id_ordine
        new APIGetIdOrdine(getActivity(), new APIGetIdOrdineCallback() {

            @Override
            public void onAPIGetIdOrdineOk(final String data) {

                idordine = data;

                if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {

                    acquistaPosti(null);

                } else {

                    executePayment();

                }

            }

            @Override
            public void onAPIGetIdOrdineError(final String error) {

                sbloccoPosti();
                loadError(false);

            }

        }).getIdOrdine();

    }

    /**
     * Charges the card. The expiry text is split on its space into month and year; only the last
     * two characters of the year are sent, so a four-digit year becomes two digits.
     */
    private void executePayment() {

        //esegui pagamento
        String[] dtexp = expire.getText().toString().split(" ");

        List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
        args.add(new BasicNameValuePair("idcinema", (String) stateManager.getCurCinema().get("id_cinema")));
        args.add(new BasicNameValuePair("idOrdine", idordine));
        DecimalFormat formatter = new DecimalFormat("0.00");
        String amount = "";
        // Whenever a coupon is applied, its computed price is charged rather than the full price.
        if (stateManager.getPromo() != null) {
            amount = formatter.format(stateManager.getCurPrezzoPromo());
        } else {
            amount = formatter.format(stateManager.getCurPrezzo());
        }
        // Removing both separators turns the two-decimal text into cents: 12.5 becomes "12.50" and
        // then "1250", and 0.5 becomes "0.50" and then "050".
        amount = amount.replace(",", "").replace(".", "");
        args.add(new BasicNameValuePair("amount", amount));
        args.add(new BasicNameValuePair("CC_PAN", number.getText().toString().trim()));
        args.add(new BasicNameValuePair("CC_TITOLARE", titolare.getText().toString().trim()));
        args.add(new BasicNameValuePair("CC_CVV2", cvv.getText().toString().trim()));
        args.add(new BasicNameValuePair("CC_MESE", dtexp[0]));
        args.add(new BasicNameValuePair("CC_ANNO", dtexp[1].substring(2)));
        args.add(new BasicNameValuePair("CC_TYPE", ccType));
        // The account username is sent as the cardholder e-mail; it is also sent as sEmail in the
        // purchase record.
        args.add(new BasicNameValuePair("CC_EMAIL", stateManager.getUsername()));

        new APIExecutePayment(getActivity(), new APIExecutePaymentCallback() {

            @Override
            public void onAPIExecutePaymentOk(final HashMap<String, String> responsepayment) {

                // paymentOk is set before the purchase is recorded, so back navigation from here
                // on pops without releasing seats.
                paymentOk = true;
                acquistaPosti(responsepayment);

            }

            @Override
            public void onAPIExecutePaymentError(final String error) {

                // A failed charge releases held seats and keeps the screen open; blocked is
                // cleared when the release succeeds, so the next sendBtn blocks again before
                // paying.
                if (blocked) {
                    sbloccoPosti();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.PaymentCCError))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }

        }).executePayment(args);

    }

    /**
     * Records the purchase of all current seats. A null responsepayment is the coupon-covered
     * path; a card payment passes its reply so its IdTrans and PanMD5 become idTrans and sCodCC.
     */
    private void acquistaPosti(final HashMap<String, String> responsepayment) {

        List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
        args.add(new BasicNameValuePair("idcinema", (String) stateManager.getCurCinema().get("id_cinema")));
        args.add(new BasicNameValuePair("iCodEvento", (String) stateManager.getCurEvento().get("iCodEvento")));
        args.add(new BasicNameValuePair("sSessionId", session));
        args.add(new BasicNameValuePair("iCodSistema", "11"));
        // A coupon that covers the total is recorded with the order id as transaction id and a
        // code made of the "TICKETO" prefix and the coupon's CouponId.
        if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
            args.add(new BasicNameValuePair("idTrans", idordine));
            args.add(new BasicNameValuePair("sCodCC", "TICKETO" + stateManager.getPromo().get("CouponId").toString()));
        } else {
            if (responsepayment != null) {
                args.add(new BasicNameValuePair("idTrans", responsepayment.get("IdTrans")));
                args.add(new BasicNameValuePair("sCodCC", responsepayment.get("PanMD5")));
            }
        }
        args.add(new BasicNameValuePair("idOrdine", idordine));
        args.add(new BasicNameValuePair("sNominativo", titolare.getText().toString().trim()));
        args.add(new BasicNameValuePair("sEmail", stateManager.getUsername()));

        args.add(new BasicNameValuePair("trackid", "11"));

        args.add(new BasicNameValuePair("web_box", "00"));
        args.add(new BasicNameValuePair("web_operator", "00"));

        // Builds "idposto[idbiglietto];" for each seat and drops the final ';', so A1 with ticket
        // 3 and A2 with ticket 5 give "A1[3];A2[5]"; at least one seat is required, as
        // substring(0, -1) throws on an empty list.
        String elenco_posti = "";
        for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
            SeatMap c = (SeatMap) stateManager.getCurPosti().get(i);
            elenco_posti += c.getPosto().get("idposto") + "[" + c.idbiglietto + "];";
        }
        elenco_posti = elenco_posti.substring(0, elenco_posti.length() - 1);
        args.add(new BasicNameValuePair("elencoPosti", elenco_posti));

        new APISetAcquistoPostiTkt(getActivity(), new APISetAcquistoPostiTktCallback() {

            @Override
            public void onAPISetAcquistoPostiTktOk(final HashMap<String, Object> data) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            final float paid = stateManager.getCurPrezzo();
                            final float curPrezzoPromo;
                            if (stateManager.getPromo() != null) {
                                curPrezzoPromo = stateManager.getCurPrezzoPromo();
                            } else {
                                curPrezzoPromo = 0;
                            }

                            ArrayList<SeatMap> tks = new ArrayList<SeatMap>();

                            // With a coupon, the coupon is confirmed after the purchase is
                            // recorded; both the success and the error reply show the same
                            // purchase-confirmed dialog, since the seats are already bought at
                            // that point.
                            if (stateManager.getPromo() != null) {
                                new APIConfirmCouponTicketo(getActivity(), new APIConfirmCouponTicketoCallback() {

                                    @Override
                                    public void onAPIConfirmCouponTicketoOk(final HashMap<String, Object> data) {

                                        if (getActivity() != null) {

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk))
                                                            .setCancelable(false)
                                                            .setTitle(getString(R.string.Conferma))
                                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                // Closing the confirmation switches the tab host to
                                                                // index 3, may show the app-rating prompt, and
                                                                // replaces this screen with the bookings list for a
                                                                // single-cinema build or the tickets list otherwise,
                                                                // passing the cinema id under "cinema".
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    dialog.cancel();

                                                                    ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
                                                                    if (getActivity() != null) {
                                                                        AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                                    }
                                                                    Bundle args = new Bundle();
                                                                    args.putSerializable("cinema", (Serializable) stateManager.getCurCinema().get("id_cinema"));
                                                                    if (com.gardalio.helper.Constants.SingleCinema) {
                                                                        MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
                                                                        fragment.setArguments(args);
                                                                        stateManager.getCurFragment().replaceFragment(fragment, false);
                                                                    } else {
                                                                        TicketsFragment fragment = new TicketsFragment();
                                                                        fragment.setArguments(args);
                                                                        stateManager.getCurFragment().replaceFragment(fragment, false);
                                                                    }

                                                                }
                                                            });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();

                                                }
                                            });

                                        }

                                    }

                                    @Override
                                    public void onAPIConfirmCouponTicketoError(String error) {

                                        if (getActivity() != null) {

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk))
                                                            .setCancelable(false)
                                                            .setTitle(getString(R.string.Conferma))
                                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    dialog.cancel();

                                                                    ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
                                                                    if (getActivity() != null) {
                                                                        AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                                    }
                                                                    Bundle args = new Bundle();
                                                                    args.putSerializable("cinema", (Serializable) stateManager.getCurCinema().get("id_cinema"));
                                                                    if (com.gardalio.helper.Constants.SingleCinema) {
                                                                        MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
                                                                        fragment.setArguments(args);
                                                                        stateManager.getCurFragment().replaceFragment(fragment, false);
                                                                    } else {
                                                                        TicketsFragment fragment = new TicketsFragment();
                                                                        fragment.setArguments(args);
                                                                        stateManager.getCurFragment().replaceFragment(fragment, false);
                                                                    }

                                                                }
                                                            });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();

                                                }
                                            });

                                        }

                                    }

                                }).confirmCoupon();
                            } else {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.PaymentOk))
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.Conferma))
                                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();

                                                ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
                                                if (getActivity() != null) {
                                                    AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                }
                                                Bundle args = new Bundle();
                                                args.putSerializable("cinema", (Serializable) stateManager.getCurCinema().get("id_cinema"));
                                                if (com.gardalio.helper.Constants.SingleCinema) {
                                                    MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
                                                    fragment.setArguments(args);
                                                    stateManager.getCurFragment().replaceFragment(fragment, false);
                                                } else {
                                                    TicketsFragment fragment = new TicketsFragment();
                                                    fragment.setArguments(args);
                                                    stateManager.getCurFragment().replaceFragment(fragment, false);
                                                }

                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();

                                // The confirm page is shown only on the path without a coupon, and
                                // at most once.
                                if (!mobileAdvConfLoaded) {
                                    ((MainActivity) getActivity()).showMobilePage("confirm");
                                    mobileAdvConfLoaded = true;
                                }

                            }

                        }
                    });

                }

            }

            // When recording the purchase fails, the dialog includes the order id, and Ok pops the
            // screen without releasing seats.
            @Override
            public void onAPISetAcquistoPostiTktError(final String error) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.PaymentErrorOrdine) + " " + idordine)
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.Errore))
                                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    });

                }

            }

        }).acquistaPosti(args);

    }

    /**
     * Shown when blocking seats fails; its Ok leaves the screen, since nothing is held.
     */
    private void bloccoPostiError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.BloccoError))
                .setCancelable(false)
                .setTitle(getString(R.string.Attenzione))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        stateManager.getCurFragment().popFragment();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Generic server-error dialog; withback decides whether Ok also pops the screen.
     */
    private void loadError(final boolean withback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        if (withback) {
                            stateManager.getCurFragment().popFragment();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Required by the implemented interface; no DatePickerDialog is used, so nothing happens here.
     */
    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
    }

    /**
     * Walks the view tree from the given view and gives every view that is not an EditText a touch
     * listener that hides the keyboard; returning false lets the touch continue to the view's own
     * handling. setOnTouchListener replaces any touch listener the view already had.
     */
    public void setupUI(final View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(final View v, final MotionEvent event) {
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
     * getCurrentFocus returns null when no view has focus; that exception, like any other here, is
     * caught and ignored, and the keyboard stays as it is.
     */
    private void hideKeyb() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // The action-bar home arrow follows the same rule as the back key: release held,
            // unpaid seats and pop afterwards, otherwise pop at once.
            case android.R.id.home:

                if (blocked && !paymentOk) {
                    backpressed = true;
                    sbloccoPosti();
                } else {
                    stateManager.getCurFragment().popFragment();
                }
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu is enabled only to receive the home item, so no items are added.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
