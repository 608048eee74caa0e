package barcode.pdf417;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import java.util.EnumMap;
import java.util.Map;
import org.junit.Test;

public class PDF417WriterTest {

    @Test
    public void matrixEqualsZxingsWriter() throws Exception {
        String text = "Order 4711: 3 x shopping cart";
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.PDF417_COMPACT, true);
        hints.put(EncodeHintType.PDF417_COMPACTION, Compaction.TEXT);
        hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(2, 10, 3, 30));
        hints.put(EncodeHintType.MARGIN, 5);
        hints.put(EncodeHintType.ERROR_CORRECTION, 4);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        com.google.zxing.pdf417.PDF417Writer zxing = new com.google.zxing.pdf417.PDF417Writer();
        // The encoded matrices must equal ZXing's bit for bit, across scaling, rotation and hints.
        PDF417Writer writer = new PDF417Writer();
        // wide box (scaled), tall box (rotated and scaled), a box smaller than the symbol, every hint
        assertEquals(zxing.encode(text, BarcodeFormat.PDF_417, 400, 120),
                writer.encode(text, BarcodeFormat.PDF_417, 400, 120));
        assertEquals(zxing.encode(text, BarcodeFormat.PDF_417, 120, 400),
                writer.encode(text, BarcodeFormat.PDF_417, 120, 400));
        assertEquals(zxing.encode(text, BarcodeFormat.PDF_417, 10, 10),
                writer.encode(text, BarcodeFormat.PDF_417, 10, 10));
        // Compact mode, text compaction, 2–10 columns by 3–30 rows, margin 5, error correction
        // level 4 and UTF-8.
        assertEquals(zxing.encode(text, BarcodeFormat.PDF_417, 300, 300, hints),
                writer.encode(text, BarcodeFormat.PDF_417, 300, 300, hints));
    }
}
