/*
 * Rounds doubles half up to 0 through 4 decimal places by way of BigDecimal.
 */
package telnovo.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Util {

	//===========================================================================================================================
	// Arredonda "half up" sobre o valor como escrito (2.675 -> 2.68)
	private static double round( final double d, final int casas ) {
		// Ties go away from zero, so round0(-2.5) is -3; NaN or infinity makes the BigDecimal
		// constructor throw NumberFormatException.
		return new BigDecimal( Double.toString( d ) ).setScale( casas, RoundingMode.HALF_UP ).doubleValue();
	}

	public static double round0( final double d ) {
		return round( d, 0 );
	}

	public static double round1( final double d ) {
		return round( d, 1 );
	}

	public static double round2( final double d ) {
		return round( d, 2 );
	}

	public static double round3( final double d ) {
		return round( d, 3 );
	}

	public static double round4( final double d ) {
		return round( d, 4 );
	}
}
