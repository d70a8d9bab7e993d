package app.keys;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

/**
 * Checks that ObjectKey feeds the UTF-8 bytes of its object's text into a digest, takes its
 * equality and hash code from the object itself and rejects null, and that EmptySignature adds
 * nothing to a digest. digest runs every given key through one SHA-256 instance in order, so two
 * key lists compare by their combined bytes.
 */
public class KeysTest {
    private static byte[] digest(cache.Key... keys) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (cache.Key key : keys) {
            key.updateDigest(md);
        }
        return md.digest();
    }

    @Test
    public void objectKeyDigestsTheObjectsTextAndFollowsItsEquality() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update("图片-42".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(md.digest(), digest(new ObjectKey("图片-42")));

        assertEquals(new ObjectKey("a"), new ObjectKey("a"));
        assertEquals(new ObjectKey("a").hashCode(), "a".hashCode());
        assertNotEquals(new ObjectKey("a"), new ObjectKey("b"));
        // The String "1" and the Integer 1 give unequal keys, yet their digests match because both
        // have the text 1.
        assertNotEquals(new ObjectKey("1"), new ObjectKey(1));
        assertArrayEquals(digest(new ObjectKey("1")), digest(new ObjectKey(1)));
        assertThrows(NullPointerException.class, () -> new ObjectKey(null));
    }

    @Test
    public void emptySignatureAddsNothing() throws Exception {
        assertArrayEquals(digest(new ObjectKey("x")), digest(new ObjectKey("x"), EmptySignature.getInstance()));
    }
}
