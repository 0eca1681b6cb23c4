package com.fendanor.ghostsoundsoffline;

final class Audio533215TaskListener implements ResultListenerHolder.ResultListener {

    final Audio533215 activity;
    final AudioItem item;

    Audio533215TaskListener(Audio533215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata meta) {
        activity.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String html, int status) {
        // Only error codes -3 and -1 keep the returned HTML; other failures are ignored.
        if (status == -3 || status == -1)
            activity.lastBadHtml = html;
    }
}
