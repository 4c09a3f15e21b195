package teldedor.radiovietnam;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder) {
        // Decode images in ARGB_8888, four bytes per pixel, giving full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
