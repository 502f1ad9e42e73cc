package com.peldavel.jitsdk.fragments;

/**
 * The scan screen the home opens on Huawei devices: the same ZXing scanner as JitBarcodeFragment.
 */
public class JitBarcodeZxingFragment extends JitBarcodeFragment {

    /**
     * The cast expects withType to return the same fragment it was given.
     */
    public static JitBarcodeZxingFragment newInstance(int type) {
        return (JitBarcodeZxingFragment) withType(new JitBarcodeZxingFragment(), type);
    }
}
