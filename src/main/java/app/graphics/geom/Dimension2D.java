package app.graphics.geom;

/**
 * Base of the size classes; it holds no state of its own.
 */
public abstract class Dimension2D {

    protected Dimension2D() {
    }
}
