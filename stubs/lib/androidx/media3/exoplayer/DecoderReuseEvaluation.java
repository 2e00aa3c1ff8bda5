// Stand-in for Media3's DecoderReuseEvaluation: passed to onVideoInputFormatChanged.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {
    public final String decoderName;

    public DecoderReuseEvaluation(String decoderName) { this.decoderName = decoderName; }
}
