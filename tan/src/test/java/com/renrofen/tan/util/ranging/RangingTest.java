/*
 * Tests the curves from Ranging, which map values between an internal and an external unit range
 * through intToExt and extToInt. The linear curve is the identity. Exponential and logarithmic
 * curves of one intensity mirror each other and can be fitted through a point. Bad intensities,
 * points and out-of-range inputs raise ConventionViolationException. A broken curve is built from
 * points in its own scale, stored normalised and interpolated linearly.
 */
package com.renrofen.tan.util.ranging;

import static org.junit.Assert.*;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.util.ranging.impl.Ranging;

import org.junit.Test;

public class RangingTest {

    private static final double EPS = 1e-9;

    @Test
    public void linearAndPowerCurvesMapTheUnitRange() {
        ICurve linear = Ranging.linearCurve();
        assertEquals(0.3, linear.intToExt(0.3), EPS);
        assertEquals(0.3, linear.extToInt(0.3), EPS);

        IExponentialCurve exp = Ranging.exponential(16);
        // (16^0.5 - 1) / 15 = 0.2, and the other direction is its inverse
        assertEquals(0.2, exp.extToInt(0.5), EPS);
        assertEquals(0.5, exp.intToExt(0.2), EPS);
        assertEquals(1.0, exp.intToExt(1.0), EPS);

        ILogarithmicCurve log = Ranging.logarithmic(16);
        // The logarithmic curve swaps the two directions of the exponential curve with the same
        // intensity.
        assertEquals(0.2, log.intToExt(0.5), EPS);
        assertEquals(0.5, log.extToInt(0.2), EPS);
        assertEquals(16, log.intensity(), 0);
    }

    @Test(timeout = 10000)
    public void powerCurvesFitAPoint() {
        // (0.5, 0.2) is the point intensity 16 passes through above, so the fit returns about 16,
        // within the search's tolerance.
        assertEquals(16, Ranging.exponential(0.5, 0.2).intensity(), 0.1);
        // below the curve of intensity 2, so the search goes down towards 1
        assertEquals(0.45, Ranging.exponential(0.5, 0.45).extToInt(0.5), 1e-4);
        ILogarithmicCurve log = Ranging.logarithmic(0.5, 0.2);
        assertEquals(0.2, log.intToExt(0.5), 1e-4);
    }

    @Test
    public void curvesRefuseBadArguments() {
        // Refused: intensity 1, a point the logarithmic fit cannot take, and inputs outside 0 to
        // 1.
        for (Runnable bad : new Runnable[] {
                () -> Ranging.exponential(1.0),
                () -> Ranging.logarithmic(0.2, 0.5),
                () -> Ranging.linearCurve().intToExt(1.5),
                () -> Ranging.exponential(2).extToInt(-0.1) }) {
            try {
                bad.run();
                fail("accepted");
            } catch (ConventionViolationException expected) {
            }
        }
    }

    @Test
    public void brokenCurveInterpolatesBetweenItsPoints() {
        // With internal range 0 to 10 and external range 0 to 100, the point (5, 20) becomes (0.5,
        // 0.2), and a starting point is added, giving three.
        IBrokenCurve curve = Ranging.newBrokenCurveBuilder(0, 10, 0, 100).point(5, 20).point(10, 100).build();
        assertEquals(3, curve.points().size());
        assertEquals(0.5, curve.points().get(1).internal(), EPS);
        assertEquals(0.2, curve.points().get(1).external(), EPS);
        // 0.25 is halfway to 0.5, giving half of 0.2, which is 0.1, and 0.75 is halfway from 0.5
        // to 1, giving 0.2 + 0.4 = 0.6.
        assertEquals(0.1, curve.intToExt(0.25), EPS);
        assertEquals(0.6, curve.intToExt(0.75), EPS);
        assertEquals(1.0, curve.intToExt(1.0), EPS);
        assertEquals(0.75, curve.extToInt(0.6), EPS);
        assertEquals(0.25, curve.extToInt(0.1), EPS);
        assertTrue(curve.toString().startsWith("BrokenCurve("));
    }

    @Test
    public void brokenCurveBuilderChecksItsPoints() {
        IBrokenCurve.IBuilder builder = Ranging.newBrokenCurveBuilder().point(0.5, 0.5);
        // Refused: an internal value that goes back, an external value that does not rise,
        // reaching 1 on only one axis, and going beyond 1.
        for (double[] p : new double[][] { { 0.4, 0.6 }, { 0.6, 0.5 }, { 1.0, 0.9 }, { 0.9, 1.0 }, { 1.1, 1.1 } }) {
            try {
                builder.point(p[0], p[1]);
                fail("accepted " + p[0] + ", " + p[1]);
            } catch (ConventionViolationException expected) {
            }
        }
        // build needs the curve to end at (1, 1), and a builder builds only once.
        try {
            builder.build();
            fail("built without the last point");
        } catch (ConventionViolationException expected) {
        }
        builder.point(1, 1).build();
        try {
            builder.build();
            fail("built twice");
        } catch (ConventionViolationException expected) {
        }
        try {
            Ranging.newBrokenCurveBuilder(1, 1, 0, 1);
            fail("empty internal range");
        } catch (ConventionViolationException expected) {
        }
    }
}
