/*
 * Adapts a Playlist to a RecyclerView. The item count and row titles come from the playlist, and
 * the row whose index is the playlist's current one is drawn activated. Each row made in
 * onCreateViewHolder() passes taps and context-menu requests to the two listeners along with the
 * row's adapter position, so the hosting screen decides what happens. Both the playlist and the
 * cache controller can be swapped after construction, and each setter redraws every row.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a list screen: one per track of its playlist, showing the title. A tap opens the
 * track's episode screen and a long press builds the track's context menu, both through the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** A row was tapped. */
    public interface ItemClickListener {
        void openEpisode(int index);
    }

    /** A row was long-pressed: the listener fills the context menu of that track. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row. If it has no row_title TextView, the holder's title
     * is null and onBindViewHolder() skips the text.
     */
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheController cacheController;

    /** The playlist and the cache controller may be null until they are known. */
    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist,
            AudioCacheController cacheController, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged() redraws all rows, because the new list may differ in length and
        // order from the old one.
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /** The track at that index, or null. */
    public AudioItem getItem(int index) {
        // A null playlist counts as empty here and in getItemCount(), so the adapter can be
        // attached before the list has loaded.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured when the holder is
                // built, because a recycled holder gets bound to other positions. RecyclerView
                // returns NO_POSITION (-1) while a layout is pending, so the listener has to
                // accept -1.
                clickListener.openEpisode(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // Same late read of the position as the click handler. The listener checks the
                // index against the playlist before building the menu.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // A missing item sets null text, so a recycled row does not keep an earlier track's
            // title.
            holder.title.setText(item != null ? item.title : null);
        }
        // Activated is always set to true or false, because a recycled view otherwise keeps the
        // highlight of the row it showed before.
        holder.itemView.setActivated(playlist != null && playlist.isCurrent(position));
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused on every bind.
            title = (TextView) itemView.findViewById(R.id.row_title);
        }
    }
}
