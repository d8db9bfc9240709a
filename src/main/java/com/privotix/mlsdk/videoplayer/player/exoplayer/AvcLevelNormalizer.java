package com.privotix.mlsdk.videoplayer.player.exoplayer;

import android.util.Log;

/**
 * Lowers an avc1 SPS {@code level_idc} to the lowest AVC level that still fits
 * the stream's resolution, frame rate and reference-frame requirements.
 */
public final class AvcLevelNormalizer {

    private static final String TAG = "GMVPReplica.LevelNorm";

    // Frame rate assumed when the caller does not know the stream's frame rate.
    private static final int ASSUMED_FRAME_RATE_WHEN_UNKNOWN = 60;

    // Candidate target levels (4.2, 5.0), lowest first.
    // {level_idc, MaxFS in macroblocks, MaxMBPS, MaxDpbMbs}
    private static final int[][] CANDIDATES = {
            {  42,  8704,  522240,  34816 },
            {  50, 22080,  589824, 110400 },
    };

    private AvcLevelNormalizer() {}

    /**
     * Returns a copy of {@code sps} (an SPS NAL, Annex-B framed or a bare NAL unit) with
     * its level_idc lowered where safe, or {@code null} if no change is needed,
     * the level is already low enough, or the SPS cannot be parsed/safely
     * normalized.
     */
    public static byte[] normalize(byte[] sps, float frameRateFps) {
        if (sps == null || sps.length < 8) return null;

        // Locate the SPS NAL header and confirm nal_unit_type == 7.
        int h = findSpsNalStart(sps);
        // The level_idc byte at h + 3 must exist before it is read.
        if (h < 0 || h + 3 >= sps.length) return null;

        int levelIdcIndex = h + 3;              // NAL header, profile_idc, constraint, level_idc
        int currentLevel = sps[levelIdcIndex] & 0xFF;
        // Values of 42 or below return null, so such streams pass through unchanged.
        if (currentLevel <= CANDIDATES[0][0]) return null; // already at or below level 4.2

        // The RBSP starts at profile_idc, so the bit reader sees the fields in order.
        byte[] rbsp = unescape(sps, h + 1);     // strip emulation-prevention, skip the NAL header byte
        Sps parsed = parseSps(rbsp);
        if (parsed == null || parsed.frameMbs <= 0) return null;

        // Only level_idc is modified, so only that one byte changes in the output.
        int requiredDpbMbs = Math.max(parsed.maxNumRefFrames + 2, 3);
        // Rounds up, so 59.94 fps is checked as 60.
        int fps = frameRateFps > 0f ? (int) Math.ceil(frameRateFps) : ASSUMED_FRAME_RATE_WHEN_UNKNOWN;
        // Uses long so a large frame size times fps cannot overflow. For example, 8160 MBs * 60 =
        // 489600, which is within 4.2's 522240.
        long frameMbsPerSecond = (long) parsed.frameMbs * fps;
        for (int[] c : CANDIDATES) {
            int targetLevelIdc = c[0];
            int maxFrameMbs = c[1];
            int maxMbsPerSecond = c[2];
            int maxDpbMbs = c[3];
            // Only lower the level, never raise it.
            if (targetLevelIdc >= currentLevel) continue;
            if (parsed.frameMbs <= maxFrameMbs && frameMbsPerSecond <= maxMbsPerSecond) {
                // The level's DPB size in frames, capped at 16. For 1920x1088 (120x68 = 8160 MBs)
                // at level 4.2, 34816 / 8160 = 4 frames, so up to 2 reference frames fit.
                int maxDpbFrames = Math.min(maxDpbMbs / parsed.frameMbs, 16);
                if (maxDpbFrames < requiredDpbMbs) continue;
                // Works on a copy, so the caller's array is never modified.
                byte[] out = sps.clone();
                // The target values are neither 0 nor 3, so the patched byte cannot form or break
                // a 0x000003 emulation sequence.
                out[levelIdcIndex] = (byte) targetLevelIdc;
                Log.i(TAG, "level_idc " + currentLevel + " -> " + targetLevelIdc
                        + " (frameMbs=" + parsed.frameMbs + " fps=" + fps + " refs="
                        + parsed.maxNumRefFrames + " requiredDpb=" + requiredDpbMbs
                        + " levelDpb=" + maxDpbFrames + ")");
                return out;
            }
        }
        Log.i(TAG, "keeping level_idc=" + currentLevel + " (frameMbs=" + parsed.frameMbs
                + " fps=" + fps + " refs=" + parsed.maxNumRefFrames
                + " requiredDpb=" + requiredDpbMbs + "); no lower level fits");
        return null;
    }

