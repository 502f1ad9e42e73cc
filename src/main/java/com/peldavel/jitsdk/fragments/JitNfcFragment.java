/*
 * Lets the user read an NFC tag while this screen is in front, then opens the code it carries.
 * onCreateView picks a hint or an unavailable message from whether an adapter exists and is
 * enabled. onResume and onPause switch foreground dispatch on and off, so tag intents reach the
 * host activity, which passes them to resolveIntent. resolveIntent takes a code from the first
 * NDEF record, or else the tag id in hex, and hands it to JitBarcodeFragment.openTag. The
 * searching flag is set before that call and cleared by its completion Runnable, so further tags
 * are dropped while one is being opened.
 */
package com.peldavel.jitsdk.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.Constants;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a YorCode NFC tag while in the foreground (the host activity hands the tag intent to
 * resolveIntent) and opens its contents.
 */
public class JitNfcFragment extends Fragment {

    private static final String TAG = JitNfcFragment.class.getSimpleName();

    private NfcAdapter nfcAdapter;
    private TextView message;
    private CircularProgressIndicator progress;
    /**
     * True from the moment a code is handed to openTag until its completion Runnable runs;
     * resolveIntent ignores every intent in that time.
     */
    private boolean searching = false;

    /**
     * Builds the fragment with the given number kept in its arguments under the key "instance".
     */
    public static JitNfcFragment newInstance(int instance) {
        JitNfcFragment fragment = new JitNfcFragment();
        Bundle args = new Bundle();
        args.putInt("instance", instance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the host activity to portrait each time this view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View rootView = inflater.inflate(R.layout.fragment_nfc, container, false);

        ImageButton back = rootView.findViewById(R.id.nfc_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        message = rootView.findViewById(R.id.nfc_message);
        progress = rootView.findViewById(R.id.nfc_progress);
        // A new view starts idle: no spinner and no code being opened.
        progress.setVisibility(View.GONE);
        searching = false;

        // getDefaultAdapter returns null on a device without NFC, and every later use of
        // nfcAdapter checks for that.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        message.setText(nfcAdapter != null && nfcAdapter.isEnabled() ? R.string.JitNfcHint : R.string.JitNfcUnavailable);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // tag intents go to the host activity (onNewIntent) while this screen is shown
        if (nfcAdapter != null) {
            // SINGLE_TOP makes the system deliver the tag to the running activity through
            // onNewIntent instead of starting a new one.
            Intent intent = new Intent(getActivity(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From API 31 a PendingIntent must state its mutability; it is mutable so the system
            // can add the tag extras to it.
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, flags);
            // Null filters and tech lists ask for every tag while the activity is in the
            // foreground.
            nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Dispatch is turned off before the activity leaves the foreground, mirroring
            // onResume.
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }

    /**
     * Reads the code of the tag (the first NDEF text or URI record, else the tag id) and opens its contents.
     */
    public void resolveIntent(Intent intent) {
        String action = intent.getAction();
        // Only the three NFC discovery actions are handled, and none while an earlier code is
        // still being opened.
        if (searching || !(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))) {
            return;
        }

        String code = null;
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null && messages.length > 0) {
            // Only the first record of the first message is read.
            NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
            if (records.length > 0) {
                code = readRecord(records[0]);
            }
        }
        // With no code from NDEF, the tag id is used instead: each byte becomes two upper-case hex
        // digits, so the bytes 0x04 0xA2 give "04A2".
        if (code == null) {
            byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            if (id != null) {
                StringBuilder hex = new StringBuilder();
                for (byte b : id) {
                    hex.append(String.format("%02X", b));
                }
                code = hex.toString();
            }
        }
        // Returns quietly when nothing could be read or the fragment is no longer attached, since
        // openTag and the progress view need it.
        if (code == null || code.isEmpty() || !isAdded()) {
            return;
        }
        if (Constants.DEBUG) Log.d(TAG, "CODE: " + code);

        // The flag and spinner are set before openTag, so a tag that arrives during the open is
        // dropped; the Runnable resets both.
        searching = true;
        progress.setVisibility(View.VISIBLE);
        JitBarcodeFragment.openTag(this, code, new Runnable() {
            @Override
            public void run() {
                searching = false;
                progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Decodes one record. A well-known Text record yields its text without the status byte and
     * language code. A record that converts to a URI yields that URI. Anything else yields the raw
     * payload read as UTF-8.
     */
    private static String readRecord(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // status byte: bit 7 UTF-16, bits 0-5 length of the language code
            Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
            int languageLength = payload[0] & 0x3F;
            // Example: status byte 0x02 means UTF-8 with a two-byte language code, so for a 9-byte
            // payload the text is the 6 bytes starting at offset 3.
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
        }
        if (record.toUri() != null) {
            return record.toUri().toString();
        }
        return new String(payload, Charset.forName("UTF-8"));
    }
}
