/*
 * Shows the track-info dialog for one audio item without any metadata: title and description come
 * from the item, artist, album, year and comment are left blank, and the analytics event is
 * labelled as an error.
 */
package teldedor.radiovietnam;

final class Podcast6569$17 implements Runnable {
    final Podcast6569 podcast;
    final AudioItem audioItem;

    Podcast6569$17(Podcast6569 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast6569.access$4700(this.podcast);
        Podcast6569.access$4900(this.podcast);
        this.podcast.infoTitle = this.audioItem.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoComment = "";
        this.podcast.infoDescription = this.audioItem.description;
        Podcast6569.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
