/*
 * Holds a patient's profile and prescription list and refreshes them with a one-hour cache.
 * lookupProfile answers at once while mUpdateTime is still in the future. Otherwise an unclaimed
 * profile re-checks its prescriptions through RxLookupSvc, and a claimed one requests the profile
 * through JsonRequestMgr and takes the server's list. Both paths sort the list, set mUpdateTime
 * and report through LookupProfileCallback. mUpdateTime and mIsClaimed are transient, so a
 * deserialized profile comes back with no expiry and unclaimed, and its next lookup goes to the
 * network.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.zaltefen.cyberscript.services.RxLookupSvc;
import com.yalehealth.cyberscript.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CProfile implements Serializable
{
    public CPatient Patient;
    /**
     * Serialized, and sent as the request's UpdateTime in a claimed lookup; it is separate from
     * the cache expiry mUpdateTime.
     */
    public Date UpdateTime;
    public List<CPrescription> Prescriptions;

    /**
     * Cache expiry; when it is null or not after the current time, lookupProfile fetches again.
     */
    public transient Date mUpdateTime;
    public transient boolean mIsClaimed;

    public static final long serialVersionUID = 7603585545564792423L;

    public CProfile(CPatient patient, List<CPrescription> prescriptions)
    {
        Patient = patient;
        Prescriptions = prescriptions;
    }

    /**
     * Passing true clears the expiry so the next lookupProfile refetches; passing false counts the
     * profile as fresh for one hour from now.
     */
    public void needsUpdate(boolean bEmptyUpdateTime)
    {
        if (bEmptyUpdateTime)
            mUpdateTime = null;
        else
        {
            mUpdateTime = new Date();
            // Marks the profile as cached for one hour.
            mUpdateTime.setTime(mUpdateTime.getTime() + DateUtils.HOUR_IN_MILLIS);
        }
    }

    public interface LookupProfileCallback
    {
        void onProfileLookup(boolean bCached, String errorMsg);
    }

    //  constructor to create a CProfile holding a single prescription
    public CProfile(CPrescription prescription)
    {
        Patient  = new CPatient();
        Patient.Name  = prescription.Name;
        Patient.Phone = prescription.Phone;
        Patient.Id    = -1;

        Prescriptions = new ArrayList<>();
        Prescriptions.add(prescription);

        //  do not set the update time for this object!
    }
    
    /**
     * Precondition: profile.Patient must be non-null whenever the response list has entries, since
     * its Name is copied onto each one. Afterwards the data is cached for an hour and sorted, and
     * the callback is told it succeeded.
     */
    public final void BuildPrescriptionListFromProfileResponse(CProfile profile, final LookupProfileCallback callback)
    {
        //  the server's prescriptions replace ours; they carry the name from the actual user profile!
        Prescriptions = profile.Prescriptions;
        for (CPrescription pre : Prescriptions)
            pre.Name = profile.Patient.Name;

        mUpdateTime = new Date();
        mUpdateTime.setTime(mUpdateTime.getTime() + DateUtils.HOUR_IN_MILLIS);

        SortPrescriptionList();
        
        callback.onProfileLookup(true, null);
    }


    public final void SortPrescriptionList()
    {
        Collections.sort(Prescriptions, new Comparator<CPrescription>()
        {
            public int compare(CPrescription p1, CPrescription p2)
            {
                // Prescriptions with a drug name come first, ordered by it; those without are
                // ordered by RxNumber, which must then be non-null on p1.
                if (p1.DrugName != null && p2.DrugName != null)
                    return p1.DrugName.compareTo(p2.DrugName);
                // Only one side has a drug name here, and that side sorts first, e.g. p1 named and
                // p2 unnamed returns -1.
                if (p1.DrugName != null || p2.DrugName != null)
                    return p1.DrugName != null ? -1 : 1;

                return p1.RxNumber.compareTo(p2.RxNumber);
            }
        });
    }

    //  override Object method equals
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if ((obj == null)                  ||
            (!(obj instanceof CProfile))   ||
            (((CProfile)obj).Patient == null) ||
            (Patient == null))
                return false;

        return (((CProfile)obj).Patient.equals(Patient));
    }   //  end of override Object method equals
    
    /**
     * True as soon as one prescription is hidden; an empty list gives false.
     */
    public boolean isHiddenPrescriptions()
    {
        for (CPrescription pre : Prescriptions)
        {
            if (pre.IsHidden)
                return true;
        }
        return false;
    }

    public List<CPrescription> getAllPrescriptions()
    {
        return Prescriptions;
    }

    public List<CPrescription> getVisiblePrescriptions()
    {
        return getVisiblePrescriptions(null);
    }
    
    /**
     * Keeps the order of Prescriptions; a hidden prescription is still included when addVisible
     * contains it, matched by CPrescription.equals.
     */
    public List<CPrescription> getVisiblePrescriptions(List<CPrescription> addVisible)
    {
        List<CPrescription> visiblePres = new ArrayList<>();
        
        for (CPrescription pre : Prescriptions)
        {
            if (!pre.IsHidden  ||  (addVisible != null  &&  addVisible.contains(pre)))
                visiblePres.add(pre);
        }
        
        return visiblePres;
    }



    /**
     * The callback runs asynchronously: on success the list is replaced and sorted, and on error
     * the list and expiry are left unchanged.
     */
    public final void lookupPrescriptions(List<CPrescription> prescriptions, final Context activity, final LookupProfileCallback callback)
    {
        RxLookupSvc rxLookupSvc = new RxLookupSvc(activity);

        rxLookupSvc.lookupRxsForUser(prescriptions, base.user.getUsername(), new RxLookupSvc.RxLookupCallback()
        {
            public void onSuccess(List<CPrescription> updatedPrescriptions)
            {
                boolean bCacheResponse = true;

                Prescriptions = updatedPrescriptions;

                SortPrescriptionList();

                //  if all prescriptions had no errors,
                //  include the profile in our cache.
                for (CPrescription pre : Prescriptions)
                {
                    if (pre.getLookupError(activity) != null)
                    {
                        // One failed lookup is enough to leave the result uncached.
                        bCacheResponse = false;
                    }
                }

                //  good result, add to cache?
                mUpdateTime = new Date();
                // Without the extra hour, mUpdateTime is the current moment, which is already
                // expired by the next check, so an errored result is shown once but fetched again
                // on the next lookup.
                if (bCacheResponse)
                    mUpdateTime.setTime(mUpdateTime.getTime() + DateUtils.HOUR_IN_MILLIS);
                
                callback.onProfileLookup(true, null);
            }

            public void onError(String errorMsg)
            {
                callback.onProfileLookup(false, errorMsg);
            }
        });
    }


    public boolean isClaimed()
    {
        return mIsClaimed;
    }

    public void setClaimed(boolean mIsClaimed)
    {
        this.mIsClaimed = mIsClaimed;
    }



    public void lookupProfile(final String profileId, final Context activity, final LookupProfileCallback callback)
    {
        //  if cached, return the cached result!
        if (mUpdateTime != null  &&  mUpdateTime.after(new Date()))
        {
            callback.onProfileLookup(true, null);
            return;
        }

        // Unclaimed profiles re-check their current prescriptions instead of asking the server for
        // a profile.
        if (!mIsClaimed)
        {
            lookupPrescriptions(Prescriptions, activity, callback);
            return;
        }


        JsonTransaction.ProfileLookupRequest request = new JsonTransaction.ProfileLookupRequest();
        request.Username  = base.user.getUsername();
        request.PatientId = Patient.Id;
        request.RequestProfile = false;
        request.UpdateTime = UpdateTime;

        JsonRequestMgr requestMgr = new JsonRequestMgr(activity);

        requestMgr.jsonRequest(request, JsonTransaction.ProfileLookupResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.ProfileLookupResponse>()
        {
            public void handleJsonResponse(JsonTransaction.ProfileLookupResponse response, String errorMsg)
            {
                //  if we have a valid result, set the profile.
                if (errorMsg == null  &&  response.IsSuccess)
                {
                    CProfile respProfile = response.Profile;

                    if (respProfile != null  &&  respProfile.Prescriptions != null)
                    {
                        BuildPrescriptionListFromProfileResponse(respProfile, callback);
                        // Returning here keeps the error callback below from also firing.
                        return;
                    }
                }
                
                String msg = base.MsgOvr.getString(activity, R.string.R10006);
                callback.onProfileLookup(false, msg);
            }
        });
    }   //  end of method lookupProfile



}   //  end of class CProfile
