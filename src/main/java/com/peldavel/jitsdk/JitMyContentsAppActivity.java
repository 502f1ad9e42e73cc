package com.peldavel.jitsdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.peldavel.jitsdk.fragments.JitMyContentsAppFragment;

/**
 * JitMyContentsAppActivity opens the user's YorCode apps directly: the intent extras
 * (companyId, webtic credentials, userNotification, coordinate, toContenuti) are the arguments of the apps screen.
 */
public class JitMyContentsAppActivity extends JitHomeActivity {

    @Override
    protected Fragment createRootFragment(Bundle extras) {
        return new JitMyContentsAppFragment();
    }
}
