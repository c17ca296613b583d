/*
 * Turns raw image bytes, text or GIF data into Upload records that pair a preview bitmap with
 * payload bytes, command strings and a frame count. Every path first scales its source onto a
 * fixed-size canvas with fit, which centres, zooms and pans. The result is then encoded as a
 * packed one-bit mask, little-endian RGB565 (optionally with an alpha byte), a JPEG, or the
 * untouched GIF bytes. canText chains text, fit and image, so typed text ends up in the same 60x60
 * one-bit LED form as a picture. Source bitmaps are recycled once fitted, and the returned preview
 * stays with the caller.
 */
package ru.solrilia.chargerutility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.CRC32;

/** Converts uploads to firmware wire formats while preserving preview bitmaps for UI drawing. */
public final class ChargerMedia {
    /**
     * Empty header, end, abort and ack strings mark payloads sent without a command handshake, and
     * those paths fill name instead; frames is 1 for every still image.
     */
    public record Upload(Bitmap preview, byte[] bytes, String header, String end, String abort, String ack,
                  String name, int frames) {
    }

    /**
     * Decodes twice: the first pass reads only the bounds, so it can pick a sample size. For
     * example, a 4000x3000 source gives 4000/1600 = 2, so the full decode is about 2000x1500
     * instead of the full size.
     */
    public static Upload image(byte[] raw, boolean led, float zoom, float panX, float panY) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        // Downsample large sources so the longest side decodes to roughly 1600 px or less.
        bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1600);
        bounds.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        if (source == null) throw new IOException("Не удалось прочитать изображение");
        // LED output is a 60x60 bitmap with a white background, while the colour path keeps
        // transparency at 100x100 so the alpha byte appended later carries real coverage.
        Bitmap bitmap = fit(source, led ? 60 : 100, led ? 60 : 100, zoom, panX, panY, !led);
        source.recycle();
        if (led) {
            // One bit per pixel, eight bytes per row, least-significant bit first.
            byte[] bits = new byte[20 * 24];
            for (int y = 0; y < 60; y++) {
                for (int x = 0; x < 60; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    // Standard luma weights, and a pixel lights its bit at luma 100 or more out of
                    // 255. Pure red gives about 76 and stays off; pure green gives about 150 and
                    // is set.
                    double luma = Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114;
                    // Row y starts at byte y*8, so for example x=13 sets bit 5 of byte y*8+1; with
                    // 60 columns the last byte of each row uses only its low four bits.
                    if (luma >= 100.0) bits[y * 8 + x / 8] |= (byte) (1 << x % 8);
                }
            }
            return new Upload(bitmap, bits, "", "", "", "", "LOGO", 1);
        }
        // A 100x100 bitmap at three bytes per pixel gives a 30000-byte payload.
        return new Upload(bitmap, rgb565(bitmap, true), "CIMG:100,100", "CEND", "END", "CIMG", "", 1);
    }

    public static Upload text(String input, int color) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        String[] lines = input.split("\n");
        // Two lines or fewer use size 27, three lines get 80/3 ≈ 26.7 and four get 20, which keeps
        // the block height within the canvas.
        float textSize = Math.min(27f, 80f / Math.max(1, lines.length));
        paint.setTextSize(textSize);
        float widest = 0f;
        for (String line : lines) widest = Math.max(widest, paint.measureText(line));
        // Shrinks the font in proportion so the widest line fits 94 px, leaving about 3 px on each
        // side when centred at x=50.
        if (widest > 94f) {
            textSize *= 94f / widest;
            paint.setTextSize(textSize);
        }
        float lineHeight = textSize * 1.2f;
        // Centres the block vertically, with top being the baseline of the first line. For two
        // lines at size 27 the line height is 32.4, so top = (100 - 64.8)/2 + 27 = 44.6 and the
        // second baseline is at 77.
        float top = (100f - lines.length * lineHeight) / 2f + textSize;
        for (int index = 0; index < lines.length; index++) {
            canvas.drawText(lines[index], 50f, top + index * lineHeight, paint);
        }
        // One bit per pixel of the 100x100 canvas, most-significant bit first.
        byte[] mask = new byte[10000 / 8];
        for (int index = 0; index < 10000; index++) {
            // The alpha test at 128 decides which anti-aliased edge pixels count as ink, since the
            // canvas starts fully transparent.
            if (Color.alpha(bitmap.getPixel(index % 100, index / 100)) >= 128) {
                // Pixel index 0 goes to bit 7 of byte 0 and index 9 to bit 6 of byte 1, so the
                // 10000 pixels fill exactly 1250 bytes.
                mask[index / 8] |= (byte) (1 << 7 - index % 8);
            }
        }
        // The colour is sent in the header as RGB565 hex with no zero padding. White gives FFFF,
        // pure red F800 and pure blue just 1F.
        int rgb565 = (Color.red(color) >> 3) << 11 | (Color.green(color) >> 2) << 5 | (Color.blue(color) >> 3);
        return new Upload(bitmap, mask, "TMSK:100,100," + Integer.toHexString(rgb565).toUpperCase(Locale.ROOT),
                "TEND", "TEND", "TMSK", "", 1);
    }

    public static Upload animation(byte[] raw, boolean led, boolean full, float zoom, float panX, float panY)
            throws IOException {
        Movie movie = Movie.decodeByteArray(raw, 0, raw.length);
        if (movie == null) throw new IOException("Выберите GIF-анимацию");
        int width = full ? 140 : 100;
        int height = full ? 120 : 100;
        // A GIF that reports zero duration is treated as one second long, so it still yields 12
        // samples.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // For example, a 2500 ms GIF asks for ceil(30) = 30 frames, while a 5000 ms one asks for
        // 60 and is cut to 40, or to 34 in full mode.
        int requested = Math.max(1, (int) Math.ceil(duration * 12d / 1000d));
        // Sampled at 12 frames per second, capped per screen mode.
        int frames = Math.min(full ? 34 : 40, requested);
        // The buffer holds frames*width*height*2 bytes: 40 frames at 100x100 is 800000, and 34
        // frames at 140x120 is 1142400.
        byte[] pixels = new byte[frames * width * height * 2];
        Bitmap preview = null;
        int offset = 0;
        for (int index = 0; index < frames; index++) {
            // Each sample is drawn at the GIF's own size over white, so transparent GIF areas
            // become white before fitting.
            Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawColor(Color.WHITE);
            // The sample time is index*1000/12 ms, clamped to duration-1 so the last sample never
            // falls past the end of the movie.
            movie.setTime(Math.min(duration - 1, Math.round(index * 1000f / 12f)));
            movie.draw(canvas, 0, 0);
            Bitmap framed = fit(frame, width, height, zoom, panX, panY, false);
            frame.recycle();
            // The first fitted frame is kept as the preview and is the only one not recycled
            // below.
            if (preview == null) preview = framed;
            byte[] rgb = rgb565(framed, false);
            System.arraycopy(rgb, 0, pixels, offset, rgb.length);
            offset += rgb.length;
            if (index > 0) framed.recycle();
        }
        // LED mode still renders every frame for the preview and frame count, but uploads the
        // original GIF bytes instead of the converted pixels.
        if (led) return new Upload(preview, raw, "", "", "", "", "logo.gif", frames);
        // A CRC32 over all concatenated frame pixels goes into the header as unpadded uppercase
        // hex, after the frame count and the rate of 12.
        CRC32 crc = new CRC32();
        crc.update(pixels);
        String prefix = full ? "B" : "A";
        return new Upload(preview, pixels, prefix + "8:" + frames + ",12," +
                Long.toHexString(crc.getValue()).toUpperCase(Locale.ROOT), prefix + "END", prefix + "ABORT",
                prefix + "IMG", "", frames);
    }

    /**
     * Each pixel is written low byte first. For example, pure red 0xF800 becomes 00 F8, followed
     * by the alpha byte when appendAlpha is set.
     */
    public static byte[] rgb565(Bitmap bitmap, boolean appendAlpha) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] result = new byte[pixels.length * (appendAlpha ? 3 : 2)];
        int offset = 0;
        for (int pixel : pixels) {
            int rgb565 = (Color.red(pixel) >> 3) << 11 | (Color.green(pixel) >> 2) << 5 | (Color.blue(pixel) >> 3);
            result[offset++] = (byte) rgb565;
            result[offset++] = (byte) (rgb565 >> 8);
            if (appendAlpha) result[offset++] = (byte) Color.alpha(pixel);
        }
        return result;
    }

    /**
     * The scale is the smaller of the two fit ratios times zoom, so zoom 1 letterboxes the whole
     * source. A 200x100 source in 100x100 gets 0.5, is drawn 100x50 at y 25 to 75, and is then
     * moved by panX and panY in target pixels.
     */
    public static Bitmap fit(Bitmap source, int width, int height, float zoom, float panX, float panY,
                              boolean transparent) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (!transparent) canvas.drawColor(Color.WHITE);
        float scale = Math.min(width / (float) source.getWidth(), height / (float) source.getHeight()) * zoom;
        float drawWidth = source.getWidth() * scale;
        float drawHeight = source.getHeight() * scale;
        RectF target = new RectF((width - drawWidth) / 2f + panX, (height - drawHeight) / 2f + panY,
                (width + drawWidth) / 2f + panX, (height + drawHeight) / 2f + panY);
        canvas.drawBitmap(source, null, target, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Decodes at full resolution with no sample size, then sends a quality-100 JPEG of the fitted
     * bitmap under the caller's name.
     */
    public static Upload canPicture(byte[] raw, int width, int height, String name, float zoom, float panX, float panY)
            throws IOException {
        Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length);
        if (source == null) throw new IOException("Не удалось прочитать изображение");
        Bitmap bitmap = fit(source, width, height, zoom, panX, panY, false);
        source.recycle();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return new Upload(bitmap, jpeg.toByteArray(), "", "", "", "", name, 1);
    }

    public static Upload canText(String text, int color) throws IOException {
        // The text is rendered to its 100x100 preview, reduced to 60x60 on white, then passed
        // through PNG bytes into image with led set, so it comes out as the 60x60 one-bit LOGO
        // mask.
        Bitmap source = text(text, color).preview();
        Bitmap bitmap = fit(source, 60, 60, 1f, 0f, 0f, false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        return image(png.toByteArray(), true, 1f, 0f, 0f);
    }
}
