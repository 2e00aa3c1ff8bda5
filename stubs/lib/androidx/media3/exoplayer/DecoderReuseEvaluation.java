// Stand-in for Media3's DecoderReuseEvaluation: passed to onVideoInputFormatChanged.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {}
