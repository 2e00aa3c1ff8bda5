/*
 * A serializable catalog item whose string fields start empty and whose numbers start at zero, so
 * unset fields are never null by default. The type string decides which of the isLive, isSeries
 * and isEpisode checks is true.
 */
package site.priridor.pipocaplay;

import java.io.Serializable;
import java.util.ArrayList;

/** Item visual do catálogo. */
public class MediaEntry implements Serializable {
    public String id = "";
    public String name = "";
    public String image = "";
    /** Ex.: live, series, episode */
    public String type = "";
    public String categoryId = "";
    public String container = "";
    public String primaryUrl = "";
    public String seriesId = "";
    public String raw = "";
    public String synopsis = "";
    public String genre = "";
    public String year = "";
    public String rating = "";
    public int season = 0;
    public int episode = 0;
    public ArrayList<String> playbackCandidates = new ArrayList<>();

    /**
     * The checks are exact and case-sensitive, so "Live" or an empty type makes all three return
     * false.
     */
    public boolean isLive() { return "live".equals(type); }
    public boolean isSeries() { return "series".equals(type); }
    public boolean isEpisode() { return "episode".equals(type); }
}