    private static int findSpsNalStart(byte[] b) {
        int scLen = 0;
        if (b.length >= 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1) scLen = 4;
        else if (b.length >= 3 && b[0] == 0 && b[1] == 0 && b[2] == 1) scLen = 3;
        // If there is no start code, scLen stays 0 and byte 0 is treated as the NAL header.
        if (scLen >= b.length) return -1;
        int hdr = b[scLen];
        if ((hdr & 0x80) != 0) return -1;          // forbidden_zero_bit must be 0
        if ((hdr & 0x1F) != 7) return -1;          // nal_unit_type must be SPS
        return scLen;
    }

    /** Strips 0x000003 emulation-prevention bytes from a NAL beginning at {@code start}. */
    private static byte[] unescape(byte[] b, int start) {
        byte[] out = new byte[b.length - start];
        int o = 0;
        int zeros = 0;
        for (int i = start; i < b.length; i++) {
            int v = b[i] & 0xFF;
            // After two zero bytes a 0x03 is dropped and the zero count restarts, so the following
            // byte is kept even if it is 0x00.
            if (zeros == 2 && v == 3) { zeros = 0; continue; } // drop the emulation byte
            out[o++] = (byte) v;
            zeros = (v == 0) ? zeros + 1 : 0;
        }
        byte[] trimmed = new byte[o];
        System.arraycopy(out, 0, trimmed, 0, o);
        return trimmed;
    }

    private static final class Sps {
        int frameMbs;
        int maxNumRefFrames;
    }

