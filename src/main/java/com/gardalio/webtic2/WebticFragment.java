/*
 * Shows the signed-in user's account screen and its actions. onCreateView tints the icons, wires
 * the buttons and starts a registration-data request; that request's callback fills the profile
 * views on the UI thread and keeps the returned map so the edit button can pass it on.
 * onViewCreated then styles the status bar and the action bar. Logout, a successful account
 * disable and the back choice after a failed load all end the same way: the state manager is
 * marked not logged and the current container is replaced by a LoginFragment flagged fromWebtic,
 * passing false where the edit and orders screens pass true.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIDisableLogin;
import com.gardalio.helper.api.APIGetDatiIscrizione;

import java.util.HashMap;

/**
 * Runs inside a BaseContainerFragment parent, so every screen change goes through the container
 * stored in the state manager rather than through this fragment's own fragment manager.
 */
public class WebticFragment extends Fragment{

    private View rootView;
    private boolean loaded=false;
    
    private Button modifica, ordini;
    private ImageView logout, trash;
    private TextView title, welcome;
    private ActionBar actionBar;

    /**
     * Map from the last successful registration-data response, keyed by names such as nome,
     * cognome, sesso, datanascita, citta, cap, provincia and nazione; it stays null until that
     * response arrives, so pressing edit earlier passes null.
     */
    private HashMap<String,String> user = null;

