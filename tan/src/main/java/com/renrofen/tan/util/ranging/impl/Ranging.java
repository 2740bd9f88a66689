package com.renrofen.tan.util.ranging.impl;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.util.ranging.IBrokenCurve;
import com.renrofen.tan.util.ranging.ICurve;
import com.renrofen.tan.util.ranging.IExponentialCurve;
import com.renrofen.tan.util.ranging.ILogarithmicCurve;
import com.renrofen.tan.util.ranging.curve.CurveBroken;
import com.renrofen.tan.util.ranging.curve.CurveLinear;
import com.renrofen.tan.util.ranging.curve.CurvePower;

/**
 * Holds only static factories, so every curve comes from a call here and no instance is ever
 * needed.
 */
public final class Ranging {

	/**
	 * Returns an exponential power curve of the given intensity.
	 */
	public static IExponentialCurve exponential(final double intensity) throws ConventionViolationException {
		return new CurvePower(intensity).exponential();
	}

	/**
	 * Returns an exponential power curve built from the given internal and
	 * external values.
	 */
	public static IExponentialCurve exponential(final double internal, final double external)
			throws ConventionViolationException {
		return new CurvePower(internal, external).exponential();
	}

	/**
	 * Returns the linear curve.
	 */
	public static ICurve linearCurve() {
		return CurveLinear.self();
	}

	/**
	 * Returns a logarithmic power curve of the given intensity.
	 */
	public static ILogarithmicCurve logarithmic(final double intensity) throws ConventionViolationException {
		return new CurvePower(intensity).logarithmic();
	}

	/**
	 * Returns a logarithmic power curve built from the given internal and
	 * external values.
	 */
	public static ILogarithmicCurve logarithmic(final double internal, final double external)
			throws ConventionViolationException {
		return new CurvePower(internal, external).logarithmic();
	}

	/**
	 * Creates a builder for a broken curve over the unit range: internal range
	 * [0, 1] and external range [0, 1].
	 */
	public static IBrokenCurve.IBuilder newBrokenCurveBuilder() {
		// Both ranges span the unit interval, so internal and external values map one to one
		// before any break points are added.
		return CurveBroken.builder(0, 1, 0, 1);
	}

	/**
	 * Creates a builder for a broken curve with internal range [intMin, intMax]
	 * and external range [extMin, extMax].
	 */
	public static IBrokenCurve.IBuilder newBrokenCurveBuilder(final double intMin, final double intMax,
			final double extMin, final double extMax) {
		// The four bounds are passed on as given; this method does no ordering or range check of
		// its own.
		return CurveBroken.builder(intMin, intMax, extMin, extMax);
	}

	private Ranging() {
		// this should never be invoked, static access only
	}

	/**
	 * Utility method to verify that a curve value lies in the range [0, 1].
	 */
	public static double checkCurve(final double value) throws ConventionViolationException {
		// NaN fails both comparisons, so a NaN value passes this check and is returned unchanged;
		// only finite or infinite values outside [0, 1] are rejected.
		if (value < 0d || value > 1d) {
			throw new ConventionViolationException(Explain.msg(
					"curves only accept value in the range [0, 1] - cannot transform '%s'", value));
		}
		// Returning the argument lets callers check and use a value in one expression; both 0 and
		// 1 are accepted as they are.
		return value;
	}
}
