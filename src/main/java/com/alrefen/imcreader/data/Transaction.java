/*
 * Maps one purchase transaction row through ORMLite: a generated trans_id, the purchase token that
 * OrmLiteTransactionDAO uses for lookups, and an ifs_id that the DAO fills in later.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;

public class Transaction {

	public static final String FIELD_NAME_TRANS_ID = "trans_id";
	public static final String FIELD_NAME_TRANS_TOKEN = "trans_token";
	public static final String FIELD_NAME_IFS_ID = "ifs_id";
	
	/**
	 * Generated on create; OrmLiteTransactionDAO copies it onto an incoming object before update
	 * so the stored row is the one that changes.
	 */
	@DatabaseField(generatedId = true, columnName = FIELD_NAME_TRANS_ID)
	private Long trans_id;
	@DatabaseField(columnName = FIELD_NAME_TRANS_TOKEN)
	private String trans_token;
	@DatabaseField(columnName = FIELD_NAME_IFS_ID)
	private String ifs_id;
	
	public Long getTransID() {
		return trans_id;
	}
	
	public void setTransID(Long id) {
		trans_id = id;
	}
	
	public String getTrans_token() {
		return trans_token;
	}
	
	public void setTrans_token(String token) {
		trans_token = token;
	}
	
	public String getIFS_id() {
		return ifs_id;
	}
	
	public void setIFS_id(String ifs_id) {
		this.ifs_id = ifs_id;
	}
	
}
