// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding), which no reachable
// registry serves. stripe-android's generated *Binding classes implement it, and its PaymentMethodsActivity,
// PaymentFlowActivity and PaymentAuthWebViewActivity do not load without it.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding
{
    @NonNull
    View getRoot();
}
