// Stand-in for jakelee's Vidsta (OnBackCalledListener), not served for an AndroidX build.
package uk.co.jakelee.vidsta.listeners;

public interface OnBackCalledListener
{
    void onBackCalled();
}
