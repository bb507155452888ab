/*
 * Keeps purchase transactions keyed by token in an ORMLite table, reached through a singleton
 * whose DatabaseHelper is set by init. getTransaction, addTransaction and getAllTransactions skip
 * all database work when init has not run, returning null, nothing or an empty list.
 * addTransaction and addIFStoTransaction both start from getTransaction, so a token that is
 * already stored is updated in place rather than inserted again. SQLExceptions are printed and
 * swallowed throughout.
 */
package com.alrefen.imcreader.data;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmLiteTransactionDAO implements TransactionDao {

	private static final String TAG = "IMCReader.ORMltd";
	private static OrmLiteTransactionDAO instance;
	private DatabaseHelper databaseHelper;
	
	private OrmLiteTransactionDAO() {}

	public static synchronized OrmLiteTransactionDAO getInstance() {

		if(instance == null)
			instance = new OrmLiteTransactionDAO();

		return instance;
	}
	
	public void init(DatabaseHelper helper) {
		this.databaseHelper = helper;
	}
	
	public Transaction getTransaction(String token) {
		
		List<Transaction> transactionList = new ArrayList<Transaction>();
		
		try {
			
			// Without a helper the list stays empty and null is returned.
			if(databaseHelper != null) {
				transactionList = databaseHelper.getTransactionDao().queryBuilder().where().eq(Transaction.FIELD_NAME_TRANS_TOKEN, token).query();
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Only the first row is used if several share the token.
		return transactionList.size() > 0 ? transactionList.get(0) : null;
	}
	
	public void addTransaction(Transaction transaction) {
		Log.w(TAG, "Adding transaction:");
		// U is the ifs_id and T the token; null values are logged as the text NULL.
		Log.d(TAG, "- U: '" + (transaction.getIFS_id() == null ? "NULL" : transaction.getIFS_id()) + "'");
		Log.d(TAG, "- T: '" + (transaction.getTrans_token()== null ? "NULL" : transaction.getTrans_token()) + "'");
        try {
			
			if(databaseHelper != null) {
				Dao<Transaction, Long> transactionDao = databaseHelper.getTransactionDao();
				if(transaction != null) {
					// The token lookup decides between create and update. ORMLite's update matches
					// the row by trans_id, so the passed object takes the stored row's id.
					Transaction transactionToSave = getTransaction(transaction.getTrans_token());
					if(transactionToSave == null) {
						Log.i(TAG, "- Transaction created");
						transactionDao.create(transaction);
					} else {
						Log.i(TAG, "- Transaction updated");
						transaction.setTransID(transactionToSave.getTransID());
						transactionDao.update(transaction);
					}
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	public List<Transaction> getAllTransactions() {
		
		List<Transaction> transactions = new ArrayList<Transaction>();
		
		try {
			
			if(databaseHelper != null) {
				Dao<Transaction, Long> transactionDao = databaseHelper.getTransactionDao();
				// A null Dao is treated like a failed read and yields the empty list.
				if(transactionDao != null)
					transactions = transactionDao.queryForAll();
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return transactions;
	}

	/**
	 * Fills ifs_id only when the stored row has none, so the first id given for a token is kept
	 * and later ones are ignored; an unknown token does nothing.
	 */
	public void addIFStoTransaction(String trans_token, String ifs_id) {
		Transaction transaction = getTransaction(trans_token);
		if(transaction != null && transaction.getIFS_id() == null) {
			transaction.setIFS_id(ifs_id);
			try {
				
				Dao<Transaction, Long> transactionDao = databaseHelper.getTransactionDao();
				if(transactionDao != null)
					transactionDao.update(transaction);
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteAllTransactions() {
		try {
			Dao<Transaction, Long> transactionsDao = databaseHelper.getTransactionDao();
			DeleteBuilder<Transaction, Long> deleteBuilder = transactionsDao.deleteBuilder();
			// No where clause, so every transaction row is deleted.
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
