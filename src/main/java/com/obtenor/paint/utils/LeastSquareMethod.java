/*
 * Fits a polynomial to points by least squares, then evaluates or inverts it. The constructor
 * builds the normal equations as an n x (n+1) augmented matrix of power sums and solves them by
 * elimination and back substitution. That fills coefficients, lowest power first. fit evaluates
 * the polynomial by Horner's rule, and solve runs Newton's method on fit(x) - y using the
 * derivative of the same coefficients.
 */
package com.obtenor.paint.utils;

/** Least-squares polynomial fit y = a0 + a1*x + ... + a(m-1)*x^(m-1) through the points (x[i], y[i]). */
public class LeastSquareMethod {
    private final double[] coefficients;

    public LeastSquareMethod(double[] x, double[] y, int m) {
        // There are never more coefficients than points. Three points with m = 5 give a quadratic
        // (n = 3).
        int n = Math.min(m, x.length);
        double[][] a = new double[n][n + 1];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                double s = 0;
                for (double xi : x) s += Math.pow(xi, r + c);
                // Entry (r, c) is the sum of x^(r+c). The extra last column holds the sum of x^r *
                // y.
                a[r][c] = s;
            }
            double s = 0;
            for (int i = 0; i < x.length; i++) s += Math.pow(x[i], r) * y[i];
            a[r][n] = s;
        }
        // Gaussian elimination with partial pivoting.
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
            double[] t = a[c]; a[c] = a[p]; a[p] = t;
            // A zero pivot after the row swap leaves its column unreduced. Back substitution then
            // sets that coefficient to 0 instead of dividing by zero.
            if (a[c][c] == 0) continue;
            for (int r = c + 1; r < n; r++) {
                double f = a[r][c] / a[c][c];
                for (int k = c; k <= n; k++) a[r][k] -= f * a[c][k];
            }
        }
        coefficients = new double[n];
        for (int r = n - 1; r >= 0; r--) {
            double s = a[r][n];
            for (int k = r + 1; k < n; k++) s -= a[r][k] * coefficients[k];
            // Solves upward from the last row, using the coefficients already found above it.
            coefficients[r] = a[r][r] == 0 ? 0 : s / a[r][r];
        }
    }

    /** The fitted y at x. */
    public double fit(double x) {
        double y = 0;
        // With coefficients {1, 2, 3} and x = 2, y runs 3, then 3*2+2 = 8, then 8*2+1 = 17, which
        // equals 1 + 2*2 + 3*4.
        for (int i = coefficients.length - 1; i >= 0; i--) y = y * x + coefficients[i];
        return y;
    }

    /** An x where the fitted curve reaches y, found by Newton steps from the x-axis origin of the fit. */
    public double solve(double y) {
        double x = 0;
        // Starts at the root of the linear part. Coefficients {1, 2} with y = 5 start at x = 2,
        // already exact for a line.
        if (coefficients.length > 1 && coefficients[1] != 0) x = (y - coefficients[0]) / coefficients[1];
        for (int i = 0; i < 50; i++) {
            double f = fit(x) - y, d = 0;
            // The derivative is sum of k*c_k*x^(k-1) by Horner. A zero slope stops the iteration
            // and returns the current x.
            for (int k = coefficients.length - 1; k >= 1; k--) d = d * x + k * coefficients[k];
            if (d == 0) break;
            double nx = x - f / d;
            // Converged once a step is under 1e-9. After 50 steps the last x is returned
            // unconverged.
            if (Math.abs(nx - x) < 1e-9) return nx;
            x = nx;
        }
        return x;
    }
}
