package ralroto.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ralroto.io.ByteBuffer;

/** The readers the providers parse their settings and data with: PHP serialized values, CSV rows, comments, buffers. */
class ParsersTest {

    @Test
    void phpValuesWithSignsExponentsAndNestedArrays() throws Exception {
        assertEquals("-5", Php.unserialize("i:-5;"));
        assertEquals("8589934592", Php.unserialize("i:8589934592;"));
        assertEquals("-0.5", Php.unserialize("d:-0.5;"));
        assertEquals("1.0E25", Php.unserialize("d:1.0E+25;"));
        Map<?, ?> m = (Map<?, ?>) Php.unserialize("a:2:{s:4:\"caps\";a:1:{i:0;i:-1;}s:1:\"n\";i:2;}");
        assertEquals(Map.of("0", "-1"), m.get("caps"));
        assertEquals("2", m.get("n"));
    }

    @Test
    void csvRowsLongerThanTheFirstArrayAndCommentsReadInBulk() throws Exception {
        String row = String.join(",", Collections.nCopies(70, "x"));
        StringReader in = new StringReader(row + "\na,b\n");
        assertEquals(70, Csv.readRow(in, ',', 0).length);
        assertArrayEquals(new String[] { "a", "b" }, Csv.readRow(in, ',', 0));

        BufferedReader r = new BufferedReader(new CommentFilterReader(new StringReader("# note\nkey value\n"), '#'));
        assertEquals("", r.readLine());
        assertEquals("key value", r.readLine());
    }

    @Test
    void byteBufferCopiesItsDataAfterTheStartMoved() throws Exception {
        ByteBuffer bb = new ByteBuffer();
        bb.encodeBytes(new byte[] { 1, 2, 3, 4 }, 0, 4);
        bb.setStart();
        bb.encodeBytes(new byte[] { 5, 6 }, 0, 2);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, bb.toByteArray());
    }
}
