package de.cydalin.stammbaum.controller.percentile;

/**
 * Percentile (0..100) and z-score of one measurement against a reference. Both are NaN when the
 * reference has no table for the gender and measurement or does not cover the age.
 */
public record PercentileResult(double percentile, double zScore) {

    /**
     * Shared result for "no value". Callers must test with Double.isNaN, because NaN never equals
     * itself.
     */
    static final PercentileResult NONE = new PercentileResult(Double.NaN, Double.NaN);

    /** The result for a z-score: the percentile is the standard normal distribution at z, times 100. */
    static PercentileResult ofZScore(double z) {
        if (Double.isNaN(z)) {
            return NONE;
        }
        return new PercentileResult(100.0 * Normal.cdf(z), z);
    }

    /** Standard normal distribution. */
    static final class Normal {
        private Normal() {
        }

        /** Phi(z), through the complementary error function. */
        static double cdf(double z) {
            // Phi(z) = erfc(-z / sqrt 2) / 2. For example, z = 0 gives 0.5, so a measurement on
            // the median is percentile 50.
            return 0.5 * erfc(-z / Math.sqrt(2.0));
        }

        /**
         * Complementary error function (Chebyshev fit, Numerical Recipes "erfcc"); relative error
         * below 1.2e-7 everywhere.
         */
        static double erfc(double x) {
            double z = Math.abs(x);
            double t = 1.0 / (1.0 + 0.5 * z);
            double ans = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                    + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                    + t * (-0.82215223 + t * 0.17087277)))))))));
            // The fit is made for x >= 0; erfc(-x) = 2 - erfc(x) covers negative arguments.
            return x >= 0 ? ans : 2.0 - ans;
        }

        /**
         * Inverse of {@link #cdf} (P. J. Acklam's rational approximation, refined by one Halley
         * step); p must lie in (0, 1).
         */
        static double inverseCdf(double p) {
            // Written as !(p > 0 && p < 1) so that NaN also takes this branch and comes back as
            // NaN. The ends 0 and 1 map to the infinite z-scores.
            if (!(p > 0 && p < 1)) {
                return p == 0 ? Double.NEGATIVE_INFINITY : p == 1 ? Double.POSITIVE_INFINITY : Double.NaN;
            }
            final double[] a = {-3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
                    1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00};
            final double[] b = {-5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
                    6.680131188771972e+01, -1.328068155288572e+01};
            final double[] c = {-7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
                    -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00};
            final double[] d = {7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
                    3.754408661907416e+00};
            // Below low and above 1 - low the tail formula is used, and the central one in
            // between. The upper tail reuses the lower-tail coefficients with the sign flipped, by
            // symmetry.
            final double low = 0.02425;
            double x;
            if (p < low) {
                double q = Math.sqrt(-2 * Math.log(p));
                x = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                        / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
            } else if (p <= 1 - low) {
                double q = p - 0.5;
                double r = q * q;
                x = (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
                        / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
            } else {
                double q = Math.sqrt(-2 * Math.log(1 - p));
                x = -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                        / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
            }
            // One Halley correction: e is the error in probability, and u turns it into an error
            // in z by dividing by the normal density at x.
            double e = cdf(x) - p;
            double u = e * Math.sqrt(2 * Math.PI) * Math.exp(x * x / 2);
            return x - u / (1 + x * u / 2);
        }
    }
}