    /**
     * Application-wide state taken from the DataManager application context; it holds the login
     * flag, the stored credentials and the current container fragment.
     */
    private MyStateManager stateManager;
    
    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webtic, container, false);
        setHasOptionsMenu(false);
        // The options menu is switched off first and then the activity is asked to rebuild its
        // menu, so this screen shows no menu items.
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        // Registers the parent as the current container so that later replaceFragment calls,
        // including those made from dialogs and callbacks, swap content inside it; the cast throws
        // if the parent is not a BaseContainerFragment.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        logout = (ImageView) rootView.findViewById(R.id.logout);
        Drawable logoutDrawable = getResources().getDrawable(R.drawable.logout);
        // The state manager returns a drawable recolored with the primary color, and that returned
        // drawable is the one displayed.
        Drawable newLogoutDrawable=stateManager.setPrimaryDrawableColor(getActivity(),logoutDrawable);
        logout.setImageDrawable(newLogoutDrawable);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is cleared here; logout only opens a confirmation dialog and acts on its
                // answer.
                logout();
            }
        });

        trash = (ImageView) rootView.findViewById(R.id.trash);
        Drawable trashDrawable = getResources().getDrawable(R.drawable.icon_trash);
        Drawable newTrashDrawable=stateManager.setPrimaryDrawableColor(getActivity(),trashDrawable);
        trash.setImageDrawable(newTrashDrawable);
        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog cannot be dismissed by tapping outside; the Si answer sits on the
                // negative button and starts the account disable, while No on the neutral button
                // only closes it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.CancAccountMsg))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Conferma))
                        .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                doCancellaAccount();

                            }
                        })
                        .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();



            }
        });

        // Left as laid out here; refreshAction fills it once the user data arrives.
        welcome = (TextView) rootView.findViewById(R.id.welcome);


        modifica = (Button) rootView.findViewById(R.id.modifica);
        modifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Reuses the registration screen in edit mode: the modifica flag switches its
            // behaviour and the fetched user map travels as a serializable HashMap.
            Fragment fragment=new RegistratiFragment();
                Bundle bundle=new Bundle();
                bundle.putBoolean("modifica",true);
                bundle.putSerializable("user",user);
                fragment.setArguments(bundle);
                stateManager.getCurFragment().replaceFragment(fragment,true);
            }
        });

        ordini = (Button) rootView.findViewById(R.id.consulta);
        ordini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment=new StoricoOrdiniFragment();
                stateManager.getCurFragment().replaceFragment(fragment,true);
            }
        });

        // The request starts before rootView is returned, but rootView is already assigned, so its
        // callback can look up the profile views through it.
        refreshAction();

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setStatusBarColor exists only from API level 21, hence the version check; older devices
        // keep their default status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.WebticBlack));
        }

        // Assumes the host is an AppCompatActivity; the action bar itself may still be null, which
        // the next check allows for.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(false);

            // The home icon looked up below lives inside this custom layout, so it must be set
            // before that lookup.
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            // The white home shortcut is shown only when this build flag is on; otherwise it keeps
            // its layout visibility.
            if (Constants.HaveHome){
                ImageView imageViewHome;
                imageViewHome = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarHome);
                Drawable drawableHome=imageViewHome.getDrawable();
                int colorHome=getActivity().getResources().getColor(R.color.white);
                stateManager.setDrawableColor(getActivity(),drawableHome,colorHome);
                imageViewHome.setVisibility(View.VISIBLE);
                imageViewHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Assumes the host activity is MainActivity, which provides showHome.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.showHome();
                    }
                });

            }
        }
    }

    
    /**
     * Requests the full registration data and fills the profile views from the response; the retry
     * button in loadError calls it again, so it can run several times over the same views.
     */
    private void refreshAction() {



        APIGetDatiIscrizione api = new APIGetDatiIscrizione(getActivity(), new APIGetDatiIscrizione.APIGetDatiIscrizioneCallback() {
            @Override
            public void onAPIGetDatiIscrizioneOk(final HashMap<String, String> user) {

                // getActivity() returns null once the fragment is detached, and then the response
                // is dropped without touching any view.
                if (getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Stored before any field is shown, so the edit button sees the new
                            // map even if filling a later field throws.
                            WebticFragment.this.user = user;

                            // The welcome line changes only when both names are present and
                            // non-null; with nome A and cognome B it shows the welcome string
                            // followed by a bold "A B" rendered from HTML.
                            if (user!=null && user.containsKey("nome") && user.containsKey("cognome")) {
                                if (user.get("nome") != null && user.get("cognome") != null) {
                                    welcome.setText(Html.fromHtml(getString(R.string.Benvenuto) + " <b>" + user.get("nome") + " " + user.get("cognome") + "</b>"));
                                }
                            }


                            TextView email = (TextView) rootView.findViewById(R.id.email);
                            // The email comes from the username kept in the state manager, not
                            // from the response map.
                            email.setText(stateManager.getUsername());

                            TextView sesso=(TextView) rootView.findViewById(R.id.sesso);
                            // Exactly "M" maps to the male label and any other non-blank value
                            // maps to the female label; a missing or blank value clears the text.
                            if (user.get("sesso")!=null && !user.get("sesso").trim().equals("")) {
                                sesso.setText(user.get("sesso").equals("M")?getString(R.string.Maschio):getString(R.string.Femmina));
                            } else
                            {
                                sesso.setText("");
                            }

                            // yyyyMMdd shown as dd/MM/yyyy; 20000101 is treated as not set
                            TextView datanascita=(TextView) rootView.findViewById(R.id.datanascita);
                            if (!user.get("datanascita").equals("") && user.get("datanascita").length()==8 && !user.get("datanascita").equals("20000101")) {
                                // substring(6, 8) is the day, (4, 6) the month and (0, 4) the
                                // year; a value of any other length leaves the view as it was.
                                datanascita.setText(user.get("datanascita").substring(6, 8) + "/" + user.get("datanascita").substring(4, 6) + "/" + user.get("datanascita").substring(0, 4));
                            }

                            TextView citta=(TextView) rootView.findViewById(R.id.citta);
                            // City and postal code are copied as received; a missing key gives
                            // null, which leaves the view empty.
                            citta.setText(user.get("citta"));


                            TextView cap=(TextView) rootView.findViewById(R.id.cap);
                            cap.setText(user.get("cap"));

                            TextView provincia=(TextView) rootView.findViewById(R.id.provincia);
                            TextView nazione=(TextView) rootView.findViewById(R.id.nazione);



                            // Two parallel arrays: provinceValues holds codes and province holds
                            // the label at the same index; the first code matching the response
                            // sets the label, and no match leaves the view unchanged.
                            String[] provinceData=getActivity().getResources().getStringArray(R.array.province);
                            String[] provinceValues=getActivity().getResources().getStringArray(R.array.provinceValues);
                            for (int i=0;i<provinceValues.length;i++) {
                                String code=provinceValues[i];
                                if (code.equals(user.get("provincia"))) {
                                    provincia.setText(provinceData[i]);
                                    break;
                                }
                            }

                            // Same lookup for the country, with nazioniValues holding codes and
                            // nazioni holding labels at the same index.
                            String[] nazioniData=getActivity().getResources().getStringArray(R.array.nazioni);
                            String[] nazioniValues=getActivity().getResources().getStringArray(R.array.nazioniValues);
                            for (int i=0;i<nazioniValues.length;i++) {
                                String code=nazioniValues[i];
                                if (code.equals(user.get("nazione"))) {
                                    nazione.setText(nazioniData[i]);
                                    break;
                                }
                            }

                        }
                    });
                }
            }

            @Override
            public void onAPIGetDatiIscrizioneError(final String error) {

                if (getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }

            }
        });


        // Only starts the request; results arrive through the callbacks defined above.
        api.getFullData();






    }

    /**
     * Asks the server to disable the login with the stored username and password. On success the
     * Ok button signs the user out locally and opens the login screen; on error the dialog just
     * closes and the session stays as it was.
     */
    private void doCancellaAccount(){

        APIDisableLogin api = new APIDisableLogin(getActivity(), new APIDisableLogin.APIDisableLoginCallback() {
            @Override
            public void onAPIDisableLoginOk(String messaggio) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.AccuDisableOk))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Conferma))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // The login flag is cleared before the screen change, so the login
                                // screen starts from a signed-out state.
                                stateManager.setIsLogged(false);
                                Fragment fragment=new LoginFragment();
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("fromWebtic",true);
                                fragment.setArguments(bundle);
                                // Passes false here, whereas the edit and orders screens are
                                // opened with true.
                                stateManager.getCurFragment().replaceFragment(fragment,false);

                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public void onAPIDisableLoginError(String messaggio) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.AccuDisableError))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        api.disableLogin(stateManager.getUsername(),stateManager.getPassword());





    }


    /**
     * Offers two ways out of a failed load: Ok signs the user out and opens the login screen,
     * while Retry closes the dialog and runs refreshAction again with the views already in place.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        stateManager.setIsLogged(false);
                        Fragment fragment=new LoginFragment();
                        Bundle bundle=new Bundle();
                        bundle.putBoolean("fromWebtic",true);
                        fragment.setArguments(bundle);

                        stateManager.getCurFragment().replaceFragment(fragment,false);

                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();




    }



    /**
     * Asks for confirmation first; only the Si answer clears the login flag and opens the login
     * screen, and No just closes the dialog.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.LogoutMessage))
                .setCancelable(false)
                .setTitle(getString(R.string.Logout))
                .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        stateManager.setIsLogged(false);
                        Fragment fragment=new LoginFragment();
                        Bundle bundle=new Bundle();
                        bundle.putBoolean("fromWebtic",true);
                        fragment.setArguments(bundle);
                        stateManager.getCurFragment().replaceFragment(fragment,false);

                    }
                })
                .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();


    }


    /**
     * These lifecycle overrides only forward to the superclass and add no behaviour of their own.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
