/*
 * Pays for seats already chosen in the shared state manager with a card number and PIN whose
 * balance is kept in cents, then buys those seats and moves to the tickets list. When the view is
 * created, the fragment locks the seats on the server under one random session id, and when a
 * promo is set it locks the coupon first. The buy button then runs a chain of asynchronous calls:
 * card check, balance check, order id, payment, seat purchase, and a refund call if the purchase
 * fails. The flags blocked, blockedTicketo, first, paymentOk and backpressed are shared by all
 * these callbacks and decide whether a step re-locks, unlocks or leaves the screen. Leaving by the
 * back key or the action bar home item before payment unlocks the coupon and seats first, and pops
 * the fragment only when the seat unlock answers. Most callbacks check getActivity() and continue
 * on the UI thread.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APIConfirmCouponTicketo;
import com.gardalio.helper.api.APIGetIdOrdine;
import com.gardalio.helper.api.APIGetTesseraBorsellinoPin;
import com.gardalio.helper.api.APILockCouponTicketo;
import com.gardalio.helper.api.APIPagamentoBorsellinoPin;
import com.gardalio.helper.api.APISetAcquistoPostiTkt;
import com.gardalio.helper.api.APISetBloccoPosti;
import com.gardalio.helper.api.APISetSbloccoPosti;
import com.gardalio.helper.api.APIStornoBorsellinoPin;
import com.gardalio.helper.api.APIUnlockCouponTicketo;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps all payment progress in instance fields and not in the saved-instance bundle, so a new
 * instance starts with no session, no order id and nothing locked.
 */
public class BorsellinoFragment extends Fragment {

    private View rootView;
    /**
     * Application-wide state reached through DataManager. It supplies the film, cinema, event,
     * price, promo, seats and username, and the current fragment container used for every pop and
     * replace.
     */
    private MyStateManager stateManager;
    private boolean loaded = false;
    /**
     * Random UUID created on the first bloccaPosti call and reused for coupon lock and unlock,
     * seat lock and unlock, and the purchase, so these calls share one server session. Nothing
     * here sets it back to null.
     */
    private String session = null;

    private ActionBar actionBar;

    /**
     * Card number and PIN fields. Their trimmed text goes to the card check, the payment and the
     * refund, and both are cleared after a card refusal.
     */
    private EditText numero;
    private EditText pin;

    /**
     * Created anew by each checkTessera call and dismissed by whichever card, order or payment
     * callback ends that chain; acquistaPosti runs after it is already dismissed.
     */
    private ProgressDialog pDialog;

    /**
     * Poster address built once in onCreateView from the current film and cinema.
     */
    private String locUrl;

    private TextView title;

    /**
     * Adds no menu items, but setHasOptionsMenu(true) in onCreateView is still needed so the
     * action bar home item reaches onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Order id returned by APIGetIdOrdine. It is sent with the payment, the purchase and the
     * refund and is appended to the order error message. It stays null until a card passes the
     * balance check.
     */
    private String idordine = null;

    /**
     * True while the server holds the seats for this session. A successful seat lock sets it and
     * only a successful seat unlock clears it. It decides whether the buy button must lock again
     * and whether leaving must unlock first.
     */
    private boolean blocked = false;
    /**
     * True only during the automatic lock started from onCreateView, so that lock's success does
     * not run a card check with empty fields. It becomes false only after a successful lock, and
     * every later successful lock goes on to checkTessera.
     */
    private boolean first = false;
    /**
     * True while the promo coupon is locked. It keeps a retry from locking the coupon twice and
     * tells sbloccoPosti whether to unlock it. As an unassigned boolean field it starts false.
     */
    private boolean blockedTicketo;

    /**
     * Set as soon as the payment call answers, whatever its status, and reset only after a
     * confirmed refund. While it is true, back navigation pops without unlocking anything.
     */
    private boolean paymentOk = false;
    /**
     * Marks that an unlock was started in order to leave. The seat unlock callback pops the
     * fragment and clears the flag, so each press is acted on once.
     */
    private boolean backpressed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container.
        rootView = inflater.inflate(R.layout.fragment_borsellino, container, false);
        setHasOptionsMenu(true);
        // Rebuilds the activity menu so that this fragment's (empty) menu takes the place of the
        // previous screen's items.
        getActivity().invalidateOptionsMenu();

        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        // Forces portrait on the whole hosting activity, not only on this fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setStatusBarColor exists from API 21 and has effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        //INIZIALIZZO IL GESTORE DEGLI STATI
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        //NASCONDO LA TASTIERA QUANDO SI CLICCA FUORI DAL TEXTVIEW
        setupUI(rootView.findViewById(R.id.scrollview));

