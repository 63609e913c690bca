/*
 * Plays one Item's stream full screen in a VideoView with the standard media controller.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

/**
 * Plays the stream of the video given under EXTRA_ITEM.
 */
public class VideoStreamActivity extends BaseShareboxActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Item item = getIntent().getParcelableExtra("EXTRA_ITEM");
        videoView = new VideoView(this);
        setContentView(videoView);
        setTitle(item.name);
        videoView.setMediaController(new MediaController(this));
        // The URL comes from item.stream, and the headers from computeHeaders are sent with the
        // player's requests for it.
        videoView.setVideoURI(Uri.parse(item.stream), getShareBoxApplication().getAdvHttpRequester().computeHeaders());
        // Calling start before the stream is prepared only asks for playback; it begins once the
        // stream is ready.
        videoView.start();
    }
}
