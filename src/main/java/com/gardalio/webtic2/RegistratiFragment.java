/*
 * Shows one form that either registers a new account or edits an existing profile, chosen by the
 * boolean "modifica" argument. In edit mode it prefills the fields from the "user" map and the
 * state manager's username, and hides the email confirmation and consent controls. Sex, province
 * and country are picked from list dialogs that read parallel label/code arrays, and the birth
 * date comes back through onDateSet. The submit button runs ValidateData and then registrazione,
 * which posts the form as name-value pairs to either the registration or the update API. Server
 * result codes decide which alert is shown, whether an activation email is requested, and whether
 * the screen is popped.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.DatePickerDialogFragment;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIActivationEmail;
import com.gardalio.helper.api.APIRegistrazione;
import com.gardalio.helper.api.APIRegistrazioneUpdate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnDateSetListener so the date picker dialog, which is handed this fragment, can
 * report the chosen date back into mYear, mMonth and mDay.
 */
public class RegistratiFragment extends Fragment  implements DatePickerDialog.OnDateSetListener {

    private View rootView;
    private ScrollView scroll;
    private ActionBar actionBar;
    private EditText email1 = null;
    private EditText email2 = null;
    private EditText password1 = null;
    private EditText password2 = null;
    /**
     * Each view field is looked up once in onCreateView; ValidateData, registrazione and the
     * picker listeners all read these references afterwards.
     */
    private EditText nome = null;
    private EditText cognome = null;
    private TextView sesso = null;
    /**
     * Server code for the chosen sex, kept apart from the localized label shown in sesso; this
     * value, not the label, is sent as "sesso".
     */
    private String sessoValue = null;
    private TextView data = null;
    private EditText luogo = null;
    private EditText indirizzo = null;
    private EditText civico = null;
    private EditText cap = null;
    private TextView provincia = null;
    /**
     * Code of the chosen province, or null until one is picked or prefilled; a null value fails
     * ValidateData with the province message.
     */
    private String provinciaValue = null;
    private EditText citta = null;
    private TextView nazione = null;
    /**
     * Code of the chosen country, or null until one is picked or prefilled; the province dialog
     * sets it to "IT" whenever an entry past index 0 is chosen.
     */
    private String nazioneValue = null;
    private CheckBox cons1;
    private RadioButton cons2ok;
    private RadioButton cons2ko;
    private RadioButton cons3ok;
    private RadioButton cons3ko;
    private RadioGroup cons2;
    private RadioGroup cons3;
    private MyStateManager stateManager;
    /**
     * Profile map read from the "user" argument; it is read only in edit mode and holds string
     * values under keys such as "nome", "sesso" and "datanascita".
     */
    private HashMap<String,String> user = null;
    /**
     * True when the fragment edits an existing profile; it switches the header texts, the prefill,
     * which fields are hidden, which checks run and which API is called.
     */
    private Boolean fromModifica = false;

