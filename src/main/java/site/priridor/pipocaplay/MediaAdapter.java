/*
 * Binds a list of MediaEntry to poster or channel cards in a RecyclerView. The Mode fixed at
 * construction sets each card's size when the view is created, with smaller sizes on mobile
 * devices. Binding fills the title, live badge and Glide image, and shows a heart that reads and
 * toggles FavoritesStore for the current playlist, then runs the optional favoritesChanged
 * callback. A card click goes to Listener.onOpen, and focus enlarges and raises the card.
 */
package site.priridor.pipocaplay;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

/** Adaptador de pôsteres/canais com foco, Glide e favoritos. */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {
    /**
     * HOME modes give fixed-width cards that fill the row height; the other modes fill the width
     * with a fixed height per mode.
     */
    public enum Mode { HOME, HOME_LIVE, GRID, GRID_LIVE, SEARCH }

    public interface Listener {
        void onOpen(MediaEntry item);
    }

    private final Mode mode;
    private final Listener listener;
    private final List<MediaEntry> items = new ArrayList<>();
    /** Chamado quando um favorito é salvo/removido. */
    private Runnable favoritesChanged;

    public MediaAdapter(Mode mode, Listener listener) {
        this.mode = mode;
        this.listener = listener;
        // Ids come from getItemId, so RecyclerView can match cards across full refreshes.
        setHasStableIds(true);
    }

    public void setFavoritesChanged(Runnable favoritesChanged) {
        this.favoritesChanged = favoritesChanged;
    }

    /**
     * The entries are copied rather than kept by reference; null simply clears the adapter, and
     * every call redraws the whole list.
     */
    public void setItems(List<MediaEntry> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list.
     */
    public List<MediaEntry> snapshot() { return new ArrayList<>(items); }

    @Override
    public long getItemId(int position) {
        MediaEntry item = items.get(position);
        // The id is the hash of "type|id|name", e.g. "live|12|News".hashCode().
        return (item.type + "|" + item.id + "|" + item.name).hashCode();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
        int width;
        int height;
        switch (mode) {
            case HOME:
            case HOME_LIVE:
                // Example at density 2 before layout: a width of 0 is at most 1200px, so with a
                // 1920px screen available = max(1800, 1920 − 440) = 1800.
                int available = parent.getWidth();
                int screenWidth = parent.getResources().getDisplayMetrics().widthPixels;
                // Largura ainda pequena ou não medida: estima a partir da largura da tela.
                if (available <= dp(parent, 600)) available = Math.max(dp(parent, 900), screenWidth - dp(parent, 220));
                // Five cards per row after 44dp of padding, never narrower than 175dp; for 1800px
                // at density 2, (1800 − 88) / 5 = 342 is raised to 350.
                width = Math.max(dp(parent, 175), (available - dp(parent, 44)) / 5);
                height = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            case GRID_LIVE:
                width = ViewGroup.LayoutParams.MATCH_PARENT; height = dp(parent, 145);
                break;
            case SEARCH:
                width = ViewGroup.LayoutParams.MATCH_PARENT; height = dp(parent, 225);
                break;
            case GRID:
            default:
                width = ViewGroup.LayoutParams.MATCH_PARENT; height = dp(parent, 245);
                break;
        }
        // Mobile sizes replace those chosen above for every mode.
        if (ImpactusDevice.isMobile(parent.getContext())) {
            // Celular: cartões compactos.
            switch (mode) {
                case HOME:
                case HOME_LIVE:
                    width = dp(parent, 108); height = ViewGroup.LayoutParams.MATCH_PARENT; break;
                case GRID_LIVE:
                    width = ViewGroup.LayoutParams.MATCH_PARENT; height = dp(parent, 128); break;
                case SEARCH:
                case GRID:
                    width = ViewGroup.LayoutParams.MATCH_PARENT; height = dp(parent, 167); break;
                default:
                    break;
            }
        }
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, height);
        int margin = dp(parent, 4);
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaEntry item = items.get(position);
        holder.title.setText(item.name);
        holder.liveBadge.setVisibility(item.isLive() ? View.VISIBLE : View.GONE);
        // Holders are recycled, so the favorite state is read again from the store on every bind.
        boolean favorite = FavoritesStore.contains(
                holder.itemView.getContext(), PlaylistManager.current(holder.itemView.getContext()), item);
        holder.favorite.setText(favorite ? "♥" : "♡");
        holder.favorite.setTextColor(favorite ? 0xFFFF6B7A : 0xFFFFFFFF);
        holder.favorite.setContentDescription(holder.itemView.getContext().getString(
                favorite ? R.string.remove_favorite : R.string.add_favorite));
        // The listener is reset on each bind so it toggles this position's item; the heart is
        // updated in place without notifying the adapter, and any running pop animation is
        // cancelled before it replays from 0.83 to full size.
        holder.favorite.setOnClickListener(view -> {
            boolean saved = FavoritesStore.toggle(
                    view.getContext(), PlaylistManager.current(view.getContext()), item);
            holder.favorite.setText(saved ? "♥" : "♡");
            holder.favorite.setTextColor(saved ? 0xFFFF6B7A : 0xFFFFFFFF);
            holder.favorite.setContentDescription(view.getContext().getString(
                    saved ? R.string.remove_favorite : R.string.add_favorite));
            holder.favorite.animate().cancel();
            holder.favorite.setScaleX(0.83f); holder.favorite.setScaleY(0.83f);
            holder.favorite.animate().scaleX(1f).scaleY(1f).setDuration(170).start();
            Toast.makeText(view.getContext(), saved
                    ? R.string.favorite_added : R.string.favorite_removed, Toast.LENGTH_SHORT).show();
            if (favoritesChanged != null) favoritesChanged.run();
        });
        // Glide shows a dark color while loading and another on failure; loading into the same
        // ImageView replaces a recycled holder's earlier request.
        Glide.with(holder.image)
                .load(item.image)
                .placeholder(new ColorDrawable(0xFF291018))
                .error(new ColorDrawable(0xFF17191E))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .transition(DrawableTransitionOptions.withCrossFade(230))
                .centerCrop()
                .into(holder.image);
        holder.itemView.setOnClickListener(view -> listener.onOpen(item));
        // A focused card scales to 1.048 and rises by 9dp; losing focus returns both to rest.
        holder.itemView.setOnFocusChangeListener((view, focused) -> {
            float scale = focused ? 1.048f : 1f;
            // Eleva e amplia o cartão focado.
            view.setTranslationZ(focused ? dp(view, 9) : 0f);
            view.animate().scaleX(scale).scaleY(scale).setDuration(85).start();
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    private static int dp(View view, int value) {
        // Rounds to whole pixels, e.g. 145dp at density 1.5 is 217.5, which becomes 218.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the four child views looked up once per created view, so binding does not search the
     * layout again.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView liveBadge;
        final TextView favorite;

        Holder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.mediaImage);
            title = itemView.findViewById(R.id.mediaTitle);
            liveBadge = itemView.findViewById(R.id.mediaLiveBadge);
            favorite = itemView.findViewById(R.id.mediaFavorite);
        }
    }
}
