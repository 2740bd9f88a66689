/*
 * Builds two mutually inverse curves from one intensity b greater than 1. exp maps v to (b^v - 1)
 * / (b - 1), log maps it back, and both fix 0 and 1. The exponential and logarithmic views share
 * the outer intensity fields and differ only in which direction uses exp. The two-argument
 * constructor searches for the intensity under which exp(internal) equals external: it first
 * brackets that intensity by scaling, then bisects, and prints each step to standard output.
 */
package com.renrofen.tan.util.ranging.curve;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.util.ranging.IExponentialCurve;
import com.renrofen.tan.util.ranging.ILogarithmicCurve;
import com.renrofen.tan.util.ranging.impl.Ranging;

public final class CurvePower {

    private class ExponentialCurve implements IExponentialCurve {

        @Override
        public double intensity() {
            return CurvePower.this.intensity;
        }

        @Override
        public double extToInt(double external) {
            return exp(external);
        }

        @Override
        public double intToExt(double internal) {
            return log(internal);
        }

        @Override
        public String toString() {
            return String.format("ExponentialCurve(intensity=%s)", CurvePower.this.intensity);
        }
    }

    private class LogarithmicCurve implements ILogarithmicCurve {

        @Override
        public double intensity() {
            return CurvePower.this.intensity;
        }

        @Override
        public double extToInt(double external) {
            return log(external);
        }

        @Override
        public double intToExt(double internal) {
            return exp(internal);
        }

        @Override
        public String toString() {
            return String.format("LogarithmicCurve(intensity=%s)", CurvePower.this.intensity);
        }
    }

    /**
     * Search probe that records the intensity tried and whether exp(internal) came out above
     * external.
     */
    private class Packet {

        String name;
        double internal, external;
        boolean comparison;
        double intensity, difference;

        Packet(String name, double internal, double external) {
            this.name = name;
            this.internal = internal;
            this.external = external;
        }

        Packet(String name, double internal, double external, double intensity) {
            this(name, internal, external);
            this.calculate(intensity);
        }

        @Override
        public String toString() {
            return String.format("Packet(name=%s, intensity=%6.3f difference=%+11.9f comparison=%s",
                    this.name, this.intensity, this.difference, this.comparison);
        }

        void adopt(Packet other) {
            printf("%s\n", this);
            this.intensity = other.intensity;
            this.difference = other.difference;
            this.comparison = other.comparison;
            printf("%s\n\n", this);
        }

        void calculate(double intensity) {
            printf("%s\n", this);
            this.intensity = intensity;
            // Sets the outer intensity before evaluating, so after the search the curve keeps the
            // intensity calculated last.
            CurvePower.this.adopt(this.intensity);
            double value = exp(this.internal);
            this.difference = value - this.external;
            this.comparison = value > this.external;
            printf("%s\n\n", this);
        }
    }

    /**
     * Cast through float, so the tolerance is float's nearest value to 0.0001.
     */
    private static final double epsilon = (float) 0.0001;

    private static void printf(String format, Object... args) {
        System.out.printf(format, args);
    }

    private CurvePower.ExponentialCurve exponential = new ExponentialCurve();
    private CurvePower.LogarithmicCurve logarithmic = new LogarithmicCurve();

    private double intensity;
    private double intensityMinusOne;
    private double intensityLog;

    public CurvePower(double intensity) {
        // A base of 1 would make intensityMinusOne zero, and a base below 1 would change the curve's
        // direction.
        if (intensity <= 1.0) {
            throw new ConventionViolationException(Explain.msg(
                    "power-curve intensity '%s' is not greater than 1.0", intensity));
        }
        this.adopt(intensity);
    }

    public CurvePower(double internal, double external) {
        // For b > 1, exp lies below the identity on (0, 1), so a match needs internal to exceed
        // external.
        if (internal <= external) {
            throw new ConventionViolationException(Explain.msg(
                    "internal value '%s' must be less than external value '%s'",
                    internal, external));
        }
        printf("create p and n\n\n");
        Packet p = new Packet("p", internal, external, 2.0);
        Packet n = new Packet("n", internal, external, 2.0);
        printf("\n");
        // Doubles or halves the intensity's distance above 1 on each pass until the two packets lie
        // on opposite sides of the target.
        double intensityStep = Math.pow(2.0, n.comparison ? 1.0 : -1.0);
        printf("detect xor-ability\n\n");
        // Both packets start at intensity 2, so the loop runs at least once. With internal 0.5 and
        // external 0.3, intensity 2 gives 0.414, which is above 0.3, so the step is 2. n then
        // tries 3 (0.366), 5 (0.309) and 9 (0.25), leaving p at 5 and n at 9.
        while (!(p.comparison ^ n.comparison)) {
            p.adopt(n);
            n.calculate(1 + (p.intensity - 1) * intensityStep);
        }
        printf("\n");
        printf("binary search\n\n");
        Packet c = new Packet("c", internal, external);
        do {
            // The midpoint replaces whichever end shares its comparison, which keeps p and n on
            // opposite sides of the target.
            c.calculate((p.intensity + n.intensity) / 2.0);
            (c.comparison == p.comparison ? p : n).adopt(c);
        } while (Math.abs(c.difference) > CurvePower.epsilon);
        printf("\n");
    }

    public IExponentialCurve exponential() {
        return this.exponential;
    }

    public ILogarithmicCurve logarithmic() {
        return this.logarithmic;
    }

    /**
     * Caches b - 1 and ln b, the divisors that exp and log use.
     */
    private void adopt(double intensity) {
        this.intensity = intensity;
        this.intensityMinusOne = this.intensity - 1;
        this.intensityLog = Math.log(this.intensity);
    }

    private double exp(double value) {
        Ranging.checkCurve(value);
        double data = Math.pow(this.intensity, value) - 1;
        return data / this.intensityMinusOne;
    }

    private double log(double value) {
        Ranging.checkCurve(value);
        // Inverts exp. With b = 9 and value 0.25, the result is ln 3 / ln 9 = 0.5.
        double data = Math.log(value * this.intensityMinusOne + 1);
        return data / this.intensityLog;
    }

}
