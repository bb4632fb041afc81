package telnovo.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * StringBuffer.append barato para montar CSV<br>
 * data formato: yyyy-mm-dd hh:mm:ss (hora omitida se 00:00:00)<br>
 * textos: "\"" + texto + "\""<br>
 * Separador: ","<br>
 *
 */
public class CsvStringBuffer {
	public static final String TAB = ",";

	StringBuffer sb = new StringBuffer();
	String delim = "";

	/**
	 * Escreva texto entre aspas.
	 * @param s
	 */
	public CsvStringBuffer append(String s) {
		sb.append(delim).append("\"").append(String.valueOf(s).replace("\"", "\"\"")).append("\""); // aspas do texto dobradas
		delim = TAB;
		return this;
	}

	/**
	 * Coluna vazia
	 * @return
	 */
	public CsvStringBuffer append() {
		return append("");
	}


	/**
	 * Salta uma linha
	 * @return
	 */
	public CsvStringBuffer nl() {
		sb.append('\n');
		delim = "";
		return this;
	}

	/**
	 * Número inteiro
	 * @param vd
	 * @return
	 */
	public CsvStringBuffer append(int vd) {
		sb.append(delim).append(vd + "");
		delim = TAB;
		return this;
	}

	/**
	 * Data no formato yyyy-mm-dd hh:mm:ss, sem a hora se for 00:00:00<br>
	 * @param d null: coluna vazia
	 * @return
	 */
	public CsvStringBuffer append(Date d) {
		if (d==null) {
			append("");
		} else {
			append(Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d).replaceAll("00:00:00",""));
		}
		return this;
	}

	/**
	 * Número real com zero casas decimais significativas, sem casas de milhar, sem moeda
	 * @param v
	 */
	public CsvStringBuffer append(double v) {
		String s = getDoubleAsStr(v);

		sb.append(delim).append(s);
		delim = TAB;
		return this;
	}

	private String getDoubleAsStr(double v) {
		String s = BigDecimal.valueOf(v).toPlainString(); // sem expoente

		if (v==0) {
			s = "0";
		} else if (s.endsWith(".0")) {
			s = s.substring(0, s.indexOf('.'));
		}
		return s;
	}

	/**
	 * Número real com prefixo de moeda R$
	 * @param v
	 * @return
	 */
	public CsvStringBuffer appendMoney(double v) {
		String s = getDoubleAsStr(v);

		sb.append(delim).append("R$" + s);
		delim = TAB;
		return this;
	}

	public String toString() {
		return sb.toString();
	}
}
