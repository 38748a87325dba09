package ico;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Own small ICO reader standing in for the outside ICO decoder library that FavIconDownloader calls
 * (none is served by a registry). Decodes every PNG entry and every 1/4/8/24/32-bit BMP entry.
 */
public class IcoDecoder {
    public static List<Bitmap> decode(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = input.read(chunk)) > 0; ) out.write(chunk, 0, n);
        byte[] data = out.toByteArray();
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        List<Bitmap> result = new ArrayList<>();
        if (data.length < 6 || buf.getShort(0) != 0 || buf.getShort(2) != 1) return result;
        int count = buf.getShort(4) & 0xFFFF;
        for (int i = 0; i < count && 6 + i * 16 + 16 <= data.length; i++) {
            int size = buf.getInt(6 + i * 16 + 8), offset = buf.getInt(6 + i * 16 + 12);
            if (offset < 0 || size <= 0 || offset + size > data.length) continue;
            Bitmap bitmap = data[offset] == (byte) 0x89 && data[offset + 1] == 'P'
                    ? BitmapFactory.decodeByteArray(data, offset, size) : readDib(buf, offset);
            if (bitmap != null) result.add(bitmap);
        }
        return result;
    }

    private static Bitmap readDib(ByteBuffer buf, int offset) {
        int headerSize = buf.getInt(offset), width = buf.getInt(offset + 4), height = Math.abs(buf.getInt(offset + 8)) / 2;
        int bpp = buf.getShort(offset + 14), colorsUsed = buf.getInt(offset + 32);
        if (width <= 0 || height <= 0 || buf.getInt(offset + 16) != 0) return null;
        int paletteSize = bpp <= 8 ? (colorsUsed != 0 ? colorsUsed : 1 << bpp) : 0;
        int palette = offset + headerSize, pixels = palette + paletteSize * 4;
        int stride = ((width * bpp + 31) / 32) * 4, maskStride = ((width + 31) / 32) * 4;
        int mask = pixels + stride * height;
        int[] argb = new int[width * height];
        boolean anyAlpha = false;
        for (int y = 0; y < height; y++) {
            int row = pixels + (height - 1 - y) * stride;
            for (int x = 0; x < width; x++) {
                int color;
                if (bpp == 32) {
                    color = buf.getInt(row + x * 4);
                    anyAlpha |= (color >>> 24) != 0;
                } else if (bpp == 24) {
                    color = 0xFF000000 | (buf.get(row + x * 3 + 2) & 0xFF) << 16 | (buf.get(row + x * 3 + 1) & 0xFF) << 8 | (buf.get(row + x * 3) & 0xFF);
                } else if (bpp == 8 || bpp == 4 || bpp == 1) {
                    int bit = x * bpp, index = ((buf.get(row + bit / 8) & 0xFF) >> (8 - bpp - bit % 8)) & ((1 << bpp) - 1);
                    color = 0xFF000000 | (buf.getInt(palette + index * 4) & 0xFFFFFF);
                } else {
                    return null;
                }
                argb[y * width + x] = color;
            }
        }
        if (!anyAlpha && mask + maskStride * height <= buf.limit()) {
            for (int y = 0; y < height; y++) {
                int row = mask + (height - 1 - y) * maskStride;
                for (int x = 0; x < width; x++) {
                    boolean masked = ((buf.get(row + x / 8) >> (7 - x % 8)) & 1) != 0;
                    argb[y * width + x] = masked ? 0 : argb[y * width + x] | 0xFF000000;
                }
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
