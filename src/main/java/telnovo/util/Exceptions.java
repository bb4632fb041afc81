package telnovo.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {

	public static String getStackTraceAsString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Prefixos de pacotes que devem ser exibidos no stack trace
	 */
	private static final String[] TELNOVO_PACKAGES = {"contahub","guru","telnovo","nfe","cfe","gulahub","acquire","camara","clubedanf","hangoutsafe","telegram","entregahub","pdt"};

	private static boolean isTelnovo(String classname) {
		for (String s: TELNOVO_PACKAGES) {
			if (classname.startsWith(s)) {
				return true;
			}
		}
		return false;
	}

	public static String getThreadStackTraceAsString() {
		String result = "";

		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

		String delim = "";

		boolean achouTelnoVo = false;

		for (int i=stElements.length-1; i>=2; i--) {
			String classname = stElements[i].getClassName();
			if (!achouTelnoVo && isTelnovo(classname)) {
				achouTelnoVo = true;
			}
			if (achouTelnoVo) {
				result = "\t" + Str.rightOfLast(stElements[i].getClassName(), ".") + "." + stElements[i].getMethodName() + ":" + stElements[i].getLineNumber()
						+ delim+ result;
				delim = "\n";
			}
		}
		return result;
	}

	/**
	 * Devolve a classe e o nome do método que chamou o método atual.
	 * 0 = atual ( mesmo que chamado de getCallerXXXX())
	 * 1 = parent
	 * 2 = ancestral
	 * @return
 	 */
	public static String getCallerClassAndMethod() {
		return getCallerClassAndMethod(1);
	}

	/**
	 * deep
	 * 0 = método chamado
	 * 1 = o que o chamou
	 * 2 = parent
	 * @param deep
	 * @return
	 */
	public static String getCallerClassAndMethod(int deep) {
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

		if (stElements.length<=3+deep) {
			return "";
		}
		return stElements[3+deep].getClassName() + "." + stElements[3+deep].getMethodName();
	}

	/**
	 * Devolve o nome do método que invocou o método atual.
	 * @return
	 */
	public static String getCallerMethodAndLine() {
		return getCallerMethodAndLine(1);
	}

	/**
	 * deep
	 * 0 = método chamado
	 * 1 = o que o chamou
	 * 2 = parent
	 * @param deep
	 * @return
	 */
	public static String getCallerMethodAndLine(int deep) {
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

		if (stElements.length<=3+deep) {
			return "";
		}
		return stElements[3+deep].getMethodName()+":"+ stElements[3+deep].getLineNumber();
	}

	/**
	 * Devolve método e linha do primeiro chamador fora da classe c.
	 * @return
	 */
	public static String getCallerMethodAndLineNotThisClass(Class c) {
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		boolean achou = false;
		for (int i=2; i<stElements.length; i++) {
			if (stElements[i].getClassName().equals(c.getName())) {
				// ainda não saiu da classe
				achou = true;
			} else if (achou) {
				// já pode exibir
				return stElements[i].getMethodName()+":"+ stElements[i].getLineNumber();
			}
		}
		return "";
	}

	public static String getMessage(Exception e) {
		if (e==null) {
			return "";
		}
		String msg = e.getMessage();
		if (msg==null) {
			msg = e.getClass().getName();
		}
		return msg;
	}

	/**
	 * Devolve a mensagem e a linha onde está no nível 'deep'
	 * @param e
	 * @param deep
	 * @return
	 */
	public static String getMessageAndTrace(Exception e, int deep) {
		String result = getMessage(e);
		StackTraceElement[] ss = e.getStackTrace();
		if (ss.length<deep) {
			deep = ss.length-1;
		}
		if (deep>=0 && ss.length>deep) {
			result += " - " + ss[deep].getMethodName() + ":"+ss[deep].getLineNumber();
		}
		return result;
	}


	public static void main(String[] args) {
		try {
			String s = null;
			s.length();
		} catch (Exception e) {
			System.out.println(getMessageAndTrace(e,0));
		}
	}

	public static String getMethodAndLine(Exception e) {
		StackTraceElement[] stElements = e.getStackTrace();
		if (stElements.length==0) {
			return "***";
		} else {
			return stElements[0].getMethodName()+":"+ stElements[0].getLineNumber();
		}
	}
}
