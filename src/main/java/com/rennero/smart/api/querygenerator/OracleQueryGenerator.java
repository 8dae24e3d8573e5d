/*
 * Supplies Oracle's local and UTC current-time expressions, leaving other query generation to
 * AbstractQueryGenerator.
 */
package com.rennero.smart.api.querygenerator;

/**
 * Query Generator for Oracle
 *
 */
public class OracleQueryGenerator extends AbstractQueryGenerator {

	@Override
	public String getCurrentTimestamp() {
		return "SYSDATE";
	}

	@Override
	public String getUTCCurrentTimestamp() {
		return "SYS_EXTRACT_UTC(SYSTIMESTAMP)";
	}

}
