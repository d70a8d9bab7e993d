/*
 * Wraps a non-null object as a cache key. Its equality and hash follow the wrapped object, and its
 * digest contribution is the bytes of the object's toString in the Key's CHARSET.
 */
package app.keys;

import cache.Key;

import java.security.MessageDigest;

import util.Preconditions;

public final class ObjectKey implements Key {
    public final Object object;

    public ObjectKey(Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Two keys with equal objects but different toString output would digest differently, so
        // the wrapped type's toString should agree with its equals.
        messageDigest.update(object.toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{object=" + object + "}";
    }
}