    /** Parses the SPS up to frame_mbs_only_flag; returns null if it can't be read or is out of range. */
    private static Sps parseSps(byte[] rbsp) {
        try {
            BitReader br = new BitReader(rbsp);
            int profileIdc = br.readBits(8);
            br.readBits(8);                       // constraint flags + reserved
            br.readBits(8);                       // level_idc (we patch this by absolute position)
            br.readUnsignedExpGolomb();           // seq_parameter_set_id

            boolean highProfile = isHighProfile(profileIdc);
            if (highProfile) {
                int chromaFormatIdc = br.readUnsignedExpGolomb();
                if (chromaFormatIdc == 3) br.readBits(1); // separate_colour_plane_flag
                br.readUnsignedExpGolomb();       // bit_depth_luma_minus8
                br.readUnsignedExpGolomb();       // bit_depth_chroma_minus8
                br.readBits(1);                   // qpprime_y_zero_transform_bypass_flag
                // Scaling lists sit before the fields needed here, and they are not skipped.
                int seqScalingMatrixPresentFlag = br.readBits(1);
                if (seqScalingMatrixPresentFlag != 0) {
                    // Scaling lists are not parsed; leave the SPS alone.
                    Log.w(TAG, "SPS carries scaling matrices; leaving level untouched");
                    return null;
                }
            }

            br.readUnsignedExpGolomb();           // log2_max_frame_num_minus4
            int pocType = br.readUnsignedExpGolomb();
            if (pocType == 0) {
                br.readUnsignedExpGolomb();       // log2_max_pic_order_cnt_lsb_minus4
            } else if (pocType == 1) {
                br.readBits(1);                   // delta_pic_order_always_zero_flag
                br.readSignedExpGolomb();         // offset_for_non_ref_pic
                br.readSignedExpGolomb();         // offset_for_top_to_bottom_field
                int n = br.readUnsignedExpGolomb();
                // Bounds the loop, so a corrupt count cannot drive a long skip.
                if (n < 0 || n > 255) return null;
                for (int i = 0; i < n; i++) br.readSignedExpGolomb();
            } else if (pocType != 2) {
                Log.w(TAG, "unexpected pic_order_cnt_type=" + pocType);
                return null;
            }

            Sps sps = new Sps();
            sps.maxNumRefFrames = br.readUnsignedExpGolomb();
            br.readBits(1);                       // gaps_in_frame_num_value_allowed_flag

            int widthMbsMinus1 = br.readUnsignedExpGolomb();
            int heightMbsMinus1 = br.readUnsignedExpGolomb();
            int frameMbsOnly = br.readBits(1);
            int widthMbs  = widthMbsMinus1 + 1;
            int heightMbs = heightMbsMinus1 + 1;
            // When frame_mbs_only_flag is 0 the height is in field-pair units, so the frame size
            // counts twice the rows.
            sps.frameMbs  = widthMbs * heightMbs * (frameMbsOnly == 0 ? 2 : 1); // interlaced doubles the MBs
            // The positive-size check also rejects a minus1 value whose +1 wrapped past
            // Integer.MAX_VALUE.
            if (sps.maxNumRefFrames >= 0 && sps.maxNumRefFrames <= 16 && widthMbs > 0 && heightMbs > 0) {
                return sps;
            }
            Log.w(TAG, "SPS values out of range (refs=" + sps.maxNumRefFrames
                    + " " + widthMbs + "x" + heightMbs + ")");
            return null;
        } catch (RuntimeException e) {
            Log.w(TAG, "SPS parse failed; leaving level untouched", e);
            return null;
        }
    }

    private static boolean isHighProfile(int profileIdc) {
        return profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 100
                || profileIdc == 110 || profileIdc == 118 || profileIdc == 122 || profileIdc == 128
                || profileIdc == 244 || profileIdc == 134 || profileIdc == 135 || profileIdc == 138
                || profileIdc == 139;
    }

    private static final class BitReader {
        private final byte[] data;
        private int bit; // index of the next bit to read within the RBSP

        BitReader(byte[] data) { this.data = data; }

        int readBits(int n) {
            int result = 0;
            for (int k = 0; k < n; k++) {
                int byteIndex = bit >> 3;
                if (byteIndex >= data.length) throw new IllegalStateException("SPS truncated");
                int shift = 7 - (bit & 7);
                // Bits are read MSB-first within each byte.
                result = (result << 1) | ((data[byteIndex] >> shift) & 1);
                bit++;
            }
            return result;
        }

        /** Reads an unsigned Exp-Golomb code (ue(v)). */
        int readUnsignedExpGolomb() {
            int leadingZeros = 0;
            while (readBits(1) == 0) {
                leadingZeros++;
                // Capping at 31 keeps the suffix read and the 1 << leadingZeros shift within int
                // range.
                if (leadingZeros > 31) throw new IllegalStateException("bad exp-Golomb");
            }
            int codeWithoutPrefix = leadingZeros == 0 ? 0 : readBits(leadingZeros);
            // For example, bits 00111 give 2 leading zeros and suffix 3, so the value is 3 + 3 =
            // 6.
            return (1 << leadingZeros) - 1 + codeWithoutPrefix;
        }

        /** Reads a signed Exp-Golomb code (se(v)), needed only to skip POC offsets. */
        int readSignedExpGolomb() {
            int code = readUnsignedExpGolomb();
            // Maps 1 to 1, 2 to -1, 3 to 2, and 4 to -2.
            return (code & 1) != 0 ? (code + 1) / 2 : -(code / 2);
        }
    }
}
