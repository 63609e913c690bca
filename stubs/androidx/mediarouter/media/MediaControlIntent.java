// Stand-in for androidx.mediarouter's MediaControlIntent, which no registry serves here: the remote playback category and action.
package androidx.mediarouter.media;

public final class MediaControlIntent {

    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
    public static final String ACTION_PLAY = "android.media.intent.action.PLAY";

    private MediaControlIntent() {
    }
}
