// Stand-in for the ESC/POS writer am.util.printer.PrinterWriter: collects printer commands and
// turns a bitmap into GS v 0 raster commands.
package am.util.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class PrinterWriter {

    private final int parting;
    private final int width;
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

    /**
     * @param parting most raster rows per GS v 0 command
     * @param width   printable width in dots
     */
    protected PrinterWriter(int parting, int width) {
        this.parting = parting;
        this.width = width;
    }

    /** ESC a 1 */
    public void setAlignCenter() throws IOException {
        bos.write(new byte[]{0x1B, 0x61, 0x01});
    }

    /**
     * One GS v 0 command per band of at most parting rows, dots darker than mid-grey printed
     * black; a bitmap wider than the paper is scaled down to it. Recycles the bitmap; null for no bitmap.
     */
    public ArrayList<byte[]> getImageByte(Bitmap image) {
        if (image == null) {
            return null;
        }
        Bitmap bmp = image;
        if (image.getWidth() > width) {
            bmp = Bitmap.createScaledBitmap(image, width, Math.max(1, image.getHeight() * width / image.getWidth()), true);
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int rowBytes = (w + 7) / 8;
        int[] pixels = new int[w];
        ArrayList<byte[]> datas = new ArrayList<>();
        for (int top = 0; top < h; top += parting) {
            int rows = Math.min(parting, h - top);
            byte[] data = new byte[8 + rowBytes * rows];
            data[0] = 0x1D;
            data[1] = 0x76;
            data[2] = 0x30;
            data[3] = 0x00;
            data[4] = (byte) rowBytes;
            data[5] = (byte) (rowBytes >> 8);
            data[6] = (byte) rows;
            data[7] = (byte) (rows >> 8);
            for (int y = 0; y < rows; y++) {
                bmp.getPixels(pixels, 0, w, 0, top + y, w, 1);
                for (int x = 0; x < w; x++) {
                    int c = pixels[x];
                    int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                    if (Color.alpha(c) >= 128 && grey < 128) {
                        data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            datas.add(data);
        }
        if (bmp != image) {
            bmp.recycle();
        }
        image.recycle();
        return datas;
    }

    /** The commands written so far. */
    public byte[] getDataAndClose() throws IOException {
        byte[] data = bos.toByteArray();
        bos.close();
        return data;
    }
}
