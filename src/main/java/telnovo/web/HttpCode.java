/*
 * Pairs an HTTP status number with a default Portuguese message; the last three entries reuse the
 * numbers of 403 and 401 under their own messages.
 */
package telnovo.web;

public enum HttpCode {

	OK_200(200, "OK"),

	REQUISICAO_INVALIDA_400(400, "Requisição Inválida"),
	NAO_AUTORIZADO_401(401, "Não autorizado"),
	PROIBIDO_403(403, "Proibido"),
	NAO_ENCONTRADO_404(404, "Não encontrado"),
	TIMEOUT_408(408, "Tempo esgotado"),
	CONFLITO_409(409, "Conflito"),

	ERRO_INTERNO_500(500, "Erro interno"),
	NAO_IMPLEMENTADO_501(501, "Não implementado"),
	SERVICO_INDISPONIVEL_503(503, "Serviço indisponível"),

	// Alias:
	SEM_SESSAO(PROIBIDO_403.getCode(), "Sem sessão"),
	/**
	 * Aliases share a status with another constant, so getCode alone cannot tell them apart.
	 */
	SEM_PERMISSAO(NAO_AUTORIZADO_401.getCode(), "Sem permissão"),
	FALHA_DE_AUTENTICACAO(NAO_AUTORIZADO_401.getCode(), "Falha de autenticação");

	private int code;
	public String msg;

	HttpCode(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getDefaultMsg() {
		return msg;
	}
}
