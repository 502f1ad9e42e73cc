/*
 * Runs the checkout screen for a cinema booking. It shows the chosen film, cinema, showtime, price
 * and seats from the shared MyStateManager, holds the seats on the server, can apply a Ticketo
 * coupon, takes payment through the XPay front-office page and then records the purchase. On
 * creation it checks the fiscal server and, if that answers, blocks the seats with first set, so
 * no payment starts yet. The Acquista button goes through sendBtn, which blocks again when needed
 * or goes on to sendPayment, then executePayment or, for a fully covered coupon, straight to
 * acquistaPosti. The flags blocked, blockedTicketo, paymentOk and backpressed are shared by every
 * path and decide whether leaving the screen must first release seats and coupon through
 * sbloccoPosti.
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
import android.text.Spanned;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import com.gardalio.helper.api.APICheckFiscalServer;
import com.gardalio.helper.api.APICheckOrdineXPay;
import com.gardalio.helper.api.APICheckOutCartTicketo;
import com.gardalio.helper.api.APIConfirmCouponTicketo;
import com.gardalio.helper.api.APIGetIdOrdine;
import com.gardalio.helper.api.APIGetXPayParams;
import com.gardalio.helper.api.APILockCouponTicketo;
import com.gardalio.helper.api.APISetAcquistoPostiTkt;
import com.gardalio.helper.api.APISetBloccoPosti;
import com.gardalio.helper.api.APISetSbloccoPosti;
import com.gardalio.helper.api.APIUnlockCouponTicketo;

import hotchemi.android.rate.AppRate;

import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.XPay;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AcquistaXPayFragment extends Fragment {

    private ProgressDialog pDialog;
    private View rootView;

    /**
     * Shared app-wide state, read on creation. It holds the current film, cinema, event, seats and
     * base price, plus the promo data, cart and promo price written by the coupon check.
     */
    private MyStateManager stateManager;
    private boolean loaded = false;
    /**
     * True once the server confirms the seat block. It goes back to false after a successful
     * unblock or a failed block. Together with paymentOk it decides whether leaving the screen
     * must release the seats first.
     */
    private boolean blocked = false;
    /**
     * Set in onCreateView so the first block after the fiscal check only holds the seats. sendBtn
     * clears it, so a later successful block goes straight on to sendPayment.
     */
    private boolean first = false;
    /**
     * Set only after the server confirms the XPay order. From then on, back navigation and
     * loadError no longer release the seats.
     */
    private boolean paymentOk = false;
    /**
     * Marks that the user asked to leave while seats were held. sbloccoPosti's callbacks pop the
     * fragment only when it is set, and then clear it.
     */
    private boolean backpressed = false;

    /**
     * Session id sent with every block, unblock and purchase call. It is taken from the state
     * manager and replaced by a random UUID in bloccaPosti when null.
     */
    private String session = null;
    /**
     * Order id returned by APIGetIdOrdine. It is reused as the XPay order code, as the key for the
     * server check and in the purchase parameters.
     */
    private String idordine = null;

    /**
     * Two-decimal pattern for the price labels. Callers swap the dot for a comma, so 15.0 is shown
     * as "15,00 €".
     */
    private DecimalFormat nf = new DecimalFormat("0.00");

    /**
     * Guards so each MainActivity page, payment here and confirm below, is shown at most once per
     * fragment instance.
     */
    private boolean mobileAdvPayLoaded = false;
    private boolean mobileAdvConfLoaded = false;

    private Button acquista;

    private ActionBar actionBar;
    private Button ticketo_btn;
    private TextView ticketo_txt;

    private LinearLayout ticketoview;
    /**
     * Price label. It is rewritten with the promo price and a struck-through base price when a
     * coupon is accepted, and restored to the base price on cancel.
     */
    private TextView prezzo_value;

    /**
     * True while the Ticketo coupon is locked. bloccaPosti locks the coupon only when this is
     * false, and sbloccoPosti unlocks it only when this is true.
     */
    private boolean blockedTicketo;
    private TextView title;


    /**
     * Inflates the summary and wires the coupon button, the purchase button and the back key. It
     * then resets the promo state and starts the fiscal server check, whose success triggers the
     * first seat block.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_acquista_xpay, container, false);

        // The options menu is enabled so the action bar home item reaches onOptionsItemSelected,
        // which mirrors the back key handling.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        ((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setStatusBarColor exists only from Lollipop on, so older devices keep their default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        // The application object is cast to DataManager to reach the state manager. The session is
        // read once here and may be replaced later in bloccaPosti.
        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
        session = stateManager.getSession();

        // Each label keeps its layout text and gets a colon appended. The matching value comes
        // from the current film, cinema and event maps, cast to String.
        TextView tv_titolo = (TextView) rootView.findViewById(R.id.titolo_label);
        tv_titolo.setText(tv_titolo.getText()+":");

        TextView tv_titolo_value = (TextView) rootView.findViewById(R.id.titolo_value);
        tv_titolo_value.setText(((String) stateManager.getCurFilm().get("TitoloFilm")).toUpperCase());

        TextView tv_cinema = (TextView) rootView.findViewById(R.id.cinema_label);
        tv_cinema.setText(tv_cinema.getText()+":");

        TextView tv_cinema_value = (TextView) rootView.findViewById(R.id.cinema_value);
        tv_cinema_value.setText(((String) stateManager.getCurCinema().get("cinema")).toUpperCase());

        TextView tv_data = (TextView) rootView.findViewById(R.id.data_label);
        tv_data.setText(tv_data.getText()+":");

        TextView tv_data_value = (TextView) rootView.findViewById(R.id.data_value);
        // Date and start time are joined with " - ".
        tv_data_value.setText((String) stateManager.getCurEvento().get("sDataSolare")+ " - "+
                (String) stateManager.getCurEvento().get("sOraInizio"));

        TextView tv_prezzo = (TextView) rootView.findViewById(R.id.prezzo_label);
        tv_prezzo.setText(tv_prezzo.getText()+":");

        prezzo_value = (TextView) rootView.findViewById(R.id.prezzo_value);
        // Base price for all chosen seats. For example, 15.0 becomes "15,00 €" after the
        // two-decimal format and the comma swap.
        prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");

        TextView tv_posti = (TextView) rootView.findViewById(R.id.posti_label);
        tv_posti.setText(tv_posti.getText()+":");

        TextView tv_posti_value = (TextView) rootView.findViewById(R.id.posti_value);
        // Seat ids are joined with " - " and no trailing separator, so seats A1 and A2 show as "A1
        // - A2".
        String posti = "";
        ArrayList<SeatMap> seats = stateManager.getCurPosti();
        for(int i=0; i<seats.size(); i++) {
            posti += seats.get(i).getPosto().get("idposto");
            if(i<seats.size()-1) posti += " - ";
        }
        tv_posti_value.setText(posti);

        // Every non-text view under the scroll view hides the keyboard when touched.
        setupUI(rootView.findViewById(R.id.scrollview));

        ticketoview = (LinearLayout) rootView.findViewById(R.id.acquista_ticketo);
        // The coupon box is shown only when Constants.HaveTicketo is set.
        if(Constants.HaveTicketo)
            ticketoview.setVisibility(View.VISIBLE);
        else
            ticketoview.setVisibility(View.GONE);

        ticketo_txt = (TextView) rootView.findViewById(R.id.promocode_txt);
        ticketo_btn = (Button) rootView.findViewById(R.id.promocode_btn);
        // The button text doubles as the coupon state. With the Verifica label a tap checks the
        // code; with the Cancel label it drops an applied coupon. The comparison is against the
        // localized strings.
        ticketo_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code only shows an error and puts the focus back on the field; no
                // request is sent.
                if(ticketo_txt.getText().length()==0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.InsPrezzoPromozionale)).setCancelable(false).setTitle(getString(R.string.Errore))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    ticketo_txt.requestFocus();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    ticketo_txt.requestFocus();
                } else if(ticketo_txt.getText().length()>0 &&
                        ticketo_btn.getText().toString().equals(getString(R.string.Verifica))) {
                    // Sends the typed code to the Ticketo checkout. The result map carries the
                    // coupon promotion and the per-seat bag items.
                    new APICheckOutCartTicketo(getActivity(), new APICheckOutCartTicketo.APICheckOutCartTicketoCallback() {
                        @Override
                        public void onAPICheckOutCartTicketoOk(final HashMap<String, Object> esito) {
                            // API callbacks may arrive off the main thread. Each UI change is
                            // therefore posted to it, and skipped once the fragment has no
                            // activity.
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = "";
                                        String message = "";
                                        // The popup title and message come from Coupon.Promotion's
                                        // Description and Note. They stay empty unless both keys
                                        // are present.
                                        if(esito != null && esito.get("Coupon") != null &&
                                            ((HashMap)esito.get("Coupon")).get("Promotion") != null) {
                                            HashMap<String, Object> promotion = (HashMap<String, Object>) ((HashMap)esito.get("Coupon")).get("Promotion");
                                            if(promotion.containsKey("Description") && promotion.containsKey("Note")) {
                                                title = (String) promotion.get("Description");
                                                message = (String) promotion.get("Note");
                                            }
                                        }

                                        MessagePopup pp = MessagePopup.newInstance();
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        Bundle args = new Bundle();
                                        args.putString("type", "warning2");
                                        args.putString("title", title);
                                        args.putString("message", message);
                                        args.putInt("timeout", 0);

                                        // Builds the cart of seats the coupon covers by matching
                                        // each bag item's SeatId, as text, against the seat's
                                        // idposto. Only the first matching item counts for each
                                        // seat. A seat gets Ticketo prices attached only when
                                        // NetPrice and ExtraPrice are both present.
                                        ArrayList<SeatMap> curPostiCart = new ArrayList<SeatMap>();
                                        if(esito.get("BagItems") != null) {
                                            ArrayList<HashMap<String, Object>> bagitems = (ArrayList<HashMap<String, Object>>) esito.get("BagItems");
                                            for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
                                                SeatMap tmp = (SeatMap) stateManager.getCurPosti().get(i);
                                                for (int y = 0; y < bagitems.size(); y++) {
                                                    if (bagitems.get(y).get("SeatId") != null && bagitems.get(y).get("SeatId").toString().equals(tmp.getPosto().get("idposto"))) {
                                                        if (bagitems.get(y).get("Ticketo") != null &&
                                                                ((HashMap) bagitems.get(y).get("Ticketo")).get("NetPrice") != null &&
                                                                ((HashMap) bagitems.get(y).get("Ticketo")).get("ExtraPrice") != null) {
                                                            tmp.setTicketo((HashMap<String, Object>) bagitems.get(y).get("Ticketo"));
                                                        }
                                                        curPostiCart.add(tmp);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // The cart is saved before the popup opens, so it is
                                        // stored whether or not the user accepts.
                                        stateManager.setCurPostiCart(curPostiCart);

                                        pp.setArguments(args);
                                        pp.show(ft, "dialog");
                                        // Accepting the popup applies the coupon. Any other
                                        // dismissal only clears the typed code.
                                        pp.setPopupMessageCallback(new MessagePopup.PopupMessageCallback() {
                                            @Override
                                            public void onDismissCallbackOk() {
                                                if(getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Locks the code field and turns the button into
                                                            // Cancel, so the next tap takes the cancel branch.
                                                            ticketo_txt.setEnabled(false);
                                                            ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
                                                            ticketo_btn.setBackgroundColor(getResources().getColor(R.color.red_color));
                                                            ticketo_btn.setText(getString(R.string.Cancel));

                                                            // From here a non-null promo makes sendBtn lock the
                                                            // coupon before paying. It also makes sendPayment,
                                                            // executePayment and acquistaPosti use the promo
                                                            // price.
                                                            stateManager.setPromo(esito);

                                                            // The promo price is rebuilt from zero as a sum over
                                                            // the matched seats. A seat adds NetPrice plus
                                                            // ExtraPrice when it has Ticketo prices, or its own
                                                            // price otherwise; an unmatched seat adds nothing.
                                                            // Example: seat A at 5 + 1 and seat B matched
                                                            // without prices at 7.5 give 13.5.
                                                            stateManager.setCurPrezzoPromo(0.0f);

                                                            if (esito.get("BagItems") != null) {
                                                                ArrayList<HashMap<String, Object>> bagitems = (ArrayList<HashMap<String, Object>>) esito.get("BagItems");
                                                                for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
                                                                    SeatMap tmp = (SeatMap) stateManager.getCurPosti().get(i);
                                                                    for (int y = 0; y < bagitems.size(); y++) {
                                                                        // Same seat matching as the cart above, now also
                                                                        // summing the price.
                                                                        if (bagitems.get(y).get("SeatId") != null && bagitems.get(y).get("SeatId").toString().equals(tmp.getPosto().get("idposto"))) {
                                                                            if (bagitems.get(y).get("Ticketo") != null &&
                                                                                    ((HashMap) bagitems.get(y).get("Ticketo")).get("NetPrice") != null &&
                                                                                    ((HashMap) bagitems.get(y).get("Ticketo")).get("ExtraPrice") != null) {

                                                                                tmp.setTicketo((HashMap<String, Object>) bagitems.get(y).get("Ticketo"));
                                                                                float netprice = Float.parseFloat(((HashMap) bagitems.get(y).get("Ticketo")).get("NetPrice").toString());
                                                                                float extraprice = Float.parseFloat(((HashMap) bagitems.get(y).get("Ticketo")).get("ExtraPrice").toString());
                                                                                stateManager.setCurPrezzoPromo(stateManager.getCurPrezzoPromo() + (netprice + extraprice));
                                                                            } else {
                                                                                stateManager.setCurPrezzoPromo(stateManager.getCurPrezzoPromo() + tmp.price);
                                                                            }
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            // Shows the new price, two spaces, then the old
                                                            // price. With "8,00 €" and "15,00 €" both spans run
                                                            // from index 8 to the end, so only the old price is
                                                            // struck through and drawn in black.
                                                            String newprice = nf.format(stateManager.getCurPrezzoPromo()).replace(".", ",") + " €";
                                                            String oldprice = nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €";
                                                            String finaltxt = newprice + "  " + oldprice;
                                                            prezzo_value.setText(finaltxt, TextView.BufferType.SPANNABLE);
                                                            Spannable spannable = (Spannable) prezzo_value.getText();
                                                            spannable.setSpan(
                                                                    new StrikethroughSpan(),
                                                                    newprice.length() + 2,
                                                                    finaltxt.length(),
                                                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                                            );
                                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")),
                                                                    newprice.length() + 2,
                                                                    finaltxt.length(),
                                                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                                            );
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onDismissCallbackOut() {
                                                if(getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only the code is cleared. The promo is not set on
                                                            // this path, so payment stays at the base price.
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
                        public void onAPICheckOutCartTicketoError(String error) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {


                                                    String msg = getString(R.string.ServerError);
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(msg).setCancelable(false).setTitle(getString(R.string.Errore))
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
                                });
                            }
                        }
                    }).getTicketo(ticketo_txt.getText().toString());
                }
                else if(ticketo_txt.getText().length()>0 &&
                        ticketo_btn.getText().toString().equals(getString(R.string.Cancel))) {
                    // Cancelling restores the editable field and the Verifica button. It wipes the
                    // promo, the cart, the promo price and each seat's Ticketo prices, then shows
                    // the base price again.
                    ticketo_txt.setText("");
                    ticketo_txt.setEnabled(true);
                    // setBackground needs API 16.
                    if (Build.VERSION.SDK_INT >= 16)
                        ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    ticketo_btn.setText(getString(R.string.Verifica));
                    ticketo_btn.setBackgroundColor(getResources().getColor(R.color.PrimaryTextColor));
                    // With the promo cleared, sendBtn and the payment go back to the base price.
                    stateManager.setPromo(null);
                    stateManager.setCurPostiCart(null);
                    stateManager.setCurPrezzoPromo(0.0f);
                    for(int i=0; i<stateManager.getCurPosti().size(); i++) {
                        ((SeatMap) stateManager.getCurPosti().get(i)).setTicketo(null);
                    }
                    prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");
                }
            }
        });

        acquista = (Button) rootView.findViewById(R.id.acquista);

        // The purchase button goes through sendBtn, which re-blocks the seats first when needed.
        acquista.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                sendBtn();
            }
        });

        // The root view must be focusable in touch mode and hold focus to receive the hardware
        // back key through this listener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {


                    // While seats are held and not yet paid, leaving waits for sbloccoPosti, whose
                    // callbacks pop the fragment. Otherwise the fragment pops at once. Returning
                    // true consumes the key.
                    if(blocked && !paymentOk) {
                        backpressed = true;
                        sbloccoPosti();
                    }
                    else {
                        stateManager.getCurFragment().popFragment();
                    }

                    return true;
                }

                return false;
            }
        });

        // Resets state on every view creation: nothing blocked or paid, and first set so the
        // coming block does not start payment. Any promo or cart from an earlier visit is cleared.
        paymentOk = false;
        blocked = false;
        first = true;
        stateManager.setPromo(null);
        stateManager.setCurPostiCart(null);

        // Seat blocking starts only after the fiscal server answers. On failure, loadError with
        // back leaves the screen; nothing is blocked yet, so nothing is released.
        APICheckFiscalServer checkserver = new APICheckFiscalServer(getActivity(), new APICheckFiscalServer.APICheckFiscalServerCallback() {
            @Override
            public void onAPICheckFiscalServerOk(String esito) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bloccaPosti();
                        }
                    });
                }
            }

            @Override
            public void onAPICheckFiscalServerError(String error) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError(true, null);
                        }
                    });
                }
            }
        });
        checkserver.checkFiscalServer();

        return rootView;
    }

    /**
     * Puts a custom title layout with the Acquista text on a light grey action bar, with the up
     * arrow shown and the icon made transparent. Skipped when the activity has no support action
     * bar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            TextView title = (TextView)actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            title.setText(getString(R.string.Acquista));
        }
    }

    /**
     * Routes the purchase tap. Seats not yet held, or a promo whose coupon is not yet locked, go
     * through bloccaPosti with first cleared, so a successful block continues to sendPayment.
     * Otherwise payment starts directly. A coupon applied after the first block therefore causes a
     * coupon lock and a second seat block call.
     */
    private void sendBtn() {

        if (!blocked || (stateManager.getPromo() != null && !blockedTicketo)) {
            first = false;
            bloccaPosti();
        }
        else {
            sendPayment();
        }
    }

    /**
     * Holds the seats on the server for the session. With a promo whose coupon is not locked, the
     * coupon is locked first and the seats are blocked only after that succeeds; otherwise the
     * seats are blocked directly. Success sets blocked, shows the payment page once, and calls
     * sendPayment unless first is set.
     */
    private void bloccaPosti()
    {

        // Falls back to a fresh random session id, so the block, unblock and purchase calls share
        // one key.
        if(session == null) session = UUID.randomUUID().toString();
        if(stateManager.getPromo() != null && !blockedTicketo) {
            new APILockCouponTicketo(getActivity(), new APILockCouponTicketo.APILockCouponTicketoCallback() {
                @Override
                public void onAPILockCouponTicketoOk(HashMap<String, Object> esito) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Recorded before the seat block, so a later sbloccoPosti also
                                // unlocks the coupon even if the seat block fails.
                                blockedTicketo = true;
                                new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
                                    @Override
                                    public void onAPISetBloccoPostiOk(String esito) {
                                        if(getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // blocked becomes true only after the server
                                                    // confirms the block.
                                                    blocked = true;
                                                    if (!mobileAdvPayLoaded) {
                                                        ((MainActivity) getActivity()).showMobilePage("payment");
                                                        mobileAdvPayLoaded = true;
                                                    }
                                                    // On the first block from onCreateView, first is
                                                    // true and nothing more happens. After a button tap
                                                    // it is false and payment starts.
                                                    if (!first) {
                                                        sendPayment();
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onAPISetBloccoPostiError(final String error) {
                                        if(getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A failed block clears blocked and shows the block
                                                    // warning, whose OK pops the fragment.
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
                public void onAPILockCouponTicketoError(final String err) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A failed coupon lock clears blockedTicketo. With a message, the
                                // user sees it, and OK releases the seats with backpressed set, so
                                // the fragment pops once the unblock returns. Without a message,
                                // the seats are released and the generic error with back is shown.
                                blockedTicketo = false;
                                if (err != null && !err.equals("")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(err).setCancelable(false).setTitle(getString(R.string.Errore))
                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();

                                                    backpressed = true;
                                                    sbloccoPosti();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // backpressed stays false here, so the unblock callbacks do
                                    // not pop; the loadError dialog pops the fragment instead.
                                    sbloccoPosti();
                                    loadError(true, null);
                                }
                            }
                        });
                    }
                }
            }).lockCoupon(session);
        }
        else {
            new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
                @Override
                public void onAPISetBloccoPostiOk(String esito) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                blocked = true;
                                if (!mobileAdvPayLoaded) {
                                    ((MainActivity) getActivity()).showMobilePage("payment");
                                    mobileAdvPayLoaded = true;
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
                    if(getActivity() != null) {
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
     * Releases the held seats for the session, unlocking a locked coupon first when a promo is
     * set. However the coupon unlock ends, blockedTicketo is cleared and the seat unblock is sent.
     * blocked is cleared only when the unblock succeeds, but a pending back request pops the
     * fragment in both outcomes.
     */
    private void sbloccoPosti()
    {
        if(stateManager.getPromo() != null && blockedTicketo) {
            new APIUnlockCouponTicketo(getActivity(), new APIUnlockCouponTicketo.APIUnlockCouponTicketoCallback() {
                @Override
                public void onAPIUnlockCouponTicketoOk(HashMap<String, Object> esito) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Cleared before the seat unblock, so a repeated release does not
                                // try the coupon again.
                                blockedTicketo = false;
                                new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                                    @Override
                                    public void onAPISetSbloccoPostiOk(String esito) {
                                        blocked = false;
                                        if(backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }

                                    @Override
                                    public void onAPISetSbloccoPostiError(String error) {
                                        if(backpressed) {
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
                public void onAPIUnlockCouponTicketoError(final String err) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                blockedTicketo = false;
                                new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                                    @Override
                                    public void onAPISetSbloccoPostiOk(String esito) {
                                        blocked = false;
                                        if(backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }

                                    @Override
                                    public void onAPISetSbloccoPostiError(String error) {
                                        if(backpressed) {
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
        }
        else {
            // Without a locked coupon, only the seats are released, with the same pop rule for a
            // pending back request.
            new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                @Override
                public void onAPISetSbloccoPostiOk(String esito) {
                    blocked = false;
                    if (backpressed) {
                        backpressed = false;
                        stateManager.getCurFragment().popFragment();
                    }
                }

                @Override
                public void onAPISetSbloccoPostiError(String error) {
                    if (backpressed) {
                        backpressed = false;
                        stateManager.getCurFragment().popFragment();
                    }
                }
            }).sbloccoPosti(session);
        }
    }

    /**
     * Asks the server for a new order id. If a promo brings the total to zero or below, the
     * purchase is recorded directly; otherwise the XPay payment opens. If no order id comes back,
     * the seats are released and the generic error is shown without leaving the screen.
     */
    private void sendPayment() {
        APIGetIdOrdine getidordine = new APIGetIdOrdine(getActivity(), new APIGetIdOrdine.APIGetIdOrdineCallback() {
            @Override
            public void onAPIGetIdOrdineOk(final String esito) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Stored before branching, because both acquistaPosti and
                            // executePayment read it.
                            idordine = esito;

                            // A coupon that covers the whole price skips XPay. acquistaPosti then
                            // sends the coupon id instead of an XPay transaction.
                            if(stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0.0) {
                                acquistaPosti(null);
                            }
                            else {
                                executePayment();
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPIGetIdOrdineError(String error) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sbloccoPosti();
                            loadError(false, null);
                        }
                    });
                }
            }
        });
        getidordine.getIdOrdine();
    }

    /**
     * Fetches the merchant parameters for the current cinema and opens the XPay front-office
     * payment for the order. On a confirmed, server-verified payment it sets paymentOk and records
     * the purchase. Cancelling leaves the screen and releases the seats; payment failures show a
     * message and stay.
     */
    private void executePayment() {
        APIGetXPayParams gettoken = new APIGetXPayParams(getActivity(), new APIGetXPayParams.APIGetXPayParamsCallback() {
            @Override
            public void onAPIGetXPayParamsOk(final HashMap<String, Object> esito) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The parameters are usable only when SecretKey and AliasMerchant are
                            // non-empty and Enabled equals "1". Anything else, including a null
                            // map, counts as a server error and leaves the screen.
                            if(esito == null || !esito.containsKey("SecretKey") || esito.get("SecretKey") == null || esito.get("SecretKey").equals("") ||
                                    !esito.containsKey("AliasMerchant") || esito.get("AliasMerchant") == null || esito.get("AliasMerchant").equals("") ||
                                    !esito.containsKey("Enabled") || esito.get("Enabled") == null || !esito.get("Enabled").equals("1")) {
                                loadError(true, null);
                            }
                            else {
                                try {
                                    XPay xpay = new XPay(getActivity(), esito.get("SecretKey").toString());

                                    // For these two cinema ids the XPay client is switched to the
                                    // TEST environment.
                                    if(stateManager.getCurCinema().get("id_cinema") != null &&
                                            (((String) stateManager.getCurCinema().get("id_cinema")).equals("801")
                                                    || ((String) stateManager.getCurCinema().get("id_cinema")).equals("5091"))) {
                                        xpay.PagamentiSincroni.setEnvironment(EnvironmentUtils.Environment.TEST);
                                    }

                                    // The amount goes in minor units. The chosen price, the promo
                                    // price whenever a promo is set, is formatted with two
                                    // decimals and both separators are dropped. So 12.5 gives
                                    // "12.50" or "12,50", depending on locale, and then 1250.
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    String amountStr;
                                    if(stateManager.getPromo() != null)
                                        amountStr = df.format(stateManager.getCurPrezzoPromo());
                                    else
                                        amountStr = df.format(stateManager.getCurPrezzo());
                                    int amount = Integer.parseInt(amountStr.replace(",", "").replace(".", ""));
                                    Log.d("XPay", "XPay Amount: " + amount);

                                    try {
                                        // The order id from sendPayment is the payment code, and
                                        // the currency is euros.
                                        ApiFrontOfficeQPRequest request = new ApiFrontOfficeQPRequest(esito.get("AliasMerchant").toString(), idordine, "EUR", amount);
                                        // Results come back from the library and are moved to the
                                        // UI thread before any view is touched.
                                        xpay.FrontOffice.paga(request,
                                            true,
                                            new FrontOfficeCallbackQP() {
                                                @Override
                                                public void onCancel(ApiFrontOfficeQPResponse response) {
                                                    //Payment canceled by the user
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                loadError(true, getString(R.string.ErrorXPayCancel));
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onConfirm(ApiFrontOfficeQPResponse response) {
                                                    //Valid response: verify the order on the server
                                                    if (response.isValid()) {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    new APICheckOrdineXPay(getActivity(), new APICheckOrdineXPay.APICheckOrdineXPayCallback() {
                                                                        @Override
                                                                        public void onAPICheckOrdineXPayOk(HashMap<String, Object> esito) {
                                                                            if (getActivity() != null) {
                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {

                                                                                        // From here the seats count as paid, so back
                                                                                        // navigation and loadError stop releasing them.
                                                                                        paymentOk = true;
                                                                                        HashMap<String, String> data = new HashMap<>();
                                                                                        acquistaPosti(data);
                                                                                    }
                                                                                });
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onAPICheckOrdineXPayError(String error) {
                                                                            if (getActivity() != null) {
                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        // If the server check fails, the XPay failure text
                                                                                        // is shown and the screen stays with the seats still
                                                                                        // held.
                                                                                        loadError(false, getString(R.string.ErrorXPayFailure));
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    }).checkOrdine((String) stateManager.getCurCinema().get("id_cinema"), idordine, response.getCodTrans());
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Uses the message from the XPay error when it is
                                                                    // non-empty, else the generic failure text.
                                                                    String msgerror = getString(R.string.ErrorXPayFailure);
                                                                    if (response != null && response.getError() != null && response.getError().getMessage() != null && !response.getError().getMessage().equals(""))
                                                                        msgerror = response.getError().getMessage();
                                                                    loadError(false, msgerror);
                                                                }
                                                            });
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onError(ApiErrorResponse err) {
                                                    //Error during the payment process
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // Shows the library's error message when there is
                                                                // one; otherwise loadError falls back to the server
                                                                // error text.
                                                                if(err != null && err.getError() != null)
                                                                    loadError(false, err.getError().getMessage());
                                                                else
                                                                    loadError(false, null);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                    } catch (Exception e) {
                                        // A failure while building or starting the payment request
                                        // keeps the user on the screen.
                                        loadError(false, null);
                                    }
                                } catch (Exception ex) {
                                    // Failures before that, such as creating the client or parsing
                                    // the amount, show the generic error and leave the screen.
                                    loadError(true, null);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPIGetXPayParamsError(String error) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError(true, null);
                        }
                    });
                }
            }
        });
        // Merchant parameters are requested per cinema.
        gettoken.getToken((String) stateManager.getCurCinema().get("id_cinema"));
    }

    /**
     * Records the purchase for the current event and session, sent as form parameters. On success
     * it first confirms the coupon when a promo is set, then shows the success dialog. On failure
     * it shows the order id and pops the fragment.
     */
    private void acquistaPosti(HashMap<String, String> data)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idcinema", (String)stateManager.getCurCinema().get("id_cinema")));
        params.add(new BasicNameValuePair("iCodEvento", (String)stateManager.getCurEvento().get("iCodEvento")));
        params.add(new BasicNameValuePair("sSessionId", session));
        params.add(new BasicNameValuePair("iCodSistema", "11"));
        // A free coupon purchase sends the bare order id and the coupon id prefixed with TICKETO.
        // A paid one prefixes the order id with XPAY and sends XPAY as the code.
        if(stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0.0) {
            params.add(new BasicNameValuePair("idTrans", idordine));
            params.add(new BasicNameValuePair("sCodCC", "TICKETO" + stateManager.getPromo().get("CouponId").toString()));
        }
        else {
            params.add(new BasicNameValuePair("idTrans", "XPAY" + idordine));
            params.add(new BasicNameValuePair("sCodCC", "XPAY"));
        }
        // idOrdine is always the bare order id, unlike idTrans in the paid case.
        params.add(new BasicNameValuePair("idOrdine", idordine));
        String elencoposti = "";
        params.add(new BasicNameValuePair("sNominativo", ""));
        // The user name goes in the e-mail field; the holder name is left empty.
        params.add(new BasicNameValuePair("sEmail", stateManager.getUsername()));
        params.add(new BasicNameValuePair("trackid", "11"));
        params.add(new BasicNameValuePair("web_box", "00"));
        params.add(new BasicNameValuePair("web_operator", "00"));
        // The seat list is idposto[idbiglietto] joined by ';', e.g. seats A1 with ticket 3 and A2
        // with ticket 5 give "A1[3];A2[5]". The trailing ';' is cut off, so at least one seat is
        // expected.
        for (int i=0; i<stateManager.getCurPosti().size(); i++) {
            SeatMap seat = (SeatMap) stateManager.getCurPosti().get(i);
            elencoposti += seat.getPosto().get("idposto") + "[" + seat.idbiglietto + "];";
        }
        elencoposti = elencoposti.substring(0, elencoposti.length()-1);
        params.add(new BasicNameValuePair("elencoPosti", elencoposti));

        APISetAcquistoPostiTkt acquista = new APISetAcquistoPostiTkt(getActivity(), new APISetAcquistoPostiTkt.APISetAcquistoPostiTktCallback() {
            @Override
            public void onAPISetAcquistoPostiTktOk(HashMap<String, Object> esito) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            double total = stateManager.getCurPrezzo();
                            double discount = 0.0;
                            if(stateManager.getPromo() != null) {
                                discount = stateManager.getCurPrezzoPromo();
                            }

                            // The success dialog appears whether or not the coupon confirmation
                            // succeeds, because the purchase is already recorded.
                            if(stateManager.getPromo() != null) {
                                APIConfirmCouponTicketo confirm = new APIConfirmCouponTicketo(getActivity(), new APIConfirmCouponTicketo.APIConfirmCouponTicketoCallback() {
                                    @Override
                                    public void onAPIConfirmCouponTicketoOk(HashMap<String, Object> esito) {
                                        if(getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk)).setCancelable(false).setTitle(getString(R.string.Conferma))
                                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                // OK switches the activity to tab 3 and may show the
                                                                // rating prompt. It then replaces this fragment with
                                                                // the bookings list in single-cinema builds, or the
                                                                // tickets list otherwise.
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    dialog.cancel();

                                                                    ((MainActivity)getActivity()).mTabHost.setCurrentTab(3);
                                                                    if(getActivity() != null) {
                                                                        AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                                    }

                                                                    Bundle args = new Bundle();
                                                                    // The cinema id is passed to the next screen under
                                                                    // the key cinema.
                                                                    args.putSerializable("cinema", (Serializable)stateManager.getCurCinema().get("id_cinema"));

                                                                    if(Constants.SingleCinema) {
                                                                        MyPrenotazioniFragment fr = new MyPrenotazioniFragment();
                                                                        fr.setArguments(args);
                                                                        stateManager.getCurFragment().replaceFragment(fr, false);
                                                                    }
                                                                    else {
                                                                        TicketsFragment fr = new TicketsFragment();
                                                                        fr.setArguments(args);
                                                                        stateManager.getCurFragment().replaceFragment(fr, false);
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
                                        if(getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk)).setCancelable(false).setTitle(getString(R.string.Conferma))
                                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    dialog.cancel();

                                                                    ((MainActivity)getActivity()).mTabHost.setCurrentTab(3);
                                                                    if(getActivity() != null) {
                                                                        AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                                    }

                                                                    Bundle args = new Bundle();
                                                                    args.putSerializable("cinema", (Serializable)stateManager.getCurCinema().get("id_cinema"));

                                                                    if(Constants.SingleCinema) {
                                                                        MyPrenotazioniFragment fr = new MyPrenotazioniFragment();
                                                                        fr.setArguments(args);
                                                                        stateManager.getCurFragment().replaceFragment(fr, false);
                                                                    }
                                                                    else {
                                                                        TicketsFragment fr = new TicketsFragment();
                                                                        fr.setArguments(args);
                                                                        stateManager.getCurFragment().replaceFragment(fr, false);
                                                                    }
                                                                }
                                                            });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            });
                                        }
                                    }
                                });
                                confirm.confirmCoupon();
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.PaymentOk)).setCancelable(false).setTitle(getString(R.string.Conferma))
                                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();

                                                ((MainActivity)getActivity()).mTabHost.setCurrentTab(3);
                                                if(getActivity() != null) {
                                                    AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                }

                                                Bundle args = new Bundle();
                                                args.putSerializable("cinema", (Serializable)stateManager.getCurCinema().get("id_cinema"));

                                                if(Constants.SingleCinema) {
                                                    MyPrenotazioniFragment fr = new MyPrenotazioniFragment();
                                                    fr.setArguments(args);
                                                    stateManager.getCurFragment().replaceFragment(fr, false);
                                                }
                                                else {
                                                    TicketsFragment fr = new TicketsFragment();
                                                    fr.setArguments(args);
                                                    stateManager.getCurFragment().replaceFragment(fr, false);
                                                }

                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();

                                // The confirm page is shown at most once, and only on this
                                // non-promo path.
                                if(!mobileAdvConfLoaded) {
                                    ((MainActivity)getActivity()).showMobilePage("confirm");
                                    mobileAdvConfLoaded = true;
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPISetAcquistoPostiTktError(String error) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // The error text carries the order id so the user can refer to it.
                            builder.setMessage(getString(R.string.PaymentErrorOrdine) + " " + idordine).setCancelable(false).setTitle(getString(R.string.Errore))
                                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                            // OK leaves the purchase screen.
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            }
        });
        acquista.acquistaPosti(params);
    }

    /**
     * Warns that the seats could not be held. OK pops the fragment; blocked is already false, so
     * there is nothing to release.
     */
    private void bloccoPostiError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.BloccoError)).setCancelable(false).setTitle(getString(R.string.Attenzione))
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
     * Shows msg, or the generic server error when msg is null or empty. With withback, OK releases
     * seats that are held and unpaid and pops at once. backpressed is not set, so sbloccoPosti
     * does not pop a second time. Without withback the user stays on the screen.
     */
    private void loadError(final boolean withback, String msg) {

        String errorMsg = getString(R.string.ServerError);
        if(msg != null && !msg.equals("")) errorMsg = msg;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMsg).setCancelable(false).setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                        if(withback) {
                            if (blocked && !paymentOk)
                                sbloccoPosti();
                            stateManager.getCurFragment().popFragment();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Walks the view tree depth first. Every view that is not an EditText hides the keyboard on
     * touch and returns false, so its normal touch handling still runs. Text fields keep the
     * keyboard.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(final View v, final MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // The recursion reaches every descendant, so nested containers are covered too.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                final View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Any exception is swallowed, for example when no view has focus and getCurrentFocus returns
     * null.
     */
    private void hideKeyb() {

        try {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ex) {}
    }

    /**
     * Adds no items; the menu is enabled only so the home item is delivered.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }

    /**
     * The up arrow follows the same rule as the back key. Held, unpaid seats are released and the
     * fragment pops when the release returns; otherwise it pops now.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                if(blocked && !paymentOk) {
                    backpressed = true;
                    sbloccoPosti();
                }
                else {
                    stateManager.getCurFragment().popFragment();
                }
                return true;
            // Other items fall through to the base class.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The lifecycle overrides from here only defer to the base class. Nothing is saved, so any
     * rebuilt view goes through onCreateView again, which resets the flags and repeats the fiscal
     * check and block.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
