/*
 * Looks up prescription status or refill details against the XMLTrans.aspx endpoint and merges the
 * reply with what the app already holds for each prescription. Every public lookup ends in
 * performLookup, which checks the security code, snapshots local fields keyed by Rx number and
 * starts an RxLookupTask. The task builds the Lookup_Req XML, sends it through HttpObj and parses
 * the reply on a background thread, then calls back on the UI thread. performLookup's wrapper
 * callback restores the local fields, drops duplicates and updates the in-memory user before the
 * caller's callback runs.
 */
package com.zaltefen.cyberscript.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.SAXhandlers.ResponseSAXHandler;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.ResponseError;
import com.yalehealth.cyberscript.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RxLookupSvc {
	public Context context;
	
	public RxLookupSvc(Context context) {
		this.context = context;
	}
	
	public interface RxLookupCallback {
		void onSuccess(List<CPrescription> prescriptions);
		void onError(String errorText);
	}
	
	public interface RxRefillLookupCallback {
		void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingInfo);
		void onError(String errorText);
	}
	
	/**
	 * Wraps a single Rx number and store number into a one-item list; the other fields of the new
	 * CPrescription keep their defaults.
	 */
	public void lookupRx(String rxNumber, String pharmacyNumber, String securityCode, RxLookupCallback callback) {
		CPrescription prescription = new CPrescription();
		prescription.RxNumber = rxNumber;
		prescription.PharmacyNumber = pharmacyNumber;
		
		List<CPrescription> prescriptions = new ArrayList<CPrescription>();
		prescriptions.add(prescription);
		
		lookupRxs(prescriptions, securityCode, callback);
	}
	
	public void lookupRxRefillForUser(CsPharmacy pharmacy, CPrescription prescription, String userName, RxRefillLookupCallback callback) {
		List<CPrescription> prescriptions = new ArrayList<CPrescription>();
		prescriptions.add(prescription);
		
		lookupRxRefillsForUser(pharmacy, prescriptions, userName, callback);
	}
	
	public enum LookupTypes {
		ForRefill,
		ForStatusCheck
	}
	
	public void lookupRxRefillsForUser(CsPharmacy pharmacy, List<CPrescription> prescriptions, String userName, RxRefillLookupCallback callback) {
		// A user-based lookup sends "user=" plus the user name in place of a security code, so it
		// passes the empty-code check in performLookup.
		String lookupCode = "user=" + userName;
		performLookup(prescriptions, LookupTypes.ForRefill, pharmacy, lookupCode, callback);
	}
	
	public void lookupRxs(List<CPrescription> prescriptions, String securityCode, final RxLookupCallback callback) {
		// Status checks pass no pharmacy, so the store number comes from the first prescription.
		// The pharmacy and billing results are dropped here before reaching the caller.
		performLookup(prescriptions, LookupTypes.ForStatusCheck, null, securityCode, new RxRefillLookupCallback() {
			@Override
			public void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy,
					BillingMgr billingInfo) {
				callback.onSuccess(prescriptions);
			}

			@Override
			public void onError(String errorText) {
				callback.onError(errorText);
			}
		});
	}
	
	public void lookupRxsForUser(List<CPrescription> prescriptions, String userName, RxLookupCallback callback) {
		String lookupCode = "user=" + userName;
		lookupRxs(prescriptions, lookupCode, callback);
	}
	
	public final void performLookup(List<CPrescription> prescriptions, LookupTypes type, CsPharmacy pharmacy, String securityCode, RxRefillLookupCallback callback) {
		// This check runs before the empty-list check, so a missing code is an error even when
		// there is nothing to look up.
		if (securityCode == null || securityCode.length() == 0) {
			callback.onError(base.MsgOvr.getString(context, R.string.secCodeError_general));
			return;
		}
		
		// A null or empty list succeeds at once with empty objects and makes no network call.
		if (prescriptions == null || prescriptions.isEmpty()) {
			callback.onSuccess(new ArrayList<CPrescription>(), new CsPharmacy(), new BillingMgr());
			return;
		}
		
		List<PrescriptionRequest> requests = new ArrayList<PrescriptionRequest>();
		for (CPrescription p : prescriptions) {
			requests.add(new PrescriptionRequest(p.RxNumber, p.PharmacyNumber, p.IsHidden));
		}
		
		// Build back-up copies of RxNumber=>EnrollmentType,IsHidden,MedSync,PharmacyNumber,Name mappings
		final Map<String,String> enrollmentByRxNumber = new HashMap<String,String>();
		final Map<String,Boolean> hiddenByRxNumber = new HashMap<String,Boolean>();
		final Map<String,Boolean> medsyncByRxNumber = new HashMap<String,Boolean>();
		final Map<String,String> pharmNoByRxNumber = new HashMap<String,String>();
		final Map<String,String> nameByRxNumber = new HashMap<String,String>();
		for (CPrescription p : prescriptions) {
			// Defaulting to "N" also changes the caller's own objects. Because the maps are keyed
			// by Rx number, a later prescription with a repeated number overwrites the entries of
			// an earlier one.
			if (p.EnrollmentType == null)
				p.EnrollmentType = "N";
			enrollmentByRxNumber.put(p.RxNumber, p.EnrollmentType);
			hiddenByRxNumber.put(p.RxNumber, p.IsHidden);
			medsyncByRxNumber.put(p.RxNumber, p.MedSync);
			pharmNoByRxNumber.put(p.RxNumber, p.PharmacyNumber);
			nameByRxNumber.put(p.RxNumber, p.Name);
		}
		
		// Execute lookup
		RxLookupTask task = new RxLookupTask(requests, pharmacy, securityCode, type, new RxRefillLookupCallback() {
			@Override
			public void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingInfo) {
				// Recover EnrollmentType,IsHidden,MedSync,PharmacyNumber
				for (CPrescription p : prescriptions) {
					// The reply may carry a changed Rx number, so the lookup uses OrigRxNumber
					// when present. Writing it back leaves OrigRxNumber set on every result; a
					// result that had none gets its own RxNumber.
					String useRxNumber = p.RxNumber;
					if (p.OrigRxNumber != null && !p.OrigRxNumber.equals(""))		// Prefer the original Rx number when present
						useRxNumber = p.OrigRxNumber;
					p.OrigRxNumber = useRxNumber;
					
					// Only a request entry whose name is non-null and differs from the reply's
					// name counts as a mismatch. A number absent from the request passes this
					// check, and then gets null EnrollmentType and PharmacyNumber and false flags
					// below.
					boolean rxFoundInRequest = true;
					if (nameByRxNumber.containsKey(useRxNumber)) {
						String expectedName = nameByRxNumber.get(useRxNumber);
						if (expectedName != null && !expectedName.equals(p.Name))
							rxFoundInRequest = false;
					}
					if (!rxFoundInRequest)	{
						p.Status = "A";		// Activate a prescription whose name differs from the requested one
						continue;			// Skip changing the EnrollmentType,IsHidden,MedSync,PharmacyNumber
					}
					p.EnrollmentType = enrollmentByRxNumber.get(useRxNumber);
					p.IsHidden = hiddenByRxNumber.get(useRxNumber) != null ? hiddenByRxNumber.get(useRxNumber) : false;
					p.MedSync = medsyncByRxNumber.get(useRxNumber) != null ? medsyncByRxNumber.get(useRxNumber) : false;
					p.PharmacyNumber = pharmNoByRxNumber.get(useRxNumber);
				}
				
				// Deduplication runs after restoration, so the choice between duplicates uses the
				// locally restored IsHidden.
				List<CPrescription> toSaveInDb = deduplicatePrescriptions(prescriptions);

				// Update prescriptions in memory if the user is initialized
				if (base.user != null && base.user.isInitialized()) {
					for (CPrescription p : toSaveInDb) {
						base.user.updatePrescription(p);
					}
				}
					
				// The caller receives the deduplicated list, the same one pushed into the user
				// object, not the raw reply.
				callback.onSuccess(toSaveInDb, pharmacy, billingInfo);
			}

			@Override
			public void onError(String errorText) {
				callback.onError(errorText);
			}
		});
		
		String lookupUrl = base.MsgOvr.getString(context, R.string._URLBase) + "XMLTrans.aspx";
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lookupUrl);
	}
	
	/**
	 * Holds the Rx number and store number that become one Prescription_Number element in the
	 * request.
	 */
	public class PrescriptionRequest {
		public String rxNumber;
		public String storeNumber;
		
		public PrescriptionRequest(String rxNumber, String storeNumber, boolean isHidden) {
			this.rxNumber = rxNumber;
			this.storeNumber = storeNumber;
		}
	}
	
	/**
	 * Bundles the three parts of a parsed reply so doInBackground can return them as one value.
	 */
	public class LookupResult {
		public List<CPrescription> prescriptions;
		public CsPharmacy pharmacy;
		public BillingMgr billingInfo;
		
		public LookupResult(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingInfo) {
			this.prescriptions = prescriptions;
			this.pharmacy = pharmacy;
			this.billingInfo = billingInfo;
		}
	}
	
	public class RxLookupTask extends AsyncTask<String, Void, Pair<LookupResult,ResponseError>> {
		public List<PrescriptionRequest> requests;
		public CsPharmacy pharmacy;
		public LookupTypes lookupType;
		public String securityCode;
		public RxRefillLookupCallback callback;

		public RxLookupTask(List<PrescriptionRequest> requests, CsPharmacy pharmacy, String securityCode, LookupTypes lookupType, RxRefillLookupCallback callback) {
			this.requests = requests;
			this.pharmacy = pharmacy;
			this.lookupType = lookupType;
			this.securityCode = securityCode;
			this.callback = callback;
		}

	    @Override
	    public Pair<LookupResult,ResponseError> doInBackground(String... urls) {
	    	String url = urls[0];
	    	
	    	String request = buildRequestXml(requests, pharmacy, securityCode, lookupType);
	    	LookupResult resultObj = null;
			String response = new HttpObj().transmitRequest(url, request);
			ResponseError errorInfo = null;
			
			// Replies are sorted the same way as in the pharmacy lookup: Error_Code means a server
			// error, an empty reply gets R10006, and anything else is parsed.
			if (response.contains("<Error_Code>")) {
				errorInfo = ResponseError.FromXml(response);
			} else {
				if (response.equals("")) {
					errorInfo = new ResponseError();
					errorInfo.ErrorText = base.MsgOvr.getString(RxLookupSvc.this.context, R.string.R10006);
				} else {
					resultObj = parseResponse(response);
				}
			}
			
	    	return new Pair<LookupResult, ResponseError>(resultObj, errorInfo);
	    }

	    @Override
	    public void onPostExecute(Pair<LookupResult, ResponseError> result) {
	    	// parseResponse never returns null, so first is null only when an error branch has set
	    	// second.
	    	if (result.first != null) {
	    		callback.onSuccess(result.first.prescriptions, result.first.pharmacy, result.first.billingInfo);
	    	} else {
	    		callback.onError(result.second.ErrorText);
	    	}
	    }
	}
	
	public final String buildRequestXml(List<PrescriptionRequest> requests, CsPharmacy pharmacy, String securityCode, LookupTypes lookupType) {
		StringBuffer sbRequest = new StringBuffer();
		sbRequest.append("<Lookup_Req>");
		// Refill lookups take the store from the given pharmacy; status checks take it from the
		// first request, which performLookup ensures exists.
		String useStoreNumber = pharmacy != null ? pharmacy.PharmNo : requests.get(0).storeNumber;
		sbRequest.append("<Pharmacy_Number>" + (base.params.independant_store_num != null && !base.params.independant_store_num.equals("") ? base.params.independant_store_num : useStoreNumber) + "</Pharmacy_Number>");
		if (securityCode != null)
			sbRequest.append("<SecurityCode>" + securityCode + "</SecurityCode>");
		sbRequest.append("<Resp_Language>");
		sbRequest.append(base.getResponseLanguage());
		sbRequest.append("</Resp_Language>");
		sbRequest.append("<SecurityType>" + base.params.rxLookSecurityCodeType + "</SecurityType>");
		sbRequest.append("<Version>3</Version>");
		// Status checks send LookupType 1 and refills send 0.
		String lookupTypeString = "1";
		switch (lookupType) {
			case ForRefill:
				lookupTypeString = "0";
				break;
			default:
				break;
		}
		sbRequest.append("<LookupType>" + lookupTypeString + "</LookupType>");
		sbRequest.append("<Prescription_Numbers>");
		for (PrescriptionRequest requestObj : requests) {
			// Each number carries its own StoreNumber attribute, so one request can hold
			// prescriptions from several stores.
			sbRequest.append("<Prescription_Number StoreNumber='" + requestObj.storeNumber + "'>" + requestObj.rxNumber + "</Prescription_Number>");
		}
		sbRequest.append("</Prescription_Numbers>");
		sbRequest.append("</Lookup_Req>");
		return new String(sbRequest);
	}
	
	/**
	 * If parsing throws before the handler's results are read, the empty list and fresh objects
	 * are returned, so the caller sees a success with no prescriptions rather than an error.
	 */
	public final LookupResult parseResponse(String response) {
		List<CPrescription> prescriptions = new ArrayList<CPrescription>();
		CsPharmacy pharmacy = new CsPharmacy();
		BillingMgr billingInfo = new BillingMgr();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ResponseSAXHandler handler = new ResponseSAXHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(new StringReader(response)));
			
			prescriptions = handler.getPrescriptions();
			pharmacy = handler.getPharmacy();
			billingInfo = handler.getBillingInfo();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new LookupResult(prescriptions, pharmacy, billingInfo);
	}
	
	/**
	 * Groups prescriptions by RxNumber in a HashMap, so output order follows the map, not the
	 * input. Single entries pass through. For repeats the last non-hidden one wins, otherwise the
	 * first. Example: [A hidden, A shown, A shown] keeps the third; [A hidden, A hidden] keeps the
	 * first.
	 */
	public final List<CPrescription> deduplicatePrescriptions(List<CPrescription> prescriptions) {
		Map<String,List<CPrescription>> dupsByRxNumber = new HashMap<String,List<CPrescription>>();
		
		for (CPrescription p : prescriptions) {
			List<CPrescription> dups = null;
			if (dupsByRxNumber.containsKey(p.RxNumber)) {
				dups = dupsByRxNumber.get(p.RxNumber);
			} else {
				dups = new ArrayList<CPrescription>();
				dupsByRxNumber.put(p.RxNumber, dups);
			}
			dups.add(p);
		}
		
		List<CPrescription> deDuped = new ArrayList<CPrescription>();
		
		for (List<CPrescription> dups : dupsByRxNumber.values()) {
			if (dups.size() == 1) {
				deDuped.add(dups.get(0));
				continue;
			}
			
			// Select the last non-hidden prescription
			CPrescription nonHidden = null;
			for (CPrescription p : dups) {
				if (!p.IsHidden)
					nonHidden = p;
			}
			if (nonHidden == null)
				nonHidden = dups.get(0);	// If they are all hidden select the first one.
			deDuped.add(nonHidden);
		}
		
		return deDuped;
	}
}
