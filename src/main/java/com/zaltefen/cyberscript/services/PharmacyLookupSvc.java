/*
 * Looks up one pharmacy by number against the XMLTrans.aspx endpoint and returns either a
 * CsPharmacy or an error text through PharmacyLookupCallback. lookup starts a PharmacyLookupTask.
 * Its doInBackground builds the request XML, sends it through HttpObj and sorts the reply into a
 * server error, an empty reply or a parsed pharmacy. onPostExecute then reports the outcome to the
 * callback on the UI thread. The context is used for localized strings.
 */
package com.zaltefen.cyberscript.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.SAXhandlers.ResponseSAXHandler;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.ResponseError;
import com.yalehealth.cyberscript.R;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PharmacyLookupSvc {
	public Context context;
	
	public PharmacyLookupSvc(Context context) {
		this.context = context;
	}
	
	public interface PharmacyLookupCallback {
		void onSuccess(CsPharmacy pharmacy);
		void onError(String errorText);
	}
		
	/**
	 * The result pair holds the parsed pharmacy or the error, with the other side left null.
	 */
	public class PharmacyLookupTask extends AsyncTask<String, Void, Pair<CsPharmacy,ResponseError>> {
		public String pharmacyNumber;
		public PharmacyLookupCallback callback;
		
		public PharmacyLookupTask(String pharmacyNumber, PharmacyLookupCallback callback) {
			this.pharmacyNumber = pharmacyNumber;
			this.callback = callback;
		}

	    @Override
	    public Pair<CsPharmacy,ResponseError> doInBackground(String... urls) {
	    	String url = urls[0];
	    	
	    	String request = buildRequestXml(pharmacyNumber);
	    	CsPharmacy pharmacy = null;
			String response = new HttpObj().transmitRequest(url, request);
			ResponseError errorInfo = null;
			
			// Any reply that contains an Error_Code element is treated as a server error, even if
			// it also carries pharmacy data.
			if (response.contains("<Error_Code>")) {
				errorInfo = ResponseError.FromXml(response);
			} else {
				// An empty reply is not parsed; it gets the generic R10006 message.
				if (response.equals("")) {
					errorInfo = new ResponseError();
					errorInfo.ErrorText = base.MsgOvr.getString(PharmacyLookupSvc.this.context, R.string.R10006);
				} else {
					pharmacy = parseResponse(response);
				}
			}
			
	    	return new Pair<CsPharmacy, ResponseError>(pharmacy, errorInfo);
	    }

	    @Override
	    public void onPostExecute(Pair<CsPharmacy, ResponseError> result) {
	    	// A null pharmacy means failure; if parsing failed without an error element, second is
	    	// also null and the generic error is reported.
	    	if (result.first != null) {
	    		callback.onSuccess(result.first);
	    	} else {
	    		callback.onError(result.second != null ? result.second.ErrorText : base.MsgOvr.getString(PharmacyLookupSvc.this.context, R.string.R10006));
	    	}
	    }
	}
	
	public void lookup(String pharmacyNumber, PharmacyLookupCallback callback) {
		String lookupUrl = base.MsgOvr.getString(context, R.string._URLBase) + "XMLTrans.aspx";
        
		PharmacyLookupTask task = new PharmacyLookupTask(pharmacyNumber, callback);
		// The thread-pool executor lets this lookup run in parallel instead of waiting behind
		// other AsyncTasks on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lookupUrl);
	}
	
	/**
	 * Parses the reply with ResponseSAXHandler and returns null when parsing throws, which
	 * onPostExecute reports as the generic error.
	 */
	public final CsPharmacy parseResponse(String response) {
		CsPharmacy pharmacy = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ResponseSAXHandler handler = new ResponseSAXHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(new StringReader(response)));
			
			pharmacy = handler.getPharmacy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pharmacy;
	}
	
	public final String buildRequestXml(String pharmacyNumber) {
		StringBuffer sbRequest = new StringBuffer();
		// A non-empty independant_store_num in the shared params overrides the given number, so
		// every lookup then goes to that store. The request uses Version 2 and LookupType 0.
		sbRequest.append("<Lookup_Req>")
        	.append("<Pharmacy_Number>" + (base.params.independant_store_num != null && !base.params.independant_store_num.equals("") ? base.params.independant_store_num : pharmacyNumber) + "</Pharmacy_Number>")
        	.append("<Resp_Language>").append(base.getResponseLanguage()).append("</Resp_Language>")
        	.append("<SecurityType>0</SecurityType>")
        	.append("<Version>2</Version>")
        	.append("<LookupType>0</LookupType>")
        	.append("</Lookup_Req>");
		return new String(sbRequest);
	}
}
