/*
 * Binds each position to the Playlist it holds, so a new playlist needs setPlaylist, which
 * refreshes every row. onCreateViewHolder attaches listeners once per holder. They look up the
 * holder's adapter position when the event fires, so rows keep working after recycling or moves.
 * Only the row the playlist reports as current is activated and shows the playlist's playback
 * state.
 */
package os.useful.nostalgia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a track list, one per playlist item: title, description, and on the playlist's
 * current track its playback state. A tap goes to the ItemClickListener; a long press opens the
 * row's context menu, which the ItemMenuListener fills, so its choices reach the activity's
 * onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's three text views so binding does not search the layout each time. rowLayout
     * must contain track_row_title, track_row_description and track_row_state.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            state = (TextView) row.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * Layout resource inflated for every row.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener,
                            ItemMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebuilds every row, because any item or the current index may have changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when there is no playlist; any other position goes to Playlist.getItem
        // unchecked.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, so the RecyclerView adds the row itself with its own layout
        // params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at creation, because the holder may now
                // show another item. It is NO_POSITION while the row is being removed or the data
                // refreshed.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null)
                    clickListener.onItemClick(position);
            }
        });
        // With a context menu listener set, a long press shows the row's context menu; its
        // items are dispatched to the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Same position lookup as for clicks, so the menu is built for the item the row
                // shows now.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null)
                    menuListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears the text instead of leaving a recycled row's old title.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty description hides its view so the row has no blank line.
        holder.description.setVisibility(description != null && description.length() > 0 ?
                View.VISIBLE : View.GONE);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Set on every bind, both true and false, because holders are reused between current and
        // other rows.
        holder.itemView.setActivated(current);
        if (current) {
            holder.state.setText(stateName(playlist.state));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Hidden on other rows so a recycled holder does not keep an old state.
            holder.state.setVisibility(View.GONE);
        }
    }

    private static int stateName(AudioService.PlaybackState state) {
        // Any state other than Preparing, Playing or Paused shows as stopped.
        switch (state) {
            case Preparing:
                return R.string.track_state_preparing;
            case Playing:
                return R.string.track_state_playing;
            case Paused:
                return R.string.track_state_paused;
            default:
                return R.string.track_state_stopped;
        }
    }
}
