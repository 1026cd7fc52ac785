/*
 * Uploads a member photo as an HTTP POST and, when the server accepts it, reloads the member so
 * the listener receives its stored state. The context is held weakly and the group is read once at
 * construction. doInBackground compresses the bitmap, builds the URL and form body from the group
 * and member ids, and sends Basic authentication built from stored preferences. It then checks the
 * status code and a JSON ERROR field before reloading. Any exception along the way is logged and
 * the listener receives null.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.obrorix.loyaltyoperator.listener.SaveMemberImageListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixException;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SaveMemberImage extends AsyncTask<Bitmap, Void, FidelityMember> {
	
	private WeakReference<Context> context;
	private SaveMemberImageListener listener;
	private FidelityMember fm;
	private Group group;
	
	public SaveMemberImage(Context context, SaveMemberImageListener listener, FidelityMember fm) {
		super();
		this.context = new WeakReference<Context>(context);
		this.listener = listener;
		this.fm = fm;
		group = LoUtil.getConnectedGroup(context);
	}

	@Override
	protected FidelityMember doInBackground(Bitmap... params) {
		Bitmap bm = params[0];
		
		FidelityMember fm_return = null;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Compressed as JPEG at quality 95. The bytes are sent Base64-encoded, then form-encoded, in
		// the request body.
		bm.compress(Bitmap.CompressFormat.JPEG, 95, bos);
		byte[] imageInByte = bos.toByteArray();
		
	    // The credential string takes the form apikey;login:password from preferences, each part
	    // empty when unset, and is Base64-encoded into the Basic header below.
	    String storedLogin = ObrorixUtil.getPreferences(context.get(), "apikey", "") + ";" +
	    					ObrorixUtil.getPreferences(this.context.get(), "login", "") + ":" +
	    					ObrorixUtil.getPreferences(this.context.get(), "password", "");
		String urlParameters = "";
		
		URL url = null;
		try {
			// Any GGG and MMM in the URL returned by loadUrlWithPref are replaced with the group
			// id and the member id.
			url = new URL(ObrorixUtil.loadUrlWithPref(context.get(), "https://asp.vendor.example/ImageUploader.do?idGroup=GGG&idMember=MMM").replace("GGG", group.getId().toString()).replace("MMM", fm.getId()));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			
			connection.setDoInput(true);
		    connection.setDoOutput(true);
		    connection.setUseCaches(false);
		    
		    // Base64.NO_WRAP keeps the header value on a single line.
		    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(storedLogin.getBytes(), Base64.NO_WRAP));
		    
		    OutputStream os = connection.getOutputStream();
		    
		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		    
		    // Base64.DEFAULT inserts line breaks, so the encoded image is URL-encoded as well;
		    // this lets the breaks and the Base64 plus and slash characters survive form decoding.
		    urlParameters += "idGroup="+group.getId()+"&idMember="+fm.getId()+"&type=jpeg&"+"photo="+URLEncoder.encode(Base64.encodeToString(imageInByte, Base64.DEFAULT), "UTF-8");
		    
		    writer.write(urlParameters);
		    
		    writer.flush();
	        writer.close();
	        os.close();
		    
	        int lRespCode = connection.getResponseCode();
	        
	        // Any status other than 200, including other 2xx codes, is thrown, ends in the catch
	        // block and leaves the result null.
	        if(lRespCode != HttpURLConnection.HTTP_OK){
	        	throw new ObrorixException(lRespCode+" error code on save member's image");
	        }
	        
	        StringBuilder lDoc = new StringBuilder();
	        BufferedReader iStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        
	        String lLine = null;
	        while ((lLine = iStream.readLine()) != null)
	        {
	            lDoc.append(lLine);
	        }
	        
	        JSONObject json = new JSONObject(lDoc.toString());
	        // A 200 response can still report failure through a non-empty ERROR key, while a
	        // missing key counts as success.
	        if(!"".equals(json.optString("ERROR", ""))) throw new Exception(json.optString("ERROR", ""));
	        // This line runs only when the upload and the JSON check both pass, so fm_return stays
	        // null on every failure path.
	        fm_return = FidelityMemberController.get(context.get(), fm.getId());
			
		} catch (Exception e) {
			Log.e("LOTablet", e.getMessage(), e);
		}
		
		return fm_return;
	}

	@Override
	protected void onPostExecute(FidelityMember result) {
		super.onPostExecute(result);
		
		// The listener is called even on failure, and a null result means the upload or the reload
		// did not succeed.
		listener.processSaveMemberImage(result);
	}
}
