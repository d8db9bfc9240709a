package com.privotix.mlsdk.videoplayer.player.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Renderers factory that performs AVC SPS level_idc normalisation
 * before the {@code MediaCodec} factory commits to a decoder.
 */
public final class NormalizingRenderersFactory extends DefaultRenderersFactory {

    private static final String TAG = "GMVPReplica.LevelNorm";

    /** Dropped frames accumulated before the video event listener is notified. */
    private static final int MAX_DROPPED_FRAMES_TO_NOTIFY = 50;

    public NormalizingRenderersFactory(Context context) {
        super(context);
    }

    @Override
    public void buildVideoRenderers(Context context,
                                    int extensionRendererMode,
                                    MediaCodecSelector mediaCodecSelector,
                                    boolean enableDecoderFallback,
                                    Handler eventHandler,
                                    VideoRendererEventListener eventListener,
                                    long allowedVideoJoiningTimeMs,
                                    ArrayList<Renderer> out) {
        // Only this renderer is added for video; the default video renderers and
        // extensionRendererMode are not used. Audio and other renderers still come from
        // DefaultRenderersFactory.
        out.add(new LevelNormalizingRenderer(
                context,
                MediaCodecAdapter.Factory.DEFAULT,
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                MAX_DROPPED_FRAMES_TO_NOTIFY));
    }

    /**
     * The AVC SPS level normaliser, backed by a small round-robin cache keyed by
     * (parameter-set bytes, frame rate) rather than a single latest-value slot.
     */
    private static final class SpsNormalizationCache {

        /** Number of cached entries. */
        private static final int CAPACITY = 4;

        /** Inputs larger than this are normalised without being cached. */
        private static final int MAX_NAL_BYTES = 4 * 1024;

        /**
         * Parallel arrays: slot i holds one entry's input, output and frame-rate bits. An empty
         * slot has a null input, which never equals a real input, so the zeroed frameRates cannot
         * give a false hit.
         */
        private final byte[][] inputs = new byte[CAPACITY][];
        private final byte[][] outputs = new byte[CAPACITY][];
        private final int[] frameRates = new int[CAPACITY];
        /**
         * Next slot to overwrite, cycling 0 to 3. The fifth distinct key replaces slot 0 however
         * recently that slot was hit.
         */
        private int next;

        /** The level-normalised bytes for {@code input}, memoised unless {@code input} is large. */
        byte[] normalize(byte[] input, float frameRate) {
            // Above 4096 bytes nothing is compared or copied.
            if (input.length > MAX_NAL_BYTES) {
                // Large buffers are normalised directly and never cached.
                return AvcLevelNormalizer.normalize(input, frameRate);
            }
            // Frame rates compare by bit pattern. Equal values, NaN included, hit the same entry,
            // but 0.0 and -0.0 do not.
            final int frameRateBits = Float.floatToIntBits(frameRate);
            for (int i = 0; i < CAPACITY; i++) {
                if (frameRates[i] == frameRateBits && Arrays.equals(inputs[i], input)) {
                    // A cached null output is returned as-is, and the caller treats it as no
                    // change.
                    return outputs[i];
                }
            }
            final byte[] normalised = AvcLevelNormalizer.normalize(input, frameRate);
            // Store a private copy of the input for later content comparison.
            inputs[next] = input.clone();
            outputs[next] = normalised;
            frameRates[next] = frameRateBits;
            next = (next + 1) % CAPACITY;
            return normalised;
        }
    }

    /**
     * The actual renderer. Behaviour is identical to the base renderer aside from the
     * level-normalising override on {@link #onInputFormatChanged}.
     */
    private static final class LevelNormalizingRenderer extends MediaCodecVideoRenderer {

        /** One cache per renderer instance. */
        private final SpsNormalizationCache mSpsCache = new SpsNormalizationCache();

        LevelNormalizingRenderer(Context context,
                                 MediaCodecAdapter.Factory codecAdapterFactory,
                                 MediaCodecSelector mediaCodecSelector,
                                 long allowedVideoJoiningTimeMs,
                                 boolean enableDecoderFallback,
                                 Handler eventHandler,
                                 VideoRendererEventListener eventListener,
                                 int maxDroppedFramesToNotify) {
            super(context,
                    codecAdapterFactory,
                    mediaCodecSelector,
                    allowedVideoJoiningTimeMs,
                    enableDecoderFallback,
                    eventHandler,
                    eventListener,
                    maxDroppedFramesToNotify);
        }

        @Override
        public DecoderReuseEvaluation onInputFormatChanged(FormatHolder holder)
                throws ExoPlaybackException {
            // super.onInputFormatChanged always runs, with either the replaced or the original
            // format.
            try {
                final Format original = holder.format;
                final Format replacement = normaliseLevel(original);
                if (replacement != null) {
                    holder.format = replacement;
                }
            } catch (Throwable t) {
                // On any failure keep the original format.
                Log.w(TAG, "level normalisation skipped; using the stream's own SPS", t);
            }
            return super.onInputFormatChanged(holder);
        }

        /**
         * A copy of {@code format} with each {@code byte[]} initialization-data entry mapped
         * through {@link #mSpsCache}; {@code null} for a non-AVC format, missing
         * initialization data, or when no entry was replaced.
         */
        private Format normaliseLevel(Format format) {
            if (format == null || !MimeTypes.VIDEO_H264.equals(format.sampleMimeType)) {
                return null;
            }
            final List<byte[]> csds = format.initializationData;
            if (csds == null || csds.isEmpty()) {
                return null;
            }
            List<byte[]> rebuilt = null;
            for (int i = 0; i < csds.size(); i++) {
                final byte[] orig = csds.get(i);
                if (orig == null) {
                    continue;
                }
                // Every non-null entry is passed through, not only the first.
                final byte[] norm = mSpsCache.normalize(orig, format.frameRate);
                if (norm == null) {
                    continue;
                }
                // The list is copied on the first replacement only, so the original Format's list
                // is never modified.
                if (rebuilt == null) {
                    rebuilt = new ArrayList<>(csds);
                }
                // Replace in place; no entry is removed.
                rebuilt.set(i, norm);
            }
            if (rebuilt == null) {
                return null;
            }
            return format.buildUpon().setInitializationData(rebuilt).build();
        }
    }
}
