// Stand-in for jakelee's Vidsta (VideoStateListeners), not served for an AndroidX build: the player's
// callbacks that the app sets.
package uk.co.jakelee.vidsta.listeners;

import uk.co.jakelee.vidsta.VidstaPlayer;

public class VideoStateListeners
{
    public interface OnVideoStartedListener
    {
        void OnVideoStarted(VidstaPlayer player);
    }

    public interface OnVideoBufferingListener
    {
        void OnVideoBuffering(VidstaPlayer player, int percent);
    }

    public interface OnVideoErrorListener
    {
        void OnVideoError(int what, int extra);
    }

    public interface OnVideoFinishedListener
    {
        void OnVideoFinished(VidstaPlayer player);
    }
}
