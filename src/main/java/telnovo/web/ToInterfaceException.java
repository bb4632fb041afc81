/*
 * Carries an HTTP status with a message, so RestServlet.service can answer with that status and
 * the message as plain text.
 */
package telnovo.web;

@SuppressWarnings("serial")
public class ToInterfaceException extends RuntimeException {
	
	//============================================================================================
	private HttpCode errorCode;
	
	//============================================================================================
	public ToInterfaceException (String msg) {
		this (HttpCode.REQUISICAO_INVALIDA_400,msg);
	}
	
	//============================================================================================
	public ToInterfaceException (HttpCode errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}
	
	//============================================================================================
	public ToInterfaceException (HttpCode errorCode) {
		this (errorCode,errorCode.getDefaultMsg());
	}
	
	//============================================================================================
	public ToInterfaceException (String msg, Exception e) {
		// Leaves errorCode null, so getHttpErrorCode falls back to 500, while the message-only
		// constructor gives 400.
		super (msg,e);
	}

	//============================================================================================
	public int getHttpErrorCode() {
		if (errorCode==null)
			return HttpCode.ERRO_INTERNO_500.getCode();
		else
			return errorCode.getCode();
	}
	
}
