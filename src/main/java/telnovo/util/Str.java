/*
 * Static string helpers for pulling numbers out of free text, formatting money and decimals with a
 * comma separator, filtering or mapping characters against the CHARS sets, cutting text around
 * markers, shortening text with an ellipsis, and Portuguese title-casing and singular forms.
 * Number parsing funnels through the private aNumber, which reduces text such as a currency label
 * to one signed number string. strToInt, strToLong and strToDouble then read its separators, and
 * money(String, String) builds on strToDouble. Most filters reduce to only or replaceChars over
 * the CHARS strings. The only shared data are those constant sets and the weekday table, which the
 * static block fills once.
 */
package telnovo.util;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class Str {

	/**
	 * Character sets that the filters look characters up in with indexOf; membership is by exact
	 * char, so accented letters not listed here count as absent.
	 */
	public static class CHARS {
		public static final String lowerCaseChars = "abcdefghijklmnopqrstuvwxyz";
		public static final String upperCaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		public static final String digitChars = "0123456789";
		public static final String nonZeroDigitChars = "123456789";
		public static final String alphaChars = lowerCaseChars + upperCaseChars;
		/**
		 * Its order fixes digit values for mnemonico09AZ: '0'-'9' are 0-9, 'a' is 10, 'z' is 35,
		 * 'A' is 36 and 'Z' is 61.
		 */
		public static final String hex09AZ = digitChars + lowerCaseChars + upperCaseChars;
		public static final String alphaAndDigitChars = alphaChars + digitChars;
		public static final String numericAndPointChars = ".,0123456789";
		// Symbols
		public static final String symbols = ".,!@#$%&*()-_=+[{]}/?;:.>,<|'\"`~\\^";
		// Portugueses
		public static final String acentos = "áãàâäéêëíïóôõöúüçñÑÁÃÀÂÄËÉÊÍÖÓÔÕÚÜÇ";
		/**
		 * Must stay the same length as acentos and aligned with it, because noAccent swaps each
		 * accented char for the char at the same index here; 'ç' sits at index 16 in both and maps
		 * to 'c'.
		 */
		public static final String naoAcentos = "aaaaaeeeiioooouucnNAAAAAEEEIOOOOUUC";
		// Not Strange Chars
		public static final String notStrangeChars = alphaChars + digitChars + symbols + acentos + " \n\t";

		public static final String vogais = "AEIOUaeiou";

	}

	/**
	 * Writes x in base 62 with hex09AZ as digits, most significant first; the do-while emits at
	 * least one digit, so 0 gives "0" and 62 gives "10" (remainder 0, then quotient 1). x must not
	 * be negative, since a negative remainder would make charAt throw.
	 */
	public static String mnemonico09AZ( int x ) {
		final String s = CHARS.hex09AZ;
		final int l = s.length();
		String result = "";
		do {
			final int q = x / l;
			final int r = x - (l * q);
			result = s.charAt( r ) + result;
			x = q;
		} while( x != 0 );
		return result;
	}

	/**
	 * A count of zero or less gives an empty string.
	 */
	public static String repl( final String s, final int count ) {
		final StringBuffer result = new StringBuffer();
		for( int i = 0; i < count; i++ )
			result.append( s );
		return result.toString();
	}

	/**
	 * Returns the integer part of the first number in s, truncating rather than rounding, so
	 * "12.9" gives 12; null, text without digits and values beyond int range all give 0 because
	 * every failure is caught.
	 */
	public static int strToInt( String s ) {
		if( s == null )
			return 0;
		try {
			s = aNumber( s );
			// A point is cut before a comma is checked, so "1.234,56" becomes "1" here.
			if( s.indexOf( '.' ) != -1 )
				s = s.substring( 0, s.indexOf( '.' ) );
			if( s.indexOf( ',' ) != -1 )
				s = s.substring( 0, s.indexOf( ',' ) );
			// An all-zero string such as "000" ends up empty and returns 0; a leading minus sign
			// stops this loop.
			while( s.startsWith( "0" ) )
				s = s.substring( 1 );
			if( s.isEmpty() )
				return 0;
			final int result = new Integer( s );
			return result;
		} catch( final Exception e ) {
			return 0;
		}
	}

	/**
	 * Same extraction and truncation as strToInt but as a long; an empty result fails to parse and
	 * the catch returns 0.
	 */
	public static long strToLong( String s ) {
		if( s == null )
			return 0;
		try {
			s = aNumber( s );
			if( s.indexOf( '.' ) != -1 )
				s = s.substring( 0, s.indexOf( '.' ) );
			if( s.indexOf( ',' ) != -1 )
				s = s.substring( 0, s.indexOf( ',' ) );
			final long result = new Long( s.trim() );
			return result;
		} catch( final Exception e ) {
			return 0;
		}
	}

	public static boolean noLetterOrNumber( final Object obj ) {
		if( obj == null )
			return true;
		return noLetterOrNumber( obj.toString() );
	}

	/**
	 * Only ASCII letters and digits count, so "é!" gives true; null also gives true.
	 */
	public static boolean noLetterOrNumber( final String s ) {
		if( s == null )
			return true;
		for( int i = 0; i < s.length(); i++ ) {
			final char c = s.charAt( i );
			if( CHARS.alphaAndDigitChars.indexOf( c ) != -1 )
				return false;
		}
		return true;
	}

	/**
	 * Length never changes, since each char maps to exactly one char; null passes through as null.
	 */
	public static String noAccent( String s ) {
		if( s == null )
			return null;
		final StringBuffer sb = new StringBuffer();
		for( int i = 0; i < s.length(); i++ ) {
			final char c = s.charAt( i );
			final int index = CHARS.acentos.indexOf( c );
			if( index != -1 )
				sb.append( CHARS.naoAcentos.charAt( index ) );
			else
				sb.append( c );
		}
		s = sb.toString();
		return s;
	}

	public static String noSymbol( final String s, final char replaceChar ) {
		return replaceChars( s, CHARS.symbols, replaceChar );
	}

	/**
	 * Each char of s found in chars becomes replaceChar, keeping the length; null s returns null.
	 */
	public static String replaceChars( String s, final String chars, final char replaceChar ) {
		if( s == null )
			return null;
		final StringBuffer sb = new StringBuffer();
		for( int i = 0; i < s.length(); i++ ) {
			final char c = s.charAt( i );
			final int index = chars.indexOf( c );
			if( index != -1 )
				sb.append( replaceChar );
			else
				sb.append( c );
		}
		s = sb.toString();
		return s;
	}

	/**
	 * Null gives an empty string, matching only.
	 */
	public static String onlyLettersAndNumbers( final Object obj ) {
		if( obj == null )
			return "";
		return onlyLettersAndNumbers( obj.toString() );
	}

	public static String onlyLettersAndNumbers( final String s ) {
		return only( s, CHARS.alphaAndDigitChars );
	}

	public static String onlyLetters( final String s ) {
		return only( s, CHARS.alphaChars );
	}

	public static String onlyLettersAndNumbersAnd( final String s, final String chars ) {
		return only( s, CHARS.alphaAndDigitChars + chars );
	}

	/**
	 * Keeps allowed chars and puts replacementChar in place of every other one, so the output has
	 * the length of s.
	 */
	public static String only( final String s, final String chars, final char replacementChar ) {
		if( s == null )
			return "";
		final StringBuffer sb = new StringBuffer( "" );
		for( int i = 0; i < s.length(); i++ ) {
			final char c = s.charAt( i );
			if( chars.indexOf( c ) != -1 )
				sb.append( c );
			else
				sb.append( replacementChar );
		}
		return sb.toString();
	}

	/**
	 * Drops each char not in chars, so only("a-1", digitChars) is "1"; null gives an empty string.
	 */
	public static String only( final String s, final String chars ) {
		if( s == null )
			return "";
		final StringBuffer sb = new StringBuffer( "" );
		for( int i = 0; i < s.length(); i++ ) {
			final char c = s.charAt( i );
			if( chars.indexOf( c ) != -1 )
				sb.append( c );
		}
		return sb.toString();
	}

	public static String onlyDigits( final String s ) {
		return only( s, CHARS.digitChars );
	}

	/**
	 * Unlike CHARS.alphaChars, this set also keeps the space and the accented letters of acentos.
	 */
	public static String onlyLettersAndSpace( final String s ) {
		return only( s, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ áãàâäéêëíïóôõöúüçñÑÁÃÀÂÄËÉÊÍÖÓÔÕÚÜÇ" );
	}

	public static String onlyLettersNumbersAndSpace( final String s ) {
		return only( s, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ áãàâäéêëíïóôõöúüçñÑÁÃÀÂÄËÉÊÍÖÓÔÕÚÜÇ 0123456789" );
	}

	public static String onlyNumericAndPoint( final String s ) {
		return only( s, CHARS.numericAndPointChars );
	}

	/**
	 * Keeps the last len chars only when s is longer; null stays null.
	 */
	public static String lastChars( String s, final int len ) {
		if( s == null )
			return null;
		if( s.length() > len )
			s = s.substring( s.length() - len, s.length() );
		return s;
	}

	public static String firstChars( final Object o, final int len ) {
		if( o == null )
			return null;
		String s = o.toString();
		if( s.length() > len )
			s = s.substring( 0, len );
		return s;
	}

	/**
	 * A len of -1 means no limit; null gives an empty string, unlike firstChars.
	 */
	public static String left( final String s, final int len ) {
		if( s == null )
			return "";
		if( s.length() < len || len == -1 )
			return s;
		return s.substring( 0, len );
	}

	/**
	 * Walks back from index-1 to the first char not in tokenChars and returns the run after it, or
	 * the whole prefix if every char belongs; for "ab 12" with digitChars and index 5 the result
	 * is "12".
	 */
	public static String previousToken( final String s, final String tokenChars, final int index ) {
		String token = s.substring( 0, index );
		for( int i = token.length() - 1; i >= 0; i-- ) {
			if( tokenChars.indexOf( token.charAt( i ) ) == -1 ) {
				token = token.substring( i + 1 );
				break;
			}
		}
		return token;
	}

	/**
	 * Maps English three-letter weekday abbreviations to Portuguese ones.
	 */
	static Hashtable<String, String> diasDaSemana = new Hashtable<>();

	public static final char CHAR_160 = '\u00a0';

	static {
		diasDaSemana.put( "Sun", "Dom" );
		diasDaSemana.put( "Mon", "Seg" );
		diasDaSemana.put( "Tue", "Ter" );
		diasDaSemana.put( "Wed", "Qua" );
		diasDaSemana.put( "Thu", "Qui" );
		diasDaSemana.put( "Fri", "Sex" );
		diasDaSemana.put( "Sat", "Sab" );
	}

	/**
	 * stripTrailingZeros and toPlainString give text without exponent or trailing zeros, so 2.50
	 * gives "2,5" and 10.0 gives "10"; whole values return early because their text has no point
	 * to replace.
	 */
	public static String doubleWithComma( final double d ) {
		String result = BigDecimal.valueOf( d ).stripTrailingZeros().toPlainString(); // sem expoente
		if( Math.round( d ) == d )
			return result;
		else
			return result.substring( 0, result.indexOf( '.' ) ) + "," + result.substring( result.indexOf( '.' ) + 1 );
	}

	public static String moneyNZ( final String moeda, final double d ) {
		if( d == 0 )
			return "";
		return money( moeda, d );
	}

	/**
	 * Rounds d to a whole value before formatting and cuts at the comma, so ("R$", 12.6) gives
	 * "R$13".
	 */
	public static String moneyInt( final String moeda, final double d ) {
		String result = money( moeda, Math.round( d ) );
		if( result.indexOf( ',' ) != -1 )
			result = result.substring( 0, result.indexOf( ',' ) );
		return result;
	}

	/**
	 * Puts the sign before moeda and writes two decimals after a comma with no thousands grouping,
	 * so a value of -1234.5 with "R$" gives "-R$1234,50".
	 */
	public static String money( final String moeda, double d ) {
		d = Util.round2( d );
		String result;
		String menos = "";
		if( d < 0 ) {
			menos = "-";
			d = d * ( -1 );
		}
		// Locale.ROOT guarantees the '.' that the substrings split on; 1234.5 becomes "1234.50", x
		// "1234" and y "5000", of which two chars are kept.
		result = String.format( Locale.ROOT, "%.2f", d );
		final String x = result.substring( 0, result.indexOf( '.' ) );
		final String y = ( result.substring( result.indexOf( '.' ) + 1 ) + "00" );
		result = "" + menos + moeda + x + "," + y.substring( 0, 2 );
		return result;
	}

	public static String money( final String moeda, final String d ) {
		return money( moeda, strToDouble( d ) );
	}

	/**
	 * Accepts both "1.234,56" and "1,234.56" styles; null or text without digits gives 0. The
	 * integer part goes through strToLong and the decimals are added as a fraction.
	 */
	public static double strToDouble( String s ) {
		if( s == null )
			return 0D;
		s = aNumber( s );
		if( s.isEmpty() )
			return 0D;
		int m = 1;
		if( s.startsWith( "-" ) ) {
			m = -1;
			s = s.substring( 1 );
		}
		double decimal = 0;
		// While both separators remain, the earlier one is taken as a thousands mark and removed:
		// the '.' in "1.234,56", the ',' in "1,234.56".
		while( s.indexOf( '.' ) >= 0 && s.indexOf( ',' ) >= 0 )
			if( s.indexOf( '.' ) < s.indexOf( ',' ) )
				s = s.substring( 0, s.indexOf( '.' ) ) + s.substring( s.indexOf( '.' ) + 1 );
			else
				s = s.substring( 0, s.indexOf( ',' ) ) + s.substring( s.indexOf( ',' ) + 1 );
		// From here the last '.' marks the decimals, so "1.234.567" reads as 1234.567 once
		// onlyDigits strips the other point.
		s = s.replace( ',', '.' );
		int casas = 0;
		if( s.indexOf( '.' ) >= 0 ) {
			// casas counts the decimal digits: "56" gives ss "0.5600", casas 2 and decimal 0.56.
			final String ss = "0." + s.substring( s.lastIndexOf( '.' ) + 1 ) + "00";
			casas = ss.length() - 4;
			decimal = Double.parseDouble( ss );
			s = "0" + s.substring( 0, s.lastIndexOf( '.' ) );
			s = onlyDigits( s );
		}
		double result = strToLong( s );
		result = result + decimal;
		// Counts above four match no case and leave the sum unrounded.
		switch( casas ) {
			case 0:
				result = Util.round0( result );
				break;
			case 1:
				result = Util.round1( result );
				break;
			case 2:
				result = Util.round2( result );
				break;
			case 3:
				result = Util.round3( result );
				break;
			case 4:
				result = Util.round4( result );
				break;
		}
		if( m == -1 )
			return -result;
		else
			return result;
	}

	/**
	 * Prints aNumber results for sample currency inputs.
	 */
	public static void main( final String[] args ) {
		System.out.println( aNumber( " R$ 10,3a" ) );
		System.out.println( aNumber( " R$ 10 ,3a" ) );
		System.out.println( aNumber( "- R$ 10,3a" ) );
		System.out.println( aNumber( "R$ - 10.3a" ) );
		System.out.println( aNumber( "  R$10 ddxxxa" ) );
		System.out.println( aNumber( " R$10 " ) );
		System.out.println( aNumber( " 10 4" ) );
	}

	/**
	 * Trimmed text made only of digits, '.' and ',' comes back unchanged. Otherwise a hyphen
	 * anywhere before a digit run adds a '-' prefix, so "R$ - 10.3a" gives "-10.3", and the second
	 * pattern takes the first digit run; text with no digit gives an empty string. s must not be
	 * null, which the callers here check.
	 */
	private static String aNumber( String s ) {
		s = s.trim();
		String s2 = onlyNumericAndPoint( s );
		if( s2.equals( s ) )
			return s;
		RegexMatch r;
		r = new RegexMatch( s, ".*\\-.*?(\\d+[\\d|\\.|\\,]*).*" );
		if( r.matched() )
			return "-" + r.getToken();
		r = new RegexMatch( s, ".*?(\\d+[\\d|\\.|\\,]*).*" );
		if( r.matched() )
			return r.getToken();
		return "";
	}

	public static String noStrangeChars( final String s ) {
		return only( s, CHARS.notStrangeChars );
	}

	/**
	 * Unparseable text pads as 0.
	 */
	public static String str0( final String s, final int length ) {
		return str0( Str.strToInt( s ), length );
	}

	/**
	 * Pads the absolute value and puts the sign in front, so (-5, 3) gives "-005"; longer values
	 * are not cut, and length below 1 gives an empty string.
	 */
	public static String str0( int i, final int length ) {
		if( length < 1 )
			return "";
		final boolean negativo = i < 0;
		if( negativo )
			i = -i;
		String s = i + "";
		if( s.length() < length )
			s = right( repl( "0", length ) + i, length );
		return ( ( negativo ? "-" : "" ) + s );
	}

	/**
	 * length must lie between 0 and s.length(), or substring throws.
	 */
	public static String right( final String s, final int length ) {
		return s.substring( s.length() - length );
	}

	/**
	 * Always two decimals after a '.', so 3.5 gives "3.50".
	 */
	public static String doubleToStr2decimais( double d ) {
		d = Util.round2( d );
		final String result = String.format( Locale.ROOT, "%.2f", d );
		return result.substring( 0, result.indexOf( '.' ) + 3 );
	}

	public static String doubleToStr4decimais( double d ) {
		d = Util.round4( d );
		final String result = String.format( Locale.ROOT, "%.4f", d );
		return result.substring( 0, result.indexOf( '.' ) + 5 );
	}

	/**
	 * Drops only a literal ".0" ending, so 5.0 gives "5"; exponent forms such as 1.0E10 are kept.
	 */
	public static String doubleNoDecimalsIf0( final double n ) {
		final String result = n + "";
		if( result.endsWith( ".0" ) )
			return result.substring( 0, result.indexOf( '.' ) );
		return result;
	}

	/**
	 * Both 0.0 and -0.0 equal 0 and give an empty string.
	 */
	public static String doubleEmptyIf0( final double n ) {
		if( n == 0 )
			return "";
		return doubleNoDecimalsIf0( n );
	}

	/**
	 * Text is split only if it still has a space after trimming: "Av. Brasil 10" gives "Av", while
	 * "a,b" comes back whole.
	 */
	public static String firstToken( String s ) {
		s = s.trim();
		if( s.contains( " " ) ) {
			final String[] ss = s.split( " |,|\\.|\\(|\\-|\\*|\\\\|\\/|\\<|\\>" );
			for( final String token : ss )
				if( !token.isEmpty() ) {
					s = token;
					break;
				}
		}
		return s;
	}

	/**
	 * Out-of-range positions and accented vowels give false.
	 */
	public static boolean ehVogal( final String tok, final int i ) {
		if( i < 0 || i >= tok.length() )
			return false;
		if( Str.CHARS.vogais.indexOf( tok.charAt( i ) ) != -1 )
			return true;
		return false;
	}

	/**
	 * singular appends a closing pipe so each entry matches as a whole word.
	 */
	public static final String NAO_TEM_SINGULAR = "|ESDRAS|ANTES|LATES|LATTES|SCHWEPPES";

	// Converte uma palavra em maiúsculas do plural para o singular
	public static String singular( String tok ) {
		// The first matching ending wins, on uppercase unaccented words: ANIMAIS gives ANIMAL,
		// MAOS gives MAO, LIMOES gives LIMAO, VEZES gives VEZ, UTEIS gives UTIL, CLIENTES gives
		// CLIENTE and CASAS gives CASA.
		if( ( Str.NAO_TEM_SINGULAR + "|" ).contains( "|" + tok + "|" ) )
			return tok;
		if( tok.equals( "CAMPUS" ) )
			tok = "CAMPI";
		else if( tok.endsWith( "AIS" ) )
			tok = tok.substring( 0, tok.length() - 2 ) + "L";
		else if( tok.endsWith( "AOS" ) )
			tok = tok.substring( 0, tok.length() - 1 );
		else if( tok.endsWith( "OES" ) ) {
			tok = tok.substring( 0, tok.length() - 3 );
			tok = tok + "AO";
		} else if( tok.endsWith( "ZES" ) )
			tok = tok.substring( 0, tok.length() - 2 );
		else if( tok.endsWith( "SES" ) )
			tok = tok.substring( 0, tok.length() - 2 );
		else if( tok.endsWith( "RES" ) && ehVogal( tok, tok.length() - 4 ) )
			tok = tok.substring( 0, tok.length() - 2 );
		else if( tok.endsWith( "TEIS" ) )
			tok = tok.substring( 0, tok.length() - 3 ) + "IL";
		else if( tok.endsWith( "AIS" ) || tok.endsWith( "EIS" ) || tok.endsWith( "OIS" ) )
			tok = tok.substring( 0, tok.length() - 2 ) + "L";
		else if( tok.endsWith( "ES" ) )
			tok = tok.substring( 0, tok.length() - 1 );
		else if( tok.endsWith( "US" ) ) {
			if( tok.equals( "PERUS" ) )
				tok = "PERU";
		} else if( tok.endsWith( "AS" )
				|| tok.endsWith( "ES" )
				|| tok.endsWith( "OS" ) )
			tok = tok.substring( 0, tok.length() - 1 );
		return tok;
	}

	public static int countChar( final String s, final char d ) {
		int result = 0;
		for( int i = 0; i < s.length(); i++ )
			if( s.charAt( i ) == d )
				result++;
		return result;
	}

	@Deprecated
	public static String moneyEconomize( final String moeda, final double d ) {
		return moneySem00( moeda, d );
	}

	/**
	 * Drops ",00" only when money shows zero cents, so 10.0 gives "R$10" and 10.5 stays "R$10,50".
	 */
	public static String moneySem00( final String moeda, final double d ) {
		String result = money( moeda, d );
		if( result.endsWith( "00" ) )
			result = result.substring( 0, result.length() - 3 );
		return result;
	}

	public static String repl( final Character c, final int n ) {
		return repl( c + "", n );
	}

	/**
	 * Delimiters come back as tokens, so spaces and punctuation are copied through. Listed
	 * connectives are lowercased except as the first token, single chars and the listed Roman
	 * numerals are kept as given, and other tokens get an upper first letter: "CASA DE PEDRA II"
	 * gives "Casa de Pedra II".
	 */
	public static String maiusculasMinusculas( final String s ) {
		final StringTokenizer st = new StringTokenizer( s, "/., |:()[]{}*&#$!@_=+\\?<>'", true );
		String result = "";
		boolean primeiro = true;
		while( st.hasMoreTokens() ) {
			String tok = st.nextToken();
			if( ( "|DE|DA|DO|DOS|DAS|COM|SEM|NO|E|À|NA|EM|".contains( "|" + tok.toUpperCase() + "|" ) ) && !result.isEmpty() && !primeiro )
				tok = tok.toLowerCase();
			else if( tok.length() == 1 || ( "|II|III|IV|VI|VII|VIII|IX|".contains( "|" + tok + "|" ) ) )
				;
			else
				tok = tok.substring( 0, 1 ).toUpperCase() + tok.substring( 1 ).toLowerCase();
			result += tok;
			primeiro = false;
		}
		return result;
	}

	public static String leftOf( String s, final String x ) {
		if( s.contains( x ) )
			s = s.substring( 0, s.indexOf( x ) );
		return s;
	}

	/**
	 * Includes x itself; empty when x is absent.
	 */
	private static String from( String s, final String x ) {
		if( s.contains( x ) ) {
			s = s.substring( s.indexOf( x ) );
			return s;
		}
		return "";

	}

	private static String fromLast( String s, final String x ) {
		if( s.contains( x ) ) {
			s = s.substring( s.lastIndexOf( x ) );
			return s;
		}
		return "";

	}

	/**
	 * Empty when x is absent, while rightOfOrAllIfNotContains returns all of s instead.
	 */
	public static String rightOf( String s, final String x ) {
		if( s.contains( x ) ) {
			s = s.substring( s.indexOf( x ) + x.length() );
			return s;
		}
		return "";
	}

	public static String rightOfOrAllIfNotContains( String s, final String x ) {
		if( s.contains( x ) ) {
			s = s.substring( s.indexOf( x ) + x.length() );
			return s;
		}
		return s;
	}

	public static String rightOfLast( String s, final String x ) {
		if( s.contains( x ) )
			s = s.substring( s.lastIndexOf( x ) + x.length() );
		return s;
	}

	public static String leftOfLast( String s, final String x ) {
		if( s.contains( x ) )
			s = s.substring( 0, s.lastIndexOf( x ) );
		return s;
	}

	/**
	 * Adiciona "..." com final semântico
	 */
	public static String etc( final String s, final int max ) {
		return etc( s, max, 3 );
	}

	/**
	 * Keeps a head and a tail joined by pontos dots; strings shorter than max come back unchanged.
	 * The head cut prefers a space between 70% and 80% of max, then the last space between 50% and
	 * 70%, else exactly 70%. Limits where 70% of max is below 7 keep only the first max chars.
	 */
	public static String etc( final String s, final int max, final int pontos ) {
		String reticencias = repl( '.', pontos );
		if( s == null )
			return "";
		if( s.length() < max )
			return s;
		final int p50 = (int) ( max * 0.5 ), p70 = (int) ( max * 0.7 ), p80 = (int) ( max * 0.8 );
		int p1 = p70, p2 = p70 + 1;
		String result;
		if( p70 < 7 )
			result = left( s, max ) + reticencias;
		else {
			int p;
			// 1º opção: palavra... - separado por espaço
			p = s.indexOf( ' ', p70 );
			if( p != -1 && p < p80 )
				p1 = p;
			else {
				// 2º opção: ...palavra - separado por espaço
				p = s.substring( 0, p70 ).lastIndexOf( ' ' );
				if( p != -1 && p > p50 )
					p1 = p;
			}
			result = s.substring( 0, p1 ).trim();
			final String s2 = Str.right( s, max - result.length() ).trim();
			result += reticencias + s2;
		}
		// Collapses runs longer than the ellipsis, such as a tail starting with '.', one dot at a
		// time.
		while( result.contains( reticencias + "." ) ) {
			final int p = result.indexOf( reticencias + "." );
			result = result.substring( 0, p ) + result.substring( p + 1 );
		}
		// The head loses its last char until the result fits: with max 10, "Balde c/ 6 Long Neck"
		// goes from "Balde c...eck" to "Bald...eck".
		while( result.length() > max )
			if( result.contains( reticencias ) ) {
				String s1 = Str.leftOf( result, reticencias );
				s1 = s1.substring( 0, s1.length() - 1 );
				result = s1 + from( result, reticencias );
			} else
				result = left( result, max ).trim();
		// If shortening saved nothing, the original text is returned.
		if( result.length() >= s.length() )
			return s;
		return result;
	}

	/**
	 * Null or empty s gives an empty string without antes or depois.
	 */
	public static String ifNotEmpty( final String antes, final String s, final String... depois ) {
		if( s == null || s.isEmpty() )
			return "";
		String result = antes + s;
		for( final String d : depois )
			result += d;
		return result;
	}

	/**
	 * Prints sample outputs of only and of etc at several limits.
	 */
	public static void main2( final String[] args ) throws Exception {
		String desc = "GRANDE | 02 - CALABRESA";
		desc = desc.trim();
		desc = Str.noAccent( desc );
		desc = Str.only( desc, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 -.", '-' );
		System.out.println( "\n" + desc );

		System.out.println( "\n" + etc( "Balde c/ 6 Long Neck", 10 ) );
		System.out.println( "\n" + etc( "Balde c/ 6 Long Neck", 20 ) );
		System.out.println( "\n" + etc( "Balde c/ 6 Long Neck", 30 ) );
		System.out.println( "\n" + etc( "Balde c/ 6 Long Neck", 40 ) );
		System.out.println( "\n" + etc( "Águas, incluindo as águas minerais e as águas gaseificadas, adicionadas de açúcar ou de outros edulcorantes ou aromatizadas", 100 ) );
		System.out.println( "\n" + etc( "Águas, incluindo as águas minerais e as águas gaseificadas, adicionadas de açúcar ou de outros edulcorantes ou aromatizadas", 1000 ) );
	}

	/**
	 * Tira \n \t \r espaços antes e depois
	 */
	public static String trimTudo( String s ) {
		// Strips only newline, tab, carriage return and space, so CHAR_160 is kept; s must not be
		// null.
		while( s.startsWith( "\n" ) || s.startsWith( "\t" ) || s.startsWith( "\r" ) || s.startsWith( " " ) )
			s = s.substring( 1 );
		while( s.endsWith( "\n" ) || s.endsWith( "\t" ) || s.endsWith( "\r" ) || s.endsWith( " " ) )
			s = s.substring( 0, s.length() - 1 );
		return s;
	}

	/**
	 * True only when both filtered lowercase, accent-free forms are non-empty and neither contains
	 * the other, so "São Paulo" and "sao" give false; both arguments must be non-null.
	 */
	public static boolean naoEhEmptyENaoContains( String s1, String s2 ) {
		s1 = Str.noStrangeChars( Str.noAccent( s1.trim().toLowerCase() ) );
		s2 = Str.noStrangeChars( Str.noAccent( s2.trim().toLowerCase() ) );
		if( s1.isEmpty() )
			return false;
		if( s2.isEmpty() )
			return false;
		if( s1.contains( s2 ) || s2.contains( s1 ) )
			return false;
		return true;
	}

	public static boolean isEmptyOrNull( final String s ) {
		if( !( s == null || trimTudo( s ).isEmpty() ) )
			return false;
		return true;
	}

	/**
	 * Searches s2 only after s1; null when either is missing, so ("a[b]c", "[", "]") gives "b".
	 */
	public static String between( String s, final String s1, final String s2 ) {
		int p1 = s.indexOf( s1 );
		if( p1 == -1 )
			return null;
		p1 += s1.length();
		final int p2 = s.indexOf( s2, p1 );
		if( p2 == -1 )
			return null;
		s = s.substring( p1, p2 );
		return s;

	}

	/**
	 * Text that upper-casing would change is left as typed.
	 */
	public static String maiusculasMinusculasSeMAIUSCULA( String s ) {
		if( s.equals( s.toUpperCase() ) )
			s = Str.maiusculasMinusculas( s );
		return s;
	}

}
