package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionalTest {

    @Test
    @SuppressWarnings("unchecked")
    public void absentFallsBackAndPresentKeepsItsValue() {
        // Absent is a single raw instance shared by every type, hence the unchecked suppression.
        Optional<String> absent = Absent.INSTANCE;
        Optional<String> present = new Present<>("a");

        assertTrue(absent.isAbsent());
        assertEquals("b", absent.orElse("b"));
        // or returns its argument itself when absent, and the receiver when present.
        assertSame(present, absent.or(present));
        assertFalse(present.isAbsent());
        assertEquals("a", present.orElse("b"));
        assertSame(present, present.or(new Present<>("c")));
    }

    @Test(expected = IllegalStateException.class)
    public void getOnAbsentThrows() {
        Absent.INSTANCE.get();
    }

    @Test
    public void equalByValue() {
        assertEquals(new Present<>(1), new Present<>(1));
        assertEquals(new Present<>(1).hashCode(), new Present<>(1).hashCode());
        assertNotEquals(new Present<>(1), new Present<>(2));
        // A Present holding null is still present and never equals Absent.
        assertNotEquals(new Present<Object>(null), Absent.INSTANCE);
    }
}
