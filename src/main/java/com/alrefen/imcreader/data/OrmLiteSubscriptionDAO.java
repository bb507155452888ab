/*
 * Stores in-app subscription rows through an ORMLite Dao taken from a shared DatabaseHelper,
 * exposed as a lazily created singleton. init must receive the helper before any other call,
 * because every method reads databaseHelper without a null check. Saving looks the row up by SKU
 * to choose between create and update, and sets the "subscribed" preference through
 * OrmLitePreferenceDAO. Lookups sort by the order column and return the first match. SQLExceptions
 * are printed and swallowed, so reads fall back to null or an empty list; only the two
 * column-adding methods rethrow them as unchecked exceptions.
 */
package com.alrefen.imcreader.data;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmLiteSubscriptionDAO implements SubscriptionDao {
	
	private static OrmLiteSubscriptionDAO instance;
	private DatabaseHelper databaseHelper;
	
	private OrmLiteSubscriptionDAO() {}
	
	/**
	 * synchronized so that concurrent first calls create only one instance; every later call
	 * returns that same object.
	 */
	public static synchronized OrmLiteSubscriptionDAO getInstance() {
		
		if(instance == null)
			instance = new OrmLiteSubscriptionDAO();
		
		return instance;
	}
	
	/**
	 * Replaces the helper on each call, and every holder of the singleton sees the new helper from
	 * then on.
	 */
	public void init(DatabaseHelper helper) {
		this.databaseHelper = helper;
	}
	
	public void saveSubscriptionToDB(Subscription subscription) {
		
		try {
			
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			
			// A null subscription, or one with an empty SKU, is only logged and nothing is
			// written.
			if(subscription != null && !subscription.getSubscriptionSku().isEmpty()) {
				
				// Existence is judged by SKU alone, so a second object with the same SKU takes the
				// update branch.
				Subscription savedSubscription = getSubscriptionWithSKU(subscription.getSubscriptionSku());
				
				if(savedSubscription == null) {
					subscriptionDao.create(subscription);
					OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("subscribed", true);
					Log.v("IMCReader", "*-*-* SUB CREATED" );
					if (!(subscription.getSubscriptionPrice() == null) && !subscription.getSubscriptionPrice().isEmpty())
						Log.v("IMCReader", "*-*-* SUB PRICE ON CREATE " + subscription.getSubscriptionPrice());
					else
						Log.v("IMCReader", "*-*-* SUB PRICE WAS EMPTY. probably an initial create");
				} else {
					// ORMLite update writes the row whose sub_id equals this object's
					// subscriptionID, so the passed object must carry that id for the stored row
					// to change.
					subscriptionDao.update(subscription);
					Log.v("IMCReader", "*-*-* SUB PRICING UPDATED" );
					if (!(subscription.getSubscriptionPrice() == null) && !subscription.getSubscriptionPrice().isEmpty())
						Log.v("IMCReader", "*-*-* SUB PRICE ON UPDATE " + subscription.getSubscriptionPrice());
					else
						Log.v("IMCReader", "*-*-* SUB PRICE WAS EMPTY. probably an initial update");
					// Both branches set the flag to true; no method in this class sets it back to
					// false.
					OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("subscribed", true);
				}

				// Reads every row back only to log each stored price; the list is not used
				// otherwise.
				List<Subscription> subList = OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions();
				for (Subscription sub : subList) {
					Log.v("IMCReader", "*-*-* price pulled from db " + sub.getSubscriptionPrice());
				}

			} else {
				Log.v("IMCReader", "*-*-* SUB SAVE FAILED");
			}
			
		} catch (SQLException e) {
			// Failures from the helper, the lookup or the write all end here, and the caller gets
			// no signal of them.
			Log.v("IMCReader", "*-*-* SUB SAVE TRIED AND FAILED" );
			e.printStackTrace();
		}
		
	}
	
	public Subscription getSubscriptionWithSKU(String subSKU) {
		
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		
		try {
			
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			
			// Sorting by order ascending means that when several rows share a SKU, the one with
			// the lowest order value is returned; if the query throws, the list stays empty and
			// null is returned.
			subscriptions = subscriptionDao.queryBuilder().orderBy("order", true).where().eq("sku", subSKU).query();
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return subscriptions.size() > 0 ? subscriptions.get(0) : null;
	}
	
	public Subscription getSubscriptionWithOrderNumber(int subOrderNumber) {
		
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		
		try {
			
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			
			// Returns the first row whose order equals the argument, or null when none matches or
			// the query fails.
			subscriptions = subscriptionDao.queryBuilder().orderBy("order", true).where().eq("order", subOrderNumber).query();
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return subscriptions.size() > 0 ? subscriptions.get(0) : null;
	}
	
	public List<Subscription> getAllSubscriptions() {
		
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		
		try {
			
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			
			// On failure the empty list created above is returned, never null.
			subscriptions = subscriptionDao.queryForAll();
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return subscriptions;
	}

	/*
	 * returns the stored price of the subscription with the given sku,
	 * or an empty string if no such subscription is stored.
	 */
	public String getSubscriptionPriceForDisplay(String subSKU) {

		List<Subscription> subscriptions = new ArrayList<Subscription>();

		try {

			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();

			subscriptions = subscriptionDao.queryBuilder().orderBy("order", true).where().eq("sku", subSKU).query();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		String priceStr = "";
		// If the matching row stores a null price, that null is returned rather than the empty
		// string.
		if (subscriptions.size() > 0) {
			// get the first subscription sku that matches.
			priceStr = subscriptions.get(0).getSubscriptionPrice();
		}
		return priceStr;
	}
	
	public void deleteAllSubscriptions() {
		
		try {
			
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			// A DeleteBuilder with no where clause removes every row of the table.
			DeleteBuilder<Subscription, Long> deleteBuilder = subscriptionDao.deleteBuilder();
			deleteBuilder.delete();
            Log.v("IMCReader", "*-*-* DELETED SUBS" );
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void addPriceInMicrons() {
		try {
			Dao<Subscription, Long> dao = databaseHelper.getSubscriptionDao();
			// Adds the column to a table created before the field existed, giving existing rows an
			// empty string; if the column already exists the statement fails, and the exception is
			// rethrown instead of swallowed.
			dao.executeRaw("ALTER TABLE `subscription` ADD COLUMN " + Subscription.FIELD_NAME_PRICE_AMOUNT_MICRONS + " STRING DEFAULT '';");
			Log.v("IMCReader", "********** add "+Subscription.FIELD_NAME_PRICE_AMOUNT_MICRONS+" field succeeded");
		} catch (SQLException e) {
			e.printStackTrace();
			Log.v("IMCReader", "********** add "+Subscription.FIELD_NAME_PRICE_AMOUNT_MICRONS+" field failed !!!!!!!!");
			throw new RuntimeException(e);
		}
	}

	public void addCurrencyCode() {
		try {
			Dao<Subscription, Long> dao = databaseHelper.getSubscriptionDao();
			// Same schema step for the currency column, with the same rethrow on failure.
			dao.executeRaw("ALTER TABLE `subscription` ADD COLUMN " + Subscription.FIELD_NAME_PRICE_CURRENCY_CODE + " STRING DEFAULT '';");
			Log.v("IMCReader", "********** add "+Subscription.FIELD_NAME_PRICE_CURRENCY_CODE+" field succeeded");
		} catch (SQLException e) {
			e.printStackTrace();
			Log.v("IMCReader", "********** add "+Subscription.FIELD_NAME_PRICE_CURRENCY_CODE+" field failed !!!!!!!!");
			throw new RuntimeException(e);
		}
	}
}
