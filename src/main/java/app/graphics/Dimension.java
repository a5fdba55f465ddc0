/*
 * Holds a mutable integer width and height, with equality and hashing both taken from those two
 * fields. Both fields are public, so changing them on an instance already stored as a hash key
 * changes its hash code.
 */
package app.graphics;

import app.common.util.HashBuilder;
import app.graphics.geom.Dimension2D;

import java.io.Serializable;

public class Dimension extends Dimension2D implements Serializable {

    public int width;

    public int height;

    public Dimension() {
        this(0, 0);
    }

    public Dimension(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The instanceof test lets a subclass instance equal a plain Dimension with the same
        // fields.
        if (!(obj instanceof Dimension)) {
            return false;
        }
        Dimension dim = (Dimension)obj;
        return dim.width == this.width && dim.height == this.height;
    }

    public int hashCode() {
        HashBuilder helper = new HashBuilder();
        helper.append(this.width);
        helper.append(this.height);
        return helper.hashCode();
    }

    public String toString() {
        // The name comes from Dimension.class, not getClass(), so subclasses print as Dimension.
        return new StringBuilder(String.valueOf(Dimension.class.getName())).append("[width=").append(this.width).append(",height=").append(this.height).append("]").toString();
    }
}
