package com.lantaro.ib;

/**
 * Fills the outer instance's track info fields from a lookup result, then shows dialog 2.
 */
final class Audio616149$17 implements DialogCallback {
    final /* synthetic */ Audio616149 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio616149$17(final Audio616149 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null; this.this$0.itemInfo = null;
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            final Audio616149 this$0 = this.this$0;
            final String trackInfoArtist = "";
            this$0.trackInfoAlbum = trackInfoArtist;
            this.this$0.trackInfoArtist = trackInfoArtist;
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not the lookup returned data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog, so the dialog sees the flag already on.
        this.this$0.showingTrackInfo = true;
        
        this.this$0.showDialog(2);
    }
}
