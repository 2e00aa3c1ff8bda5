package site.priridor.pipocaplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The episode list of one season in SeriesActivity. Each item is R.layout.item_episode with
 * episodeNumber ("E" + the episode number, or the position from 1 when it has none) and
 * episodeTitle; a tap hands the entry to the listener.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {
    public interface Listener {
        void onOpen(MediaEntry item);
    }

    private final Listener listener;
    private final List<MediaEntry> items = new ArrayList<>();

    public EpisodeAdapter(Listener listener) {
        this.listener = listener;
    }

    /** Replaces the whole list; null clears it. */
    public void setItems(List<MediaEntry> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaEntry item = items.get(position);
        holder.number.setText("E" + (item.episode > 0 ? item.episode : position + 1));
        holder.title.setText(item.name);
        holder.itemView.setOnClickListener(view -> listener.onOpen(item));
    }

    @Override
    public int getItemCount() { return items.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView title;

        Holder(@NonNull View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.episodeNumber);
            title = itemView.findViewById(R.id.episodeTitle);
        }
    }
}
