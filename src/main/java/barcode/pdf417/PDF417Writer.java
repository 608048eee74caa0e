/*
 * Encodes a string as a PDF417 symbol into a BitMatrix using ZXing's PDF417 encoder. encode
 * applies the hints and builds the logical barcode. It then rotates the module matrix when its
 * orientation disagrees with the requested box. Next it picks the largest whole scale that fits
 * and regenerates the matrix at that scale. toBitMatrix copies the modules into an output matrix
 * with a margin on every side, flipping the rows vertically. rotate turns a rectangular byte
 * matrix a quarter turn clockwise.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

public final class PDF417Writer implements Writer {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        
        PDF417 encoder = new PDF417();
        // By default the margin is 30 on each side and the error correction level is 2. Hints can
        // override both, and their values are parsed from toString, so a String or a number both
        // work.
        int margin = 30;
        int errorCorrectionLevel = 2;
        
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // Boolean.valueOf gives true only for "true" in any letter case. Any other text
                // turns compact mode off.
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // This hint must be a Dimensions instance; anything else throws
                // ClassCastException.
                Dimensions dims = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dims.getMaxCols(), dims.getMinCols(), dims.getMaxRows(), dims.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }
        
        encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
        // Each logical row is repeated four times, giving the base matrix used to decide rotation
        // and scale.
        byte[][] matrix = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;
        // Rotates when the requested box's orientation disagrees with the matrix's. Example: a 100
        // by 300 box is portrait, while a matrix 200 wide and 40 tall is landscape. true XOR false
        // is true, so the matrix becomes 40 wide and 200 tall.
        if ((height > width) ^ (matrix[0].length < matrix.length)){
            matrix = rotate(matrix);
            rotated = true;
        }
        // Integer division rounds both scales down, and the smaller one keeps the symbol inside
        // width by height. Continuing the example, scaleX is 100/40 = 2 and scaleY is 300/200 = 1,
        // so scale is 1.
        int scaleX = width / matrix[0].length;
        int scaleY = height / matrix.length;
        
        int scale;
        if (scaleX < scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }
        
        // Above 1, a fresh matrix is taken from the encoder at scale by 4×scale rather than
        // enlarging the base one, and it is rotated the same way. At scale 0 or 1 the base matrix
        // is used as it is.
        if (scale > 1) {
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
            if (rotated) {
                scaledMatrix = rotate(scaledMatrix);
            }
            return toBitMatrix(scaledMatrix, margin);
        } else {
            return toBitMatrix(matrix, margin);
        }
    }

    /**
     * The output is the matrix plus margin on every side. A byte of 1 sets a bit and any other
     * value leaves it clear. Rows are written bottom-up: with margin 30 and 10 rows the height is
     * 70, row 0 lands at y 39 and row 9 at y 30.
     */
    public static BitMatrix toBitMatrix(byte[][] matrix, int margin) {
        int matrixWidth = matrix[0].length;
        int matrixHeight = matrix.length;
        int scaledWidth = matrixWidth + (margin * 2);
        int scaledHeight = matrixHeight + (margin * 2);
        BitMatrix output = new BitMatrix(scaledWidth, scaledHeight);

        output.clear();
        for (int y = 0, yOutput = output.getHeight() - margin - 1; y < matrixHeight; y++, yOutput--) {
            byte[] row = matrix[y];
            for (int x = 0; x < matrixWidth; x++) {
                if (row[x] == 1) {
                    output.set(x + margin, yOutput);
                }
            }
        }
        return output;
    }  

    /**
     * Sets newArray[c][rows-1-r] from array[r][c], a clockwise quarter turn. A 2-by-3 input
     * becomes 3-by-2, and its top-left element ends up at the top-right. The input must be
     * non-empty and rectangular, because row 0 sets the width.
     */
    public static byte[][] rotate(byte[][] array) {
        byte[][] newArray = new byte[array[0].length][array.length];
        for (int r = 0; r < array.length; r++) {
            int flippedRow = array.length - r - 1;
            for (int c = 0; c < array[0].length; c++) {
                newArray[c][flippedRow] = array[r][c];
            }
        }
        return newArray;
    }
}
