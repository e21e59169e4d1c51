package com.lantaro.ib;

/**
 * Shows track info using only the item's title and description; every other field is cleared.
 */
final class Audio616149$18 implements Runnable {
    final /* synthetic */ Audio616149 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio616149$18(final Audio616149 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null; this.this$0.itemInfo = null;
        
        this.this$0.trackInfoTitle = this.item.title;
        final Audio616149 this$0 = this.this$0;
        final String s = "";
        // Description is cleared here and then set from the item below, so the item's description
        // is what shows.
        this$0.trackInfoShoutcast = (this$0.trackInfoDescription = s);
        this.this$0.trackInfoAlbum = (this$0.trackInfoArtist = s);
        this.this$0.trackInfoYear = s;
        this.this$0.trackInfoShoutcast = s;
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog, as in the lookup callback.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
