// Stand-in for the device's H.264 hardware encoder behind MediaCodec "video/avc", installed as a
// Robolectric ShadowMediaCodec codec. Its first output is the codec config (start code, SPS,
// start code, PPS); then each input frame gives one NAL unit behind a 4-byte start code, IDR
// (type 5) first, then non-IDR (type 1), with a payload sampled from the frame. It is not
// decodable video.
package hostexample;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec
{
    static final byte[] START_CODE = { 0, 0, 0, 1 };
    static final byte[] SPS = { 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5 };
    static final byte[] PPS = { 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };
    /** One payload byte for every SAMPLE bytes of the frame. */
    static final int SAMPLE = 64;
    static final int MAX_FRAME = 1920 * 1080 * 3 / 2;

    private int outputs = 0;

    public static void install()
    {
        ShadowMediaCodec.addEncoder("video/avc",
                new ShadowMediaCodec.CodecConfig(MAX_FRAME, MAX_FRAME / SAMPLE + 16, new AvcEncoder()));
    }

    /** A new encoder starts again with its codec config. */
    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
    {
        outputs = 0;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out)
    {
        out.put(START_CODE);
        if (outputs++ == 0) {
            out.put(SPS).put(START_CODE).put(PPS);
            return;
        }
        out.put((byte) (outputs == 2 ? 0x65 : 0x41));
        for (int i = in.position(); i < in.limit(); i += SAMPLE)
            out.put(in.get(i));
    }
}
