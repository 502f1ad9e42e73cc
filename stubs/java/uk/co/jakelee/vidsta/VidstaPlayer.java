// Stand-in for jakelee's Vidsta (VidstaPlayer), which no reachable registry serves for an AndroidX
// build (it is built on android.support). Video playback is not rebuilt: the view takes its source and
// listeners and plays nothing, so no listener is ever called.
package uk.co.jakelee.vidsta;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

import uk.co.jakelee.vidsta.listeners.OnBackCalledListener;
import uk.co.jakelee.vidsta.listeners.VideoStateListeners;

public class VidstaPlayer extends FrameLayout
{
    public VidstaPlayer(Context context)
    {
        super(context);
    }

    public VidstaPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setVideoSource(Uri uri, Map<String, String> headers)
    {
    }

    public void setVideoSource(String path)
    {
    }

    public void stop()
    {
    }

    public void onLayoutDestroyed()
    {
    }

    public void setOnBackCalled(OnBackCalledListener listener)
    {
    }

    public void setOnVideoStartedListener(VideoStateListeners.OnVideoStartedListener listener)
    {
    }

    public void setOnVideoBufferingListener(VideoStateListeners.OnVideoBufferingListener listener)
    {
    }

    public void setOnVideoErrorListener(VideoStateListeners.OnVideoErrorListener listener)
    {
    }

    public void setOnVideoFinishedListener(VideoStateListeners.OnVideoFinishedListener listener)
    {
    }
}