    /**
     * Date currently offered to the picker, with mMonth zero-based as in Calendar; it starts as
     * today unless a valid stored birth date is prefilled.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
            );

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_registrazione, container, false);
        // The fragment adds no menu items, and invalidateOptionsMenu makes the activity rebuild
        // its menu without any left over from a previous screen.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        // Locks the hosting activity to portrait while this form is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setStatusBarColor exists only from API 21, and the status bar color is applied only when
        // the window draws its own system bar backgrounds, so the flag is added first.
        if (Build.VERSION.SDK_INT >= 21) { // lollipop or newer
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            Resources res = getActivity().getResources();
            window.setStatusBarColor(res.getColor(R.color.WebticBlack));
        }

        // With no arguments the fragment stays in registration mode and user stays null.
        if(getArguments() != null){
            fromModifica = getArguments().getBoolean("modifica", false);
            // In edit mode the map must contain "sesso" and "datanascita", because the prefill
            // below calls equals on those values and a missing key would throw a
            // NullPointerException.
            user = (HashMap<String, String>) getArguments().getSerializable("user");

        }

        // Runs before the field lookups and walks the whole scroll view tree, so every
        // non-EditText view under it hides the keyboard when touched.
        setupUI(rootView.findViewById(R.id.scrollview));

        // The application object is cast to DataManager to reach the shared state manager, which
        // supplies the logged-in username and the current fragment that hosts the date dialog.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        scroll = (ScrollView) rootView.findViewById(R.id.scrollview);

        TextView desr1 = (TextView) rootView.findViewById(R.id.begin);
        if(!fromModifica) {
            desr1.setText(getString(R.string.NonIscritto));
        } else {
            desr1.setText(getString(R.string.ModificaIscrizione));
        }

        TextView desr2 = (TextView) rootView.findViewById(R.id.descr);
        if(!fromModifica) {
            // Each occurrence of the literal word in the string resource is wrapped in bold tags,
            // and Html.fromHtml turns the result into styled text.
            desr2.setText(
                    Html.fromHtml(
                            getString(R.string.NonIscritto2).replace("WEBtic", "<b>WEBtic</b>")
                    )
            );
        } else {
            desr2.setVisibility(View.GONE);
        }

        email1 = (EditText) rootView.findViewById(R.id.email);
        email2 = (EditText) rootView.findViewById(R.id.email2);
        password1 = (EditText) rootView.findViewById(R.id.password);
        password2 = (EditText) rootView.findViewById(R.id.password2);
        nome = (EditText) rootView.findViewById(R.id.nome);
        cognome = (EditText) rootView.findViewById(R.id.cognome);
        sesso = (TextView) rootView.findViewById(R.id.sesso);
        data = (TextView) rootView.findViewById(R.id.datanascita);
        luogo = (EditText) rootView.findViewById(R.id.luogonascita);
        indirizzo = (EditText) rootView.findViewById(R.id.indirizzo);
        civico = (EditText) rootView.findViewById(R.id.civico);
        cap = (EditText) rootView.findViewById(R.id.cap);
        provincia = (TextView) rootView.findViewById(R.id.provincia);
        citta = (EditText) rootView.findViewById(R.id.citta);
        nazione = (TextView) rootView.findViewById(R.id.nazione);
        cons1 = (CheckBox) rootView.findViewById(R.id.cons1check);
        cons2 = (RadioGroup) rootView.findViewById(R.id.radio2);
        cons2ok = (RadioButton) rootView.findViewById(R.id.radio2ok);
        cons2ko = (RadioButton) rootView.findViewById(R.id.radio2ko);
        cons3 = (RadioGroup) rootView.findViewById(R.id.radio3);
        cons3ok = (RadioButton) rootView.findViewById(R.id.radio3ok);
        cons3ko = (RadioButton) rootView.findViewById(R.id.radio3ko);

        // Edit mode: every field is filled from the profile so the same validation and submission
        // code can run unchanged.
        if(fromModifica) {
            // The email cannot be changed here; the field is disabled and greyed, and ValidateData
            // skips both email checks in this mode.
            email1.setText(stateManager.getUsername());
            email1.setEnabled(false);
            email1.setBackgroundColor(getResources().getColor(R.color.lightgrey_bg));
            // Both password fields get the stored password, so the length check passes without the
            // user typing it again.
            password1.setText((user.get("password")));
            password2.setText((user.get("password")));
            nome.setText((user.get("nome")));
            cognome.setText((user.get("cognome")));
            // A stored "M" shows the male label, and any other value shows the female label; the
            // raw code is kept separately in sessoValue.
            sesso.setText((user.get("sesso").equals("M") ? getString(R.string.Maschio) : getString(R.string.Femmina)));
            sessoValue = (user.get("sesso"));
            // The stored date is expected as 8 characters in year-month-day order. If it has any
            // other length, the picker starts at today and the date label stays empty, so
            // ValidateData will ask for a date.
            if(user.get("datanascita").equals("") || user.get("datanascita").length() != 8) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
            } else {
                // Shown as day-month-year; for example "19850312" becomes "12-03-1985", with mYear
                // 1985, mMonth 2 and mDay 12.
                data.setText((user.get("datanascita").substring(6,8) + "-" + user.get("datanascita").substring(4,6) + "-" + user.get("datanascita").substring(0,4)));
                mYear = Integer.parseInt(user.get("datanascita").substring(0,4));
                // mMonth is zero-based, like Calendar.MONTH
                mMonth = Integer.parseInt(user.get("datanascita").substring(4,6)) - 1;
                mDay = Integer.parseInt(user.get("datanascita").substring(6,8));
            }
            luogo.setText((user.get("luogonascita")));
            indirizzo.setText((user.get("indirizzo")));
            civico.setText((user.get("ncivico")));
            cap.setText((user.get("cap")));
            citta.setText((user.get("citta")));

            Resources res = getActivity().getResources();
            // Labels and codes are parallel arrays: index k of provinceValues is the code for the
            // label at index k of province, so both arrays must stay in the same order.
            String[] optionsText = res.getStringArray(R.array.province);
            String[] optionsValue = res.getStringArray(R.array.provinceValues);
            for (int k = 0; k < optionsValue.length; k++) {
                // If the stored code matches no entry, the label stays blank and provinciaValue
                // stays null, so validation will require the user to pick a province.
                if ((optionsValue[k].equals(user.get("provincia")))) {
                    provincia.setText(optionsText[k]);
                    provinciaValue = (user.get("provincia"));
                    break;
                }
            }

            res = getActivity().getResources();
            // Same lookup for the country, using the parallel nazioni and nazioniValues arrays.
            optionsText = res.getStringArray(R.array.nazioni);
            optionsValue = res.getStringArray(R.array.nazioniValues);
            for (int k = 0; k < optionsValue.length; k++) {
                if ((optionsValue[k].equals(user.get("nazione")))) {
                    nazione.setText(optionsText[k]);
                    nazioneValue = (user.get("nazione"));
                    break;
                }
            }
        } else {
            // Registration mode: the picker opens at today's date.
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // Passes the current date to the picker as "Year", "Month" and "Day" arguments. The
        // fragment is both the constructor listener and the target, so onDateSet receives the
        // result.
        data.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try{
                    Bundle args = new Bundle();
                    args.putInt("Year", mYear);
                    args.putInt("Month", mMonth);
                    args.putInt("Day", mDay);
                    DatePickerDialogFragment dialog = new DatePickerDialogFragment(RegistratiFragment.this);
                    dialog.setArguments(args);
                    dialog.setTargetFragment(RegistratiFragment.this, 0);
                    // The dialog is shown through the child fragment manager of the state
                    // manager's current fragment. Any exception here is swallowed, so a failure
                    // simply leaves no dialog and shows no message.
                    dialog.show(stateManager.getCurFragment().getChildFragmentManager(), "fragment_date_picker");
                }catch (Exception e) {
                }
            }
        });

        // Opens a list dialog built from R.array.sesso; the tapped index picks both the label and
        // the code from the parallel sessoValues array.
        sesso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.ScegliSesso))
                        .setItems(R.array.sesso, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Resources res = getResources();
                                String[] optionsText = res.getStringArray(R.array.sesso);
                                String[] optionsValue = res.getStringArray(R.array.sessoValues);
                                sesso.setText(optionsText[which]);
                                sessoValue = optionsValue[which];
                                // The 'which' argument contains the index position
                                // of the selected item
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        // Opens a list dialog of provinces; the label and code come from the same index of the two
        // parallel province arrays.
        provincia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.ScegliProvincia))
                        .setItems(R.array.province, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Resources res = getResources();
                                String[] optionsText = res.getStringArray(R.array.province);
                                String[] optionsValue = res.getStringArray(R.array.provinceValues);
                                provincia.setText(optionsText[which]);
                                provinciaValue = optionsValue[which];
                                if(which > 0) { // se e' una provincia italiana, nazione italia
                                    // Country is forced to Italy with a fixed label and the code
                                    // "IT"; choosing index 0 leaves the country untouched.
                                    nazione.setText("Italia");
                                    nazioneValue = "IT";
                                }
                                // The 'which' argument contains the index position
                                // of the selected item
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        // Opens a list dialog of countries. Choosing a country other than "IT" can also reset the
        // province, so the two choices stay consistent.
        nazione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.ScegliNazione))
                        .setItems(R.array.nazioni, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Resources res = getResources();
                                    String[] optionsText = res.getStringArray(R.array.nazioni);
                                    String[] optionsValue = res.getStringArray(R.array.nazioniValues);
                                    // The province is reset only when the new country code is not
                                    // "IT" and a province with a code other than "00" is currently
                                    // set; if no province was chosen yet, the country changes
                                    // alone.
                                    if(!optionsValue[which].equals("IT") && provinciaValue != null && !provinciaValue.equals("00")) { // se non e' italia ed e' selezionata una provincia italiana
                                        // seleziono la prima provincia della lista
                                        Resources resP = getResources();
                                        String[] optionsTextP = resP.getStringArray(R.array.province);
                                        String[] optionsValueP = resP.getStringArray(R.array.provinceValues);
                                        // Entry 0 of the parallel province arrays is the one the
                                        // province dialog itself treats as not Italian, so it is
                                        // the fallback here.
                                        provincia.setText(optionsTextP[0]);
                                        provinciaValue = optionsValueP[0];
                                    }
                                    // The country label and code are stored after the possible
                                    // province reset; any exception in this block is swallowed and
                                    // leaves the previous choice in place.
                                    nazione.setText(optionsText[which]);
                                    nazioneValue = optionsValue[which];
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                } catch (Exception e) {
                                }
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        final TextView cons1txt = (TextView) rootView.findViewById(R.id.consenso1txt);
        // Lets each consent text scroll inside its own bounds, which the touch listeners below
        // depend on.
        cons1txt.setMovementMethod(new ScrollingMovementMethod());

        final TextView cons2txt = (TextView) rootView.findViewById(R.id.consenso2txt);
        cons2txt.setMovementMethod(new ScrollingMovementMethod());

        final TextView cons3txt = (TextView) rootView.findViewById(R.id.consenso3txt);
        cons3txt.setMovementMethod(new ScrollingMovementMethod());

        // Edit mode hides the email confirmation and all three consent blocks. Validation skips
        // them, but registrazione still sends cons_indmer and cons_procom from whatever state the
        // hidden radio buttons hold.
        if(fromModifica) {
            email2.setVisibility(View.GONE);
            cons1.setVisibility(View.GONE);
            cons2.setVisibility(View.GONE);
            cons3.setVisibility(View.GONE);
            cons1txt.setVisibility(View.GONE);
            cons2txt.setVisibility(View.GONE);
            cons3txt.setVisibility(View.GONE);
        }

        // A view holds only one OnTouchListener, so this one replaces the keyboard-hiding listener
        // that setupUI put on the scroll view. Touching the outer area lets the parents intercept
        // again, so the page scrolls normally, and returning false leaves the event to the default
        // handling.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View wkmarker_fragment, MotionEvent event) {
                cons1txt.getParent().requestDisallowInterceptTouchEvent(false);
                cons2txt.getParent().requestDisallowInterceptTouchEvent(false);
                cons3txt.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Touching a consent text stops its parent from intercepting the gesture, so the drag
        // scrolls the text rather than the page. This listener also replaces the one set by
        // setupUI, and the scroll view's listener clears the flag again on its next touch.
        cons1txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View wkmarker_fragment, MotionEvent event) {
                cons1txt.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        cons2txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View wkmarker_fragment, MotionEvent event) {
                cons2txt.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        cons3txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View wkmarker_fragment, MotionEvent event) {
                cons3txt.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        ImageButton privacyBtn = (ImageButton) rootView.findViewById(R.id.privacyBtn);
        privacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The privacy popup is shown as a dialog through the parent fragment manager,
                // inside a fresh transaction.
                DialogFragment newFragment = new PopupFragment();
                newFragment.show(getFragmentManager().beginTransaction(), "dialog");
            }
        });

        Button registratiBtn = (Button) rootView.findViewById(R.id.registratiBtn);
        registratiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ValidateData shows its own alert for the first failing field, so the form is
                // submitted only when every check passes.
                if(ValidateData()) {
                    registrazione();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The support action bar may be absent, hence the null check. When it exists, it is
        // restyled with a custom logo view, a black background, no title and a transparent icon.
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    /**
     * Collects the form into the request parameters and sends them, then handles the server result
     * in callbacks. It must only be called after ValidateData has returned true, because it reads
     * the code fields without checking them.
     */
    private void registrazione() {

        // "1" only when the accept radio is checked; a decline or no selection both send "0".
        String cons2value = "0";
        if(cons2ok.isChecked())
            cons2value = "1";

        String cons3value = "0";
        if(cons3ok.isChecked())
            cons3value = "1";

        // costruisco parametri
        List< BasicNameValuePair > params = new ArrayList< BasicNameValuePair >();
        // The "idcinema" value depends only on the Constants.SingleCinema flag.
        params.add(new BasicNameValuePair("idcinema", Constants.SingleCinema ? "0" : "70"));
        params.add(new BasicNameValuePair("nome", nome.getText().toString().trim()));
        params.add(new BasicNameValuePair("cognome", cognome.getText().toString().trim()));
        // The date is sent as the displayed text in day-month-year form, for example "05-03-1990",
        // as produced by updateData or by the prefill.
        params.add(new BasicNameValuePair("data_nascita", data.getText().toString().trim()));
        params.add(new BasicNameValuePair("luogo_nascita", luogo.getText().toString().trim()));
        // Sex, province and country are sent as codes from the value arrays, not as their
        // displayed labels.
        params.add(new BasicNameValuePair("sesso", sessoValue));
        params.add(new BasicNameValuePair("indirizzo", indirizzo.getText().toString().trim()));
        params.add(new BasicNameValuePair("ncivico", civico.getText().toString().trim()));
        params.add(new BasicNameValuePair("cap", cap.getText().toString().trim()));
        params.add(new BasicNameValuePair("citta", citta.getText().toString().trim()));
        params.add(new BasicNameValuePair("provincia", provinciaValue));
        params.add(new BasicNameValuePair("nazione", nazioneValue));
        params.add(new BasicNameValuePair("email", email1.getText().toString().trim()));
        // The password is trimmed before sending, which matches the trimmed length that
        // ValidateData checked.
        params.add(new BasicNameValuePair("pwd", password1.getText().toString().trim()));
        params.add(new BasicNameValuePair("cons_indmer", cons2value));
        params.add(new BasicNameValuePair("cons_procom", cons3value));
        params.add(new BasicNameValuePair("canale", "206"));

        // New accounts go to APIRegistrazione.didRegistrazione, and edits go to
        // APIRegistrazioneUpdate.didModifica with the same parameter list.
        if(!fromModifica) {
            APIRegistrazione api = new APIRegistrazione(getActivity(), new APIRegistrazione.APIRegistrazioneCallback() {
                @Override
                public void onAPIRegistrazioneOk(String result) {
                    if(Constants.DEBUG) Log.d("RegistrazioneOk", result);
                    // Result "0": after the confirmation alert, the OK button starts the silent
                    // activation email request, which pops the screen only when that request
                    // succeeds.
                    if (result.equalsIgnoreCase("0")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMsg0)).setCancelable(false).setTitle(getString(R.string.RegObj0)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                emailActivationRequestSilent();
                                dialog.cancel();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } else if (result.equalsIgnoreCase("1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMsg1)).setCancelable(false).setTitle(getString(R.string.RegObj1)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                getActivity().onBackPressed();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } else if (result.equalsIgnoreCase("10")) {
                        emailActivationRequest();
                    } else {
                        loadError();
                    }
                }

                @Override
                public void onAPIRegistrazioneError(String result) {
                    if(Constants.DEBUG)
                        Log.d("APIRegistrazione", "Error: " + result);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                loadError();
                            }
                        });
                    }
                }
            });
            api.didRegistrazione(params);
        } else {
            APIRegistrazioneUpdate api = new APIRegistrazioneUpdate(getActivity(), new APIRegistrazioneUpdate.APIRegistrazioneUpdateCallback() {
                @Override
                public void onAPIRegistrazioneUpdateOk(String result) {
                    // Only "1" counts as a successful update and pops the screen; any other result
                    // shows RegModError and keeps the form open so the user can retry.
                    if (result.equals("1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMod)).setCancelable(false).setTitle(getString(R.string.Conferma)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                getActivity().onBackPressed();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegModError)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                @Override
                public void onAPIRegistrazioneUpdateError(String result) {
                    if (Constants.DEBUG)
                        Log.d("APIRegistrazioneUpdate", "Error: " + result);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                loadError();
                            }
                        });
                    }
                }
            });
            api.didModifica(params);
        }
    }

    /**
     * Sends the activation email to the trimmed address in email1 and reports the outcome in an
     * alert. Every branch's OK button pops back to the previous screen.
     */
    private void emailActivationRequest() {
        String email = email1.getText().toString().trim();
        APIActivationEmail api = new APIActivationEmail(getActivity(), new APIActivationEmail.APIActivationEmailCallback() {
            @Override
            public void onAPIActivationEmailOk(String result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String AlertMsg = getString(R.string.ErrorGeneral);
                // "WT00005" shows the EmailAttivazione message. Otherwise "WT00002", "WT00003" and
                // "WT00006" map to string resources of the same name, and any other code keeps the
                // ErrorGeneral text.
                if (result.equals("WT00005")) {
                    builder.setMessage(getString(R.string.EmailAttivazione)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            getActivity().onBackPressed();
                        }
                    });
                } else {
                    if (result.equals("WT00005")) {
                        AlertMsg = getString(R.string.WT00005);
                    } else if (result.equals("WT00002")) {
                        AlertMsg = getString(R.string.WT00002);
                    } else if (result.equals("WT00003")) {
                        AlertMsg = getString(R.string.WT00003);
                    } else if (result.equals("WT00006")) {
                        AlertMsg = getString(R.string.WT00006);
                    }
                    builder.setMessage(AlertMsg).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            getActivity().onBackPressed();
                        }
                    });
                }
                final AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public void onAPIActivationEmailError(String result) {
                // On failure the generic server error alert is shown on the UI thread, and the
                // screen is not popped.
                if(Constants.DEBUG) Log.d("Login", "onAPIActivationEmailError");
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        });
        api.sendEmail(email);
    }

    /**
     * Variant used after a successful registration: it shows no alert of its own and pops the
     * screen for any OK result, provided the fragment is still attached.
     */
    private void emailActivationRequestSilent() {
        String email = email1.getText().toString().trim();
        APIActivationEmail api = new APIActivationEmail(getActivity(), new APIActivationEmail.APIActivationEmailCallback() {
            @Override
            public void onAPIActivationEmailOk(String result) {
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onAPIActivationEmailError(String result) {
                if(Constants.DEBUG) Log.d("Login", "onAPIActivationEmailError");
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        });
        api.sendEmail(email);
    }

    /**
     * Recurses through the view tree starting at view, giving every non-EditText view a listener
     * that hides the keyboard. EditTexts are skipped so that tapping a field still opens the
     * keyboard, and returning false lets taps and clicks through.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }

        // If the view is a container, recurse into its children
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * getCurrentFocus() returns null when no view has focus, and the resulting exception is caught
     * and ignored, so the call then has no effect.
     */
    private void hideKeyb() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

        } catch (Exception e){

        }
    }

    /**
     * Shared generic failure alert: it is not cancelable and its only button just closes it, so
     * the form stays as it was.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Turns the zero-based mMonth into a calendar month and zero-pads the day and month; the year
     * is printed as is. For example mDay 5, mMonth 2 and mYear 1990 give "05-03-1990".
     */
    private void updateData() {
        int mMonthCorr = mMonth+1;
        String DayText = "";
        String MonthText = "";
        if( mDay < 10 ){
            DayText = "0"+mDay;
        }else{
            DayText = ""+mDay;
        }
        if( mMonthCorr < 10 ){
            MonthText = "0"+mMonthCorr;
        }else{
            MonthText = ""+mMonthCorr;
        }

        data.setText(DayText + "-" + MonthText + "-" + mYear);
    }

    /**
     * Checks the fields in on-screen order and stops at the first failure, showing a
     * non-cancelable alert and returning false. The alert's OK button focuses the offending
     * EditText, or scrolls to the top for picker fields that cannot take typed input.
     */
    public Boolean ValidateData() {

        // Email format and email confirmation are checked only for new registrations, because in
        // edit mode the email field is locked.
        if(!fromModifica) {
            if (!EMAIL_ADDRESS_PATTERN.matcher(email1.getText().toString().trim()).matches()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegEmail)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        email1.requestFocus();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return false;
            }

            if (!email1.getText().toString().trim().equalsIgnoreCase(email2.getText().toString().trim())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegEmail2)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        email1.requestFocus();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        }

        // The trimmed password must be 2 to 16 characters long; this check runs in both modes, and
        // the edit prefill satisfies it with the stored password.
        if (password1.getText().toString().trim().length() < 2 || password1.getText().toString().trim().length() > 16) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegPass)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    password1.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        if(!fromModifica) {
            // Confirmation is compared after trimming and ignoring case, so "Abc" and "abc" pass;
            // it is skipped in edit mode, where the second field is still visible.
            if (!password1.getText().toString().trim().equalsIgnoreCase(password2.getText().toString().trim())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegPass2)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        password1.requestFocus();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        }

        // Name and surname must be 1 to 50 characters after trimming.
        if (nome.getText().toString().trim().length() < 1 || nome.getText().toString().trim().length() > 50) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegNome)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    nome.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        if (cognome.getText().toString().trim().length() < 1 || cognome.getText().toString().trim().length() > 50) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCognome)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    cognome.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        // Checks the displayed label rather than sessoValue; both are set together by the picker
        // and by the prefill.
        if (sesso.getText().toString().trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegSesso)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    sesso.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        // The date is checked through its label, which stays empty until the picker returns a date
        // or a valid stored date is prefilled.
        if (data.getText().toString().trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegData)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    scroll.scrollTo(0, 0);
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        // Birthplace, street and city allow 1 to 100 trimmed characters; house number and postal
        // code allow 1 to 20.
        if (luogo.getText().toString().trim().length() < 1 || luogo.getText().toString().trim().length() > 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegLuogo)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    luogo.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        if (indirizzo.getText().toString().trim().length() < 1 || indirizzo.getText().toString().trim().length() > 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegIndirizzo)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    indirizzo.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        if (civico.getText().toString().trim().length() < 1 || civico.getText().toString().trim().length() > 20) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCivico)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    civico.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        if (cap.getText().toString().trim().length() < 1 || cap.getText().toString().trim().length() > 20) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCap)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    cap.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        // Province and country are checked through their codes, because their labels are plain
        // TextViews filled only by the pickers or the prefill.
        if (provinciaValue == null || provinciaValue.trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegProvincia)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    scroll.scrollTo(0, 0);
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        if (citta.getText().toString().trim().length() < 1 || citta.getText().toString().trim().length() > 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCitta)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    citta.requestFocus();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        if (nazioneValue == null || nazioneValue.trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegNazione)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    scroll.scrollTo(0, 0);
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        // Consents apply only to new registrations: the first checkbox must be ticked, and the
        // second and third each need either answer chosen.
        if(!fromModifica) {
            if (!cons1.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegCons1)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return false;
            }

            if (!cons2ok.isChecked() && !cons2ko.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegCons2)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return false;
            }

            if (!cons3ok.isChecked() && !cons3ko.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegCons3)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        }

        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        updateData();
    }

    /**
     * These lifecycle overrides only delegate to the superclass and add no behavior.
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
    /**
     * Nothing is added to outState, so mYear, mMonth, mDay and the code fields sessoValue,
     * provinciaValue and nazioneValue are not kept across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
