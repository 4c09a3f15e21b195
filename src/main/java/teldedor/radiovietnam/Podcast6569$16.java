/*
 * Fills the podcast's track-info fields once metadata for one audio item arrives, then replaces
 * dialog 3 with dialog 2 and records a "Show Track Info" analytics event. Title and description
 * always come from the item, never from the metadata.
 */
package teldedor.radiovietnam;

final class Podcast6569$16 implements MetadataCallback {
    final Podcast6569 podcast;
    final AudioItem audioItem;

    Podcast6569$16(Podcast6569 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.podcast.removeDialog(3);
        Podcast6569.access$4700(this.podcast);
        this.podcast.infoTitle = this.audioItem.title;
        // A null result still opens the info dialog, with artist, album and year blank.
        if (trackMetadata != null) {
            this.podcast.infoArtist = trackMetadata.artist;
            this.podcast.infoAlbum = trackMetadata.album;
            this.podcast.infoYear = trackMetadata.year;
        } else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoYear = "";
        }
        // The comment field is cleared on both paths.
        this.podcast.infoComment = "";
        this.podcast.infoDescription = this.audioItem.description;
        Podcast6569.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast6569.access$4900(this.podcast);
        this.podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