        // Both fields are read again inside checkTessera each time it runs, so edits made between
        // attempts are picked up.
        numero = (EditText) rootView.findViewById(R.id.numero);
        pin = (EditText) rootView.findViewById(R.id.pin);

        // The buy button makes sure the seats are locked before the card is checked.
        Button acquista = (Button) rootView.findViewById(R.id.acquista);
        acquista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pin.length() is the length of the PIN text, since EditText is a TextView. Both
                // fields must be non-empty; otherwise only a dialog appears and no lock or card
                // call is made.
                if (numero.getText().length() > 0 && pin.length() > 0) {
                    // When blocked is false (for example, after an error unlocked the seats),
                    // bloccaPosti locks again. Because first is already false by then, its success
                    // goes straight on to checkTessera. When the seats are still held, the card is
                    // checked at once.
                    if (!blocked) {
                        //LUI BLOCCA I POSTI, E SOLO SE BLOCCO ANDATO A BUON FINE, FA IL LOGIN
                        bloccaPosti();
                    }
                    else {
                        checkTessera();
                    }
                }
                else {
                    // Non-cancelable dialog; closing it changes no state, so the user can fill the
                    // fields and press again.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.BorsellinoMissing))
                            .setCancelable(false)
                            .setTitle(getString(R.string.Errore))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        SimpleDraweeView locandina = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
        ProgressBar locandinaProgress = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

        // Defaults used as they are when the film has no hash, there is no current cinema and the
        // app is not single-cinema: both ids "0" and an empty hash.
        String id_cinema = "0";
        String id_evento = "0";
        String hashTitolo = "";

        // A non-blank HashTitoloFilm wins. For example, a film with hash "abc" gives idcinema=0,
        // idevento=0 and hash=abc, whatever cinema is selected.
        if (stateManager.getCurFilm().containsKey("HashTitoloFilm") && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")) {
            id_cinema = "0";
            id_evento = "0";
            hashTitolo = stateManager.getCurFilm().get("HashTitoloFilm");
        }
        else {
            // With a current cinema, the poster is addressed by cinema id and film code, for
            // example id_cinema "5" and iCodFilm "42" give idcinema=5 and idevento=42 with an
            // empty hash.
            if (stateManager.getCurCinema() != null) {
                id_cinema = stateManager.getCurCinema().get("id_cinema");
                id_evento = stateManager.getCurFilm().get("iCodFilm");
            }
            else {
                // Without a current cinema, a single-cinema build still sends the film code,
                // leaving the cinema id at "0".
                if (Constants.SingleCinema) {
                    id_evento = stateManager.getCurFilm().get("iCodFilm");
                }
            }
        }

        locUrl = "https://mobile.cinema-tickets.example/mobile/HandlerLocandina.ashx?idcinema=" + id_cinema + "&idevento=" + id_evento + "&t=0&i=png-l&hash=" + hashTitolo;
        // SimpleDraweeView loads the image asynchronously from the address, so this call returns
        // before the poster arrives.
        locandina.setImageURI(locUrl);

        // The poster is shown and its spinner hidden at once, not when the download completes.
        locandina.setVisibility(View.VISIBLE);
        locandinaProgress.setVisibility(View.GONE);

        if (stateManager.getCurFilm() != null && stateManager.getCurFilm().get("TitoloFilm") != null) {
            TextView titolo = (TextView) rootView.findViewById(R.id.titolo);
            // The title is shown in upper case, for example "Il film" becomes "IL FILM".
            titolo.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
        }

        if (stateManager.getCurCinema() != null && stateManager.getCurCinema().get("cinema") != null) {
            TextView cinema = (TextView) rootView.findViewById(R.id.cinema);
            // The cinema name is lowered and then word-capitalised, so "CINEMA ROMA" is shown as
            // "Cinema Roma".
            cinema.setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()));
        }

        // The root view must be focusable and focused to receive key events, or the back key
        // listener below is never called.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.w("BORSELLINO", "onKey: " + keyCode);
                // Returning true for the back key consumes it, so the activity's default back
                // handling does not also pop the screen.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Seats still held and unpaid: mark the exit and unlock. The pop happens later
                    // in the seat unlock callback, once the server answers.
                    if (blocked && !paymentOk) {
                        backpressed = true;
                        sbloccoPosti();
                    }
                    else {
                        // Nothing to release (never locked, already unlocked, or paid), so the
                        // screen is popped immediately.
                        stateManager.getCurFragment().popFragment();
                    }

                    return true;
                }
                else {
                    // Any other key is left to the default handling.
                    return false;
                }
            }
        });

        // Fresh screen: nothing held or paid, and first=true makes the automatic lock below stop
        // after setting blocked.
        paymentOk = false;
        blocked = false;
        first = true;

        // Starts the lock as soon as the screen opens, before the user types anything. A failure
        // shows the lock error dialog, which pops the screen.
        bloccaPosti();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The action bar exists only once the view is attached, so it is configured here and not
        // in onCreateView.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // Enables the up arrow, whose clicks arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            // A custom title layout replaces the default title, which is hidden two lines below.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // A transparent icon keeps the action bar from showing the app icon next to the up
            // arrow.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            // Local variable that shadows the title field; the field itself is left unassigned.
            TextView title = ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle));
            title.setText(getString(R.string.Borsellino));
        }
    }

    /**
     * Runs the card chain: card check, balance versus price, order id, payment, then
     * acquistaPosti. Any failure along the way unlocks the seats. It is reached from the buy
     * button and from seat lock callbacks, so it validates the fields again.
     */
    private void checkTessera() {
        if (numero.getText().length() > 0 && pin.length() > 0) {
            // Non-cancelable progress dialog, so the user cannot start a second chain while one is
            // running.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getActivity().getResources().getString(R.string.Sending));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();

            (new APIGetTesseraBorsellinoPin(getActivity(), new APIGetTesseraBorsellinoPin.APIGetTesseraBorsellinoCallback() {
                @Override
                public void onAPIGetTesseraBorsellinoOk(final HashMap<String, String> result) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Logging is limited to debug builds here, while the payment
                                // answer below is always logged.
                                if (Constants.DEBUG) {
                                    Log.d("BorsellinoFragment", "APIGetTesseraBorsellinoPin: " + result.toString());
                                }

                                // The card is accepted only with Enabled "1" and StatusMessage
                                // "OK"; every other answer falls to the two branches below.
                                if (result != null && result.containsKey("Enabled") && result.get("Enabled").equals("1") && result.containsKey("StatusMessage") && result.get("StatusMessage").equals("OK")) {
                                    // A missing SaldoCent counts as zero cents, so any positive
                                    // price is then refused as insufficient.
                                    int saldo = 0;

                                    if (result.containsKey("SaldoCent")) {
                                        // SaldoCent must be an integer string of cents, for
                                        // example "1250" for 12.50.
                                        saldo = Integer.parseInt(result.get("SaldoCent").toString());
                                    }

                                    DecimalFormat df = new DecimalFormat("0.00");
                                    // Converts the price to cents by formatting it with two
                                    // decimals and removing both kinds of separator, so locales
                                    // that use a comma work too. For example, 7.5 becomes "7.50"
                                    // and then 750.
                                    int prezzo = Integer.parseInt(df.format(stateManager.getCurPrezzo()).replace(",", "").replace(".",""));

                                    // An exact match is enough; a balance of 750 cents pays a
                                    // price of 750.
                                    if (saldo >= prezzo) {
                                        (new APIGetIdOrdine(getActivity(), new APIGetIdOrdine.APIGetIdOrdineCallback() {
                                            @Override
                                            public void onAPIGetIdOrdineOk(String idordine) {
                                                // Stores the order id on the fragment because the
                                                // purchase, the refund and the error message read it
                                                // later; the parameter shadows the field.
                                                BorsellinoFragment.this.idordine = idordine;

                                                (new APIPagamentoBorsellinoPin(getActivity(), new APIPagamentoBorsellinoPin.APIPagamentoBorsellinoCallback() {
                                                    @Override
                                                    public void onAPIPagamentoBorsellinoOk(final HashMap<String, String> arrayp) {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    Log.d("BorsellinoFragment", "APIPagamentoBorsellinoPin: " + arrayp.toString());

                                                                    // Set before the status check, so even a refused
                                                                    // payment counts as answered from here on.
                                                                    paymentOk = true;
                                                                    pDialog.dismiss();
                                                                    // Only statusok "true" continues. The whole payment
                                                                    // answer goes to acquistaPosti, which takes
                                                                    // IdOperazione and IdTessera from it.
                                                                    if (arrayp != null && arrayp.containsKey("statusok") && arrayp.get("statusok").equals("true")) {
                                                                        acquistaPosti(arrayp);
                                                                    } else {
                                                                        // A refused payment releases the seats and shows the
                                                                        // server error without leaving, so the user can
                                                                        // retry; the next press locks again.
                                                                        sbloccoPosti();
                                                                        loadError(false);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onAPIPagamentoBorsellinoError(String error) {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    pDialog.dismiss();

                                                                    sbloccoPosti();
                                                                    loadError(false);
                                                                }
                                                            });
                                                        }
                                                    }
                                                })).pagamento(numero.getText().toString().trim(), pin.getText().toString().trim(), idordine, String.valueOf(prezzo));
                                            }

                                            @Override
                                            public void onAPIGetIdOrdineError(String error) {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            pDialog.dismiss();

                                                            sbloccoPosti();
                                                            loadError(false);
                                                        }
                                                    });
                                                }
                                            }
                                        })).getIdOrdine();

                                    } else {
                                        // The progress dialog is dismissed before the insufficient
                                        // balance dialog, which has its own button.
                                        pDialog.dismiss();

                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        // __SALDO__ is replaced by the balance in units, for
                                        // example 450 cents shows as "4.50" (or "4,50" depending
                                        // on locale).
                                        builder.setMessage(getString(R.string.BorsellinoCreditoInsufficiente).replace("__SALDO__", df.format(saldo / 100f)))
                                                .setCancelable(false)
                                                .setTitle(getString(R.string.Errore))
                                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.cancel();

                                                        // The seats are released only after the user closes
                                                        // the dialog. Because blocked becomes false on a
                                                        // successful unlock, the next press locks again.
                                                        sbloccoPosti();

                                                        // Both fields are emptied and the number field gets
                                                        // the focus for a new card.
                                                        numero.setText("");
                                                        pin.setText("");
                                                        numero.requestFocus();
                                                    }
                                                });
                                        final AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                                else if (result != null && result.containsKey("Enabled") && !result.get("Enabled").equals("1")) {
                                    pDialog.dismiss();

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getString(R.string.BorsellinoTesseraNonAttiva))
                                            .setCancelable(false)
                                            .setTitle(getString(R.string.Errore))
                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();

                                                    sbloccoPosti();

                                                    numero.setText("");
                                                    pin.setText("");
                                                    numero.requestFocus();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                else {
                                    pDialog.dismiss();

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getString(R.string.ServerError))
                                            .setCancelable(false)
                                            .setTitle(getString(R.string.Errore))
                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();

                                                    sbloccoPosti();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetTesseraBorsellinoError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                pDialog.dismiss();

                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.ServerError))
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.Errore))
                                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();

                                                sbloccoPosti();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                }
            })).checkTessera(numero.getText().toString().trim(), pin.getText().toString().trim());

        }
        else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.BorsellinoMissing))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Locks the coupon (promo only, once) and then the seats. A successful lock goes on to the
     * card check unless this is the automatic lock from onCreateView.
     */
    private void bloccaPosti() {
        // Creates the session id lazily, so a lock again after an unlock reuses the same id.
        if (session == null) {
            session = java.util.UUID.randomUUID().toString();
        }

        // With a promo whose coupon is not yet locked, the coupon is locked first and the seats
        // only after it succeeds. A retry with the coupon still locked skips straight to the seat
        // lock below.
        if (stateManager.getPromo() != null && !blockedTicketo) {
            (new APILockCouponTicketo(getActivity(), new APILockCouponTicketo.APILockCouponTicketoCallback() {
                @Override
                public void onAPILockCouponTicketoOk(HashMap<String, Object> result) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Set before the seat lock, so the coupon counts as locked even if
                                // the seat lock then fails.
                                blockedTicketo = true;

                                //ADESSO BLOCCO I POSTI DELLA TELEMATICA
                                (new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
                                    @Override
                                    public void onAPISetBloccoPostiOk(String result) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    blocked = true;

                                                    // Skips the card check only for the automatic lock
                                                    // started by onCreateView; first is then cleared so
                                                    // later locks continue.
                                                    if (!first) {
                                                        checkTessera();
                                                    }

                                                    first = false;
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onAPISetBloccoPostiError(final String error) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Log.d("BLOCCO", error);

                                                    // A seat lock failure shows the lock error dialog,
                                                    // which pops the screen when closed.
                                                    blocked = false;
                                                    bloccoPostiError();
                                                }
                                            });
                                        }
                                    }
                                })).bloccoPosti(session);
                            }
                        });

                    }
                }

                @Override
                public void onAPILockCouponTicketoError(final String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The coupon was not locked, so any later sbloccoPosti takes the
                                // seat-only path.
                                blockedTicketo = false;

                                // A non-empty error text from the coupon service is shown as it
                                // is. Closing it sets backpressed, so the seat unlock callback
                                // then pops the screen.
                                if (error != null && !error.equals("")) {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                else {
                                    // With no error text, the seats are released and the generic
                                    // server error is shown with withback true, so closing it
                                    // leaves the screen.
                                    sbloccoPosti();
                                    loadError(true);
                                }
                            }
                        });

                    }
                }
            })).lockCoupon(session);
        }
        else {
            (new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
                @Override
                public void onAPISetBloccoPostiOk(String result) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                blocked = true;

                                if (!first) {
                                    checkTessera();
                                }

                                first = false;
                            }
                        });
                    }
                }

                @Override
                public void onAPISetBloccoPostiError(final String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("BLOCCO", error);

                                blocked = false;
                                bloccoPostiError();
                            }
                        });
                    }
                }
            })).bloccoPosti(session);
        }
    }

    /**
     * Releases the coupon (when locked) and then the seats under the same session. When
     * backpressed is set, it pops the screen once the seat unlock answers.
     */
    private void sbloccoPosti() {
        // The coupon is unlocked only if a promo exists and this fragment locked it; otherwise
        // only the seats are unlocked.
        if (stateManager.getPromo() != null && blockedTicketo) {
            (new APIUnlockCouponTicketo(getActivity(), new APIUnlockCouponTicketo.APIUnlockCouponTicketoCallback() {
                @Override
                public void onAPIUnlockCouponTicketoOk(HashMap<String, Object> result) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Cleared as soon as the coupon service answers, before the seat
                                // unlock is sent.
                                blockedTicketo = false;

                                (new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                                    @Override
                                    public void onAPISetSbloccoPostiOk(String result) {
                                        // Only a successful seat unlock clears blocked. After a
                                        // failed unlock the seats count as still held, and the
                                        // next press skips locking.
                                        blocked = false;
                                        // The flag is consumed before popping, so a second answer
                                        // cannot pop twice.
                                        if (backpressed) {
                                            backpressed = false;

                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }

                                    @Override
                                    public void onAPISetSbloccoPostiError(String error) {
                                        // A failed seat unlock still lets the user leave when the
                                        // unlock was started by back navigation.
                                        if (backpressed) {
                                            backpressed = false;

                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }
                                })).sbloccoPosti(session);
                            }
                        });
                    }
                }

                @Override
                public void onAPIUnlockCouponTicketoError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // A failed coupon unlock is treated like a successful one: the
                                // flag is cleared and the seats are unlocked anyway.
                                blockedTicketo = false;

                                (new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                                    @Override
                                    public void onAPISetSbloccoPostiOk(String result) {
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
                                })).sbloccoPosti(session);
                            }
                        });
                    }
                }
            })).unlockCoupon(session);
        }
        else {
            (new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                @Override
                public void onAPISetSbloccoPostiOk(String result) {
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
            })).sbloccoPosti(session);
        }
    }

    /**
     * Buys the locked seats after a successful payment; result is the payment answer. It needs a
     * current cinema and a current event and at least one seat in the state manager.
     */
    private void acquistaPosti(final HashMap<String, String> result) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
        params.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
        params.add(new BasicNameValuePair("sSessionId", session));
        // Fixed value sent as it is.
        params.add(new BasicNameValuePair("iCodSistema", "11"));
        // With a promo that covers the whole price (promo price zero or less), the order id is the
        // transaction id and the payment code is "TICKETO" followed by the coupon id, for example
        // coupon 77 gives "TICKETO77".
        if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
            params.add(new BasicNameValuePair("idTrans", idordine));
            params.add(new BasicNameValuePair("sCodCC", "TICKETO" + stateManager.getPromo().get("CouponId").toString()));
        }
        else if (result != null) {
            String idOperazione = "";
            String idTessera = "";

            if (result.containsKey("IdOperazione")) {
                idOperazione = result.get("IdOperazione");
            }
            if (result.containsKey("IdTessera")) {
                idTessera = result.get("IdTessera");
            }

            params.add(new BasicNameValuePair("idTrans", idOperazione));
            params.add(new BasicNameValuePair("sCodCC", "GIFT" + idTessera));
        }
        // idOrdine is sent on both paths, so with a full-price coupon the same order id appears
        // twice.
        params.add(new BasicNameValuePair("idOrdine", idordine));
        // An empty name is sent; the buyer is identified by the account username as email.
        params.add(new BasicNameValuePair("sNominativo", ""));
        params.add(new BasicNameValuePair("sEmail", stateManager.getUsername()));
        // Fixed values sent as they are.
        params.add(new BasicNameValuePair("trackid", "11"));
        params.add(new BasicNameValuePair("web_box", "00"));
        params.add(new BasicNameValuePair("web_operator", "00"));

        String posti = "";
        // Each seat adds its idposto, its ticket id in brackets and a semicolon, for example seats
        // 12 and 13 with tickets 1 and 2 give "12[1];13[2];".
        for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
            SeatMap seatmap = stateManager.getCurPosti().get(i);
            posti += seatmap.getPosto().get("idposto") + "[" + seatmap.idbiglietto + "];";
        }
        // Drops the trailing semicolon ("12[1];13[2]"), so the seat list must not be empty.
        posti = posti.substring(0, posti.length() - 1);

        params.add(new BasicNameValuePair("elencoPosti", posti));

        (new APISetAcquistoPostiTkt(getActivity(), new APISetAcquistoPostiTkt.APISetAcquistoPostiTktCallback() {
            @Override
            public void onAPISetAcquistoPostiTktOk(HashMap<String, Object> arrayp) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // With a promo, the coupon is confirmed after the purchase, whatever
                            // the promo price was.
                            if (stateManager.getPromo() != null) {
                                (new APIConfirmCouponTicketo(getActivity(), new APIConfirmCouponTicketo.APIConfirmCouponTicketoCallback() {
                                    @Override
                                    public void onAPIConfirmCouponTicketoOk(HashMap<String, Object> result) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // A confirmed coupon gives the success dialog, and
                                                    // its button moves to the bookings screen.
                                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk))
                                                            .setCancelable(false)
                                                            .setTitle(getString(R.string.Conferma))
                                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    dialog.cancel();

                                                                    ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);

                                                                    Bundle args = new Bundle();
                                                                    // The current cinema id is passed to the next screen
                                                                    // under the key "cinema".
                                                                    args.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));

                                                                    // A single-cinema build shows
                                                                    // MyPrenotazioniFragment, any other build
                                                                    // TicketsFragment. Both replace this screen with the
                                                                    // same arguments.
                                                                    if (Constants.SingleCinema) {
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
                                                    final AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onAPIConfirmCouponTicketoError(String error) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk))
                                                            .setCancelable(false)
                                                            .setTitle(getString(R.string.Conferma))
                                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    dialog.cancel();

                                                                    ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);

                                                                    Bundle args = new Bundle();
                                                                    args.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));

                                                                    if (Constants.SingleCinema) {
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
                                                    final AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            });
                                        }
                                    }
                                })).confirmCoupon();
                            }
                            else {
                                // Without a promo, the card-specific success message is shown,
                                // followed by the same navigation.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.PaymentOkBorsellino))
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.Conferma))
                                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();

                                                ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);

                                                Bundle args = new Bundle();
                                                args.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));

                                                if (Constants.SingleCinema) {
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
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPISetAcquistoPostiTktError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            APIStornoBorsellinoPin svc = new APIStornoBorsellinoPin (getActivity(), new APIStornoBorsellinoPin.APIStornoBorsellinoCallback() {
                                @Override
                                public void onAPIStornoBorsellinoOk(final HashMap<String, String> result) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {

                                                // A refund is considered done only with statusok
                                                // "true"; then paymentOk is cleared and the refund
                                                // message is shown.
                                                if (result != null && result.containsKey("statusok") && result.get("statusok").equals("true")) {
                                                    paymentOk = false;

                                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.BorsellinoOrdineErrStorno))
                                                            .setCancelable(false)
                                                            .setTitle(getString(R.string.Errore))
                                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    // Closing the dialog pops the screen directly,
                                                                    // without unlocking the seats.
                                                                    dialog.cancel();

                                                                    //ANNULLO TUTTO
                                                                    stateManager.getCurFragment().popFragment();
                                                                }
                                                            });
                                                    final AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                                else {
                                                    // A refused refund shows the order error message
                                                    // followed by the order id, so the user can quote
                                                    // it.
                                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentErrorOrdine) + " " + idordine)
                                                            .setCancelable(false)
                                                            .setTitle(getString(R.string.Errore))
                                                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    dialog.cancel();

                                                                    //ANNULLO TUTTO
                                                                    stateManager.getCurFragment().popFragment();
                                                                }
                                                            });
                                                    final AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onAPIStornoBorsellinoError(String error) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setMessage(getString(R.string.PaymentErrorOrdine) + " " + idordine)
                                                        .setCancelable(false)
                                                        .setTitle(getString(R.string.Errore))
                                                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(final DialogInterface dialog, final int id) {
                                                                dialog.cancel();

                                                                //ANNULLO TUTTO
                                                                stateManager.getCurFragment().popFragment();
                                                            }
                                                        });
                                                final AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        });
                                    }
                                }
                            });

                            // Here result is the payment answer passed into acquistaPosti, because
                            // the refund callback's own parameter is not in scope. A missing
                            // IdOperazione is sent as an empty string.
                            String idperaz = "";

                            if (result.containsKey("IdOperazione")) {
                                idperaz = result.get("IdOperazione");
                            }

                            DecimalFormat df = new DecimalFormat("0.00");
                            // The same cents conversion as the payment, so the refund asks for the
                            // amount that was charged, for example 7.5 gives 750.
                            int prezzo = Integer.parseInt(df.format(stateManager.getCurPrezzo()).replace(",", "").replace(".",""));

                            // Argument order: card number, PIN, order id, amount in cents,
                            // operation id.
                            svc.storno(numero.getText().toString().trim(), pin.getText().toString().trim(), idordine, String.valueOf(prezzo), idperaz);
                        }
                    });
                }
            }
        })).acquistaPosti(params);
    }

    /**
     * Shown after any seat lock failure; closing it always leaves the screen.
     */
    private void bloccoPostiError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.BloccoError))
                .setCancelable(false)
                .setTitle(getString(R.string.Attenzione))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                        stateManager.getCurFragment().popFragment();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * withback true leaves the screen after the dialog; false keeps it so the user can try again.
     */
    private void loadError(final boolean withback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Walks the view tree depth-first and gives every view that is not an EditText a touch
     * listener that hides the keyboard. ViewGroups get the listener too, and their children are
     * then visited recursively.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    // Returning false leaves the touch unhandled, so buttons and scrolling still
                    // receive it.
                    return false;
                }

            });
        }

        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the soft keyboard for the focused window. Any exception is swallowed, for example when
     * no view has focus and getCurrentFocus returns null, or when the fragment is detached.
     */
    private void hideKeyb() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.w("BORSELLINO", "onOptionsItemSelected");

        switch (item.getItemId()) {
            // The action bar up arrow follows the same rule as the back key: unlock first and pop
            // from the unlock callback, or pop at once when nothing is held or payment has
            // answered.
            case android.R.id.home: // Handle the back button
                if (blocked && !paymentOk) {
                    backpressed = true;
                    sbloccoPosti();
                } else {
                    stateManager.getCurFragment().popFragment();
                }

                return true;

            default:
                // Other items are passed to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    //------------------------------------------------------------------------------
    //  Fragment lifecycle
    //------------------------------------------------------------------------------

    @Override
    public void onResume() {
        // The lifecycle overrides below only call the superclass; no lock is released on pause or
        // destroy.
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
    public void onSaveInstanceState(Bundle bundle) {
        // Adds nothing to the bundle, so after recreation the session, order id and flags start
        // again from their defaults.
        super.onSaveInstanceState(bundle);
    }
}
