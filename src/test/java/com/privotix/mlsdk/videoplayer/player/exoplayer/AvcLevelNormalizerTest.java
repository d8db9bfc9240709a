/*
 * Checks AvcLevelNormalizer against H.264 sequence parameter sets that the test builds bit by bit.
 * sps writes the header fields as a string of '0' and '1' characters, using bin for fixed-width
 * fields and ue for Exp-Golomb ones. It then packs them into bytes behind an Annex-B start code.
 * The tests read and compare byte 7, where level_idc lands, and a null result means the level was
 * left as it was.
 */
package com.privotix.mlsdk.videoplayer.player.exoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AvcLevelNormalizerTest {

    /** An Annex-B baseline SPS for 1920x1088 progressive with the given level and reference frames. */
    static byte[] sps(int levelIdc, int refFrames) {
        StringBuilder bits = new StringBuilder();
        // Profile 66 is Baseline, and the zero byte clears every constraint flag. The level is the
        // third byte here, which is index 7 of the output after the four start-code bytes and the
        // NAL header.
        bits.append(bin(66, 8)).append(bin(0, 8)).append(bin(levelIdc, 8));
        ue(bits, 0);          // seq_parameter_set_id
        ue(bits, 0);          // log2_max_frame_num_minus4
        ue(bits, 2);          // pic_order_cnt_type
        ue(bits, refFrames);  // max_num_ref_frames
        bits.append('0');     // gaps_in_frame_num_value_allowed_flag
        // ue(119) emits 13 bits: 120 is 1111000, seven bits, led by six zeros. 120 macroblocks of
        // 16 pixels give 1920, and 68 high give 1088.
        ue(bits, 119);        // 120 macroblocks wide
        ue(bits, 67);         // 68 macroblocks high
        bits.append('1');     // frame_mbs_only_flag
        bits.append('1');     // rbsp stop bit
        while (bits.length() % 8 != 0) bits.append('0');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Start code 00 00 00 01, then 0x67, which is nal_ref_idc 3 with nal_unit_type 7, the SPS
        // type.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(0x67);
        // Each eight characters become one byte. The zero padding above makes the length a
        // multiple of 8, so substring never runs past the end.
        for (int i = 0; i < bits.length(); i += 8) out.write(Integer.parseInt(bits.substring(i, i + 8), 2));
        return out.toByteArray();
    }

    /**
     * Left-pads the binary form to width. A value needing more than width bits makes repeat throw
     * on its negative count.
     */
    private static String bin(int value, int width) {
        String s = Integer.toBinaryString(value);
        return "0".repeat(width - s.length()) + s;
    }

    /**
     * Unsigned Exp-Golomb writes value+1 in binary after one fewer zeros than its length. For
     * example, 2 gives 3 = 11 and so 011, and 0 gives just 1.
     */
    private static void ue(StringBuilder bits, int value) {
        String code = Integer.toBinaryString(value + 1);
        bits.append("0".repeat(code.length() - 1)).append(code);
    }

    @Test
    public void lowersATooHighLevelAndLeavesAFittingOne() {
        byte[] high = sps(51, 1);
        byte[] lowered = AvcLevelNormalizer.normalize(high, 30f);
        // At 30 fps with one reference frame, the level byte drops from 51 to 42.
        assertEquals(42, lowered[7]);
        lowered[7] = 51;
        // Putting 51 back makes the copy equal to the input, so no other byte moved.
        assertArrayEquals(high, lowered);
        // The input array itself is left unchanged; the result is a separate array.
        assertEquals(51, high[7]);

        assertNull(AvcLevelNormalizer.normalize(sps(40, 1), 30f));
    }

    @Test
    public void keepsTheLevelWhenNoLowerOneFits() {
        // 4 reference frames need a DPB of 6 frames; level 4.2 holds 4 and 5.0 holds 13.
        assertEquals(50, AvcLevelNormalizer.normalize(sps(51, 4), 30f)[7]);
        // 1920x1088 at 120 fps is past both 4.2 and 5.0.
        assertNull(AvcLevelNormalizer.normalize(sps(51, 1), 120f));
    }
}
