package base;

/** A material's own latest transform (Material.matrix()). */
public class SelfMatrix extends android.graphics.Matrix {
}
