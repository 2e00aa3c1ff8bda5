package site.priridor.pipocaplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The row of season buttons in SeriesActivity. Each item is R.layout.item_season, whose root is
 * a TextView (or Button) showing "T" + the season number, as in the series titles. The selected
 * season is marked with setSelected and full opacity.
 */
public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.Holder> {
    public interface Listener {
        void onSeason(int season);
    }

    private final Listener listener;
    private final List<Integer> seasons = new ArrayList<>();
    private int selected = -1;

    public SeasonAdapter(Listener listener) {
        this.listener = listener;
    }

    /** Shows the seasons in the set's iteration order. */
    public void setSeasons(Set<Integer> list) {
        seasons.clear();
        if (list != null) seasons.addAll(list);
        notifyDataSetChanged();
    }

    public void selectSeason(int season) {
        selected = season;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_season, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        int season = seasons.get(position);
        holder.label.setText("T" + season);
        boolean isSelected = season == selected;
        holder.itemView.setSelected(isSelected);
        holder.itemView.setAlpha(isSelected ? 1f : 0.6f);
        holder.itemView.setOnClickListener(view -> listener.onSeason(season));
    }

    @Override
    public int getItemCount() { return seasons.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView label;

        Holder(@NonNull View itemView) {
            super(itemView);
            label = (TextView) itemView;
        }
    }
}
