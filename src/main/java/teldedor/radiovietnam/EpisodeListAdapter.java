/*
 * Binds the tracks of a Playlist to RecyclerView rows. Each bind reads the track from the
 * playlist. It takes the stored position and cache status from the optional AudioCacheController,
 * and the playlist's own playbackState and current index to choose the status text and the
 * highlight. Views the row layout lacks stay null and are skipped, and empty text hides a view.
 * Clicks and long presses pass the holder's adapter position back to the screen's listeners.
 * setPlaylist and setCacheController redraw every row.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of an episode list. A row shows the episode's title, date and description, its status
 * and stored position from the cache controller, and the current track highlighted with its
 * player state. A click and a long press go to the screen; the screen fills the context menu.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {

    /** Hears a click on a row. */
    public interface OnItemClickListener {
        /** @param position the row's adapter position; -1 when the row is no longer bound */
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row; a choice then reaches the Activity's onContextItemSelected. */
    public interface OnItemContextMenuListener {
        /** @param position the row's adapter position; -1 when the row is no longer bound */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; any of the five episode TextViews may be absent from it.
     */
    private final int rowLayoutResId;
    /** A light tint of the theme colour, behind the current track's row. */
    private final int highlightColor;
    private Playlist playlist;
    private AudioCacheController cacheController;

    /**
     * @param cacheController may be null: rows then show no status or stored position
     * @param rowLayoutResId the row layout; the views it lacks are left out
     */
    public EpisodeListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist,
            AudioCacheController cacheController, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayoutResId = rowLayoutResId;
        // An alpha of 0x30 out of 255, about 19% opacity, over the theme colour.
        highlightColor = ColorUtils.setAlphaComponent(AppUtils.getThemeColor(context), 0x30);
    }

    /** Shows another playlist, or none, and redraws. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Takes the controller the rows read their status from, or null for none, and redraws. */
    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /** @return the AudioItem at position, or null without a playlist or out of its range */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so no row is ever bound against a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Only the playlist's cursor decides the highlight; for that row the player state takes
        // the place of the cache status.
        boolean current = position == playlist.getCurrentIndex();
        int progress = cacheController != null ? cacheController.getProgress(item.uri) : -1;
        setText(holder.title, item.title);
        setText(holder.date, relativeDate(item.date));
        setText(holder.description, item.description);
        setText(holder.status, statusText(item.uri, current));
        // A stored position of 0 or -1 shows nothing; 65000 ms shows "1:05".
        setText(holder.progress, progress > 0 ? FormatUtils.formatTime(progress) : "");
        // Holders are reused, so the background is always set: 0 (transparent) clears a tint left
        // from an earlier bind as the current row.
        holder.itemView.setBackgroundColor(current ? highlightColor : 0);
    }

    /** The date relative to now; a date that cannot be read as given, and "" for none. */
    private static String relativeDate(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        Date date = DateParser.parse(text);
        // Text that no pattern reads is shown as it came rather than hidden.
        if (date == null) {
            return text;
        }
        // A minute is the smallest unit shown; the flags abbreviate the unit and month names.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }

    /**
     * The current track's player state while it plays, pauses or prepares; otherwise the cache
     * status, blank for NONE, STOPPED and READY.
     */
    private String statusText(String uri, boolean current) {
        // The state stored on the playlist by the screens, so it is only as fresh as their last
        // update.
        AudioService.PlaybackState state = playlist.playbackState;
        if (current && state == AudioService.PlaybackState.Playing) {
            return context.getString(R.string.status_playing);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            return context.getString(R.string.status_paused);
        } else if (current && state == AudioService.PlaybackState.Preparing) {
            return context.getString(R.string.buffering);
        }
        CacheItem.CacheStatus status = cacheController != null ? cacheController.getStatus(uri) : CacheItem.CacheStatus.NONE;
        // STOPPED and READY show nothing, so a row names only states such as queued, downloading,
        // downloaded or error.
        if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
            return "";
        }
        return status.getDisplayText(context);
    }

    /** Shows text in view, or hides the view when text is empty; a view the row lacks is skipped. */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // GONE rather than INVISIBLE, so an empty field takes no space in the row.
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /** One row; a click or long press reports the row's current adapter position. */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView description;
        final TextView status;
        final TextView progress;

        RowHolder(View itemView) {
            super(itemView);
            // findViewById returns null for an id the layout lacks, and setText then skips that
            // field.
            title = (TextView) itemView.findViewById(R.id.episode_title);
            date = (TextView) itemView.findViewById(R.id.episode_date);
            description = (TextView) itemView.findViewById(R.id.episode_description);
            status = (TextView) itemView.findViewById(R.id.episode_status);
            progress = (TextView) itemView.findViewById(R.id.episode_progress);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the position at click time rather than keeping the bound one, so a row moved
            // by a later change reports where it is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen builds the menu; the holder supplies only the position of the row
            // pressed.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
