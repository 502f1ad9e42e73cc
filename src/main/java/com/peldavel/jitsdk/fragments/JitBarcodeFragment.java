package com.peldavel.jitsdk.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Scans a YorCode QR code (type 0) or a barcode (type 1) with the ZXing scanner and opens its contents.
 */
public class JitBarcodeFragment extends Fragment {

    private static final String TAG = JitBarcodeFragment.class.getSimpleName();
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private FragNavController mFragmentNavigation;
    private DecoratedBarcodeView barcodeView;
    private CircularProgressIndicator progress;
    private int type;
    private boolean searching = false;
    private boolean permissionRequested = false;

    public static JitBarcodeFragment newInstance(int type) {
        return withType(new JitBarcodeFragment(), type);
    }

    static JitBarcodeFragment withType(JitBarcodeFragment fragment, int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View rootView = inflater.inflate(R.layout.fragment_barcode, container, false);

        type = getArguments() != null ? getArguments().getInt("type", 0) : 0;
        searching = false;

        ImageButton back = rootView.findViewById(R.id.barcode_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        progress = rootView.findViewById(R.id.barcode_progress);
        progress.setVisibility(View.GONE);

        List<BarcodeFormat> formats = type == 0 ? Collections.singletonList(BarcodeFormat.QR_CODE)
                : Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);

        barcodeView = rootView.findViewById(R.id.barcode_scanner);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.setStatusText(getString(type == 0 ? R.string.JitScanQRCode : R.string.JitScanBarcode));
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                codeRead(result.getText());
            }
        });

        return rootView;
    }

    private void codeRead(String code) {
        if (searching || code == null || code.isEmpty()) {
            return;
        }
        // barcodes shorter than the limit set by the host app are misreads
        int limit = JitSDK.getInstance(getActivity()).getBarcodeLimit();
        if (type == 1 && limit > 0 && code.length() < limit) {
            return;
        }
        if (Constants.DEBUG) Log.d(TAG, "CODE: " + code);

        searching = true;
        barcodeView.pause();
        progress.setVisibility(View.VISIBLE);
        openTag(this, code, new Runnable() {
            @Override
            public void run() {
                searching = false;
                progress.setVisibility(View.GONE);
                if (isResumed()) {
                    barcodeView.resume();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (!searching) {
                barcodeView.resume();
            }
        } else if (!permissionRequested) {
            permissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (isResumed()) {
                barcodeView.resume();
            }
        } else {
            barcodeView.setStatusText(getString(R.string.JitCameraDenied));
        }
    }

    /**
     * Looks the code up (GetAppContent) and opens the tag's contents; when the code has none,
     * a dialog says so and onFailure runs once it is closed.
     */
    static void openTag(final Fragment fragment, String code, final Runnable onFailure) {
        final FragmentActivity activity = fragment.getActivity();
        final JitSDK jit = JitSDK.getInstance(activity);
        jit.GetAppContent(code, jit.getUserJwt(), new ApiListenerDic() {
            @Override
            public void OnSuccess(final ApiResponseDic result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        Object tag = result.Result.get("Result");
                        Object apps = tag instanceof Map ? ((Map) tag).get("Apps") : null;
                        if (apps instanceof List && !((List) apps).isEmpty()) {
                            jit.getFragmentNavigation().push(JitContentFragment.newInstance(result.Result, false, null, false, null));
                        } else {
                            showNotFound(fragment, onFailure);
                        }
                    }
                });
            }

            @Override
            public void OnFailure(ApiResponseDic result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotFound(fragment, onFailure);
                    }
                });
            }
        });
    }

    private static void showNotFound(Fragment fragment, final Runnable onFailure) {
        if (!fragment.isAdded()) {
            return;
        }
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                onFailure.run();
            }
        };
        builder.message(fragment.getString(R.string.JitTagNotFound))
                .title(fragment.getString(R.string.Error))
                .negativeAction(fragment.getString(R.string.Ok));
        DialogFragment.newInstance(builder).show(fragment.getFragmentManager(), null);
    }
}
