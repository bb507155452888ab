/*
 * Redeems a voucher over HTTP away from the UI thread. doInBackground sends a GET carrying the
 * code, the publication id and an optional email, then parses the JSON body into jsonObject.
 * onPostExecute hands that object to the VoucherInterface callback.
 */
package com.alrefen.imcreader.util;

import android.net.Uri;
import android.util.Log;

import com.artifex.mupdfdemo.AsyncTask;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.callbacks.VoucherInterface;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoucherHelper extends AsyncTask<Void, Object, Object>
{
	private static final String TAG = "IMCReader.Vouch";
	private VoucherInterface voucherInterface;
	/**
	 * email holds an already-encoded query fragment; the three-argument constructor leaves it
	 * empty, so no email parameter is sent.
	 */
	public String voucherCode = "", email = "";
	public int id;
	public JsonObject jsonObject;
		
	public VoucherHelper(VoucherInterface voucherInterface, String voucherCode, String email, int id)
	{
		this.voucherInterface = voucherInterface;
		this.voucherCode  = voucherCode;
		this.email = "&email=" + Uri.encode(email);	
		this.id = id;
	}
	
	public VoucherHelper(VoucherInterface voucherInterface, String voucherCode, int id)
	{
		this.voucherInterface = voucherInterface;
		this.voucherCode  = voucherCode;
		this.id = id;
	}
	
	@Override
	protected Object doInBackground(Void... voids) 
	{
		Log.w(TAG, "Attempting to redeem voucher...");
		
		// The code is upper-cased before encoding, so the server always receives it in capitals.
		String url = "https://services.apps.publisher.example/voucher/"
				+"?vouchercode=" + Uri.encode(voucherCode.toUpperCase())
				+"&publicationid=" + id
				+ email
				;
		
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		HttpResponse response;
		
		try
		{
			response = client.execute(request);
			HttpEntity responseEntity = response.getEntity();
			InputStream jsoninput = responseEntity.getContent();
			JsonHelper json = new JsonHelper();
			jsonObject = json.createJSONObject(jsoninput);
		}
		catch (IOException e)
		{
			// On an I/O failure jsonObject stays null, and the callback in onPostExecute receives
			// null.
			e.printStackTrace();
		}
				
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		voucherInterface.vouchersubmitted(jsonObject);
	}
}
