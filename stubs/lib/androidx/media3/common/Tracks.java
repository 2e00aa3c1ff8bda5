// Stand-in for Media3's Tracks: the track types the player has selected. The stand-in player
// decodes nothing, so it reports none.
package androidx.media3.common;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(new int[0]);
    private final int[] selectedTypes;

    public Tracks(int[] selectedTypes) { this.selectedTypes = selectedTypes.clone(); }

    public boolean isTypeSelected(int trackType) {
        for (int type : selectedTypes) if (type == trackType) return true;
        return false;
    }
}
