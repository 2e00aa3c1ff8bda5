// Stand-in for Media3's MediaLoadData: the kind of data a load fetched (C.DATA_TYPE_*).
package androidx.media3.exoplayer.source;

public final class MediaLoadData {
    public final int dataType;

    public MediaLoadData(int dataType) { this.dataType = dataType; }
}
