/*
 * Models one account: identity fields, a home pharmacy, a string map UserParams that backs most
 * settings, claimed Profiles, loose OtherPrescriptions, and transient state that init rebuilds.
 * init starts three steps that share one countdown: device registration, home pharmacy lookup, and
 * grouping OtherPrescriptions by patient name into mUnclaimedProfiles. Claiming a profile moves a
 * patient out of the unclaimed groups into Profiles. Setters write fields or UserParams and call
 * AccountMgr.notifyUserChanged, while prescription changes call AccountMgr.updateUserImmediately.
 * Server work goes through JsonRequestMgr, and a pharmacy change finishes in
 * ChangePharmacyResponseHandler and ChangePharmacyFinishCallback.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.ErrorMappings;
import com.zaltefen.cyberscript.GcmRegistration;
import com.zaltefen.cyberscript.GsonSerializer;
import com.zaltefen.cyberscript.UserSchedules;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.zaltefen.cyberscript.services.PharmacyLookupSvc;
import com.yalehealth.cyberscript.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CUser implements Serializable {
    /**
     * Pins the serialized form so stored users keep deserializing. The fields marked transient
     * below are not written, so a deserialized user has null mUnclaimedProfiles and false
     * mIsInitialized until init runs.
     */
    public static final long serialVersionUID = -6247444404841925079L;

    public String Username;
    public String FirstName;
    public String LastName;
    public String Email;

    public String HomePharmacyNumber;
    /**
     * Generic key/value store behind language, device id, transfer pharmacy, callback phone,
     * security codes and schedules.
     */
    public HashMap<String, String> UserParams;
    public Date UpdateTime;

    public List<CProfile> Profiles;
    public List<CPrescription> OtherPrescriptions;

    public transient CsPharmacy mHomePharmacy;
    /**
     * Groups built from OtherPrescriptions, one per patient name, plus at most one group with a
     * null Patient for failed lookups.
     */
    public transient List<CProfile> mUnclaimedProfiles;
    /**
     * Set true only when all three init steps have succeeded.
     */
    public transient boolean mIsInitialized = false;

    public CUser() {
        UserParams = new HashMap<>();
    }

    public interface StepCallback {
        void onSuccess();
        void onError(final String error);
    }

    public void initRegistration(CsPharmacy pharmacy, Context context, final InitUserCallback callback) {
        mHomePharmacy = pharmacy;
        // Needs a non-null pharmacy, since PharmNo is read from it at once.
        HomePharmacyNumber = mHomePharmacy.PharmNo;

        init(context, callback);
    }

    public void init(final Context context, final InitUserCallback callback) {
        // Deserialized or fresh users can arrive with null collections, so each is defaulted
        // before any step reads it.
        if (Username == null) {
            Username = base.MsgOvr.getString(context, R.string.DefaultUserName);
        }
        if (UserParams == null) {
            UserParams = new HashMap<>();
        }
        if (OtherPrescriptions == null) {
            OtherPrescriptions = new ArrayList<>();
        }
        if (Profiles == null) {
            Profiles = new ArrayList<>();
        }
        // Everything in Profiles counts as claimed, whatever flag was stored.
        for (CProfile profile : Profiles) {
            profile.setClaimed(true);
        }
        mUnclaimedProfiles = new ArrayList<>();

        String locale = context.getResources().getConfiguration().locale.getLanguage();
        // The language code "es" is stored as "sp".
        if (locale.equals("es")) locale = "sp";
        setUserParam("LanguageId", locale);

        String deviceId = getDeviceId();
        // setDeviceId stores the id with an "ANDROID" prefix, so it is removed here before
        // registration. For example "ANDROIDabc" becomes "abc", and an unset id is "" and passes
        // through unchanged.
        if (deviceId.startsWith("ANDROID")) deviceId = deviceId.replaceFirst("ANDROID", "");

        // One count per init step below. Only onSuccess decrements, so after any onError the count
        // can't reach zero and a success report can never follow a failure.
        final AtomicInteger pending = new AtomicInteger(3);
        final StepCallback stepCallback = new StepCallback() {
            @Override
            public void onSuccess() {
                synchronized (pending) {
                    // Whichever step finishes last, on whatever thread, runs the completion
                    // exactly once, because only one decrement yields zero.
                    if (pending.decrementAndGet() == 0) {
                        // we've done all initialization steps, so...
                        AccountMgr.notifyUserChanged();
                        mIsInitialized = true;
                        callback.onInit(true, null);
                    }
                }
            }

            @Override
            public void onError(String error) {
                // all errors fail fast.
                callback.onInit(false, error);
            }
        };

        // GCM registration
        initGCMRegistration(deviceId, context, stepCallback);

        // Home pharmacy lookup
        initHomePharmacy(HomePharmacyNumber, context, stepCallback);

        // builds the unclaimed profiles from the stored prescriptions, the same way a server
        // response does; this step always reports success.
        onInitOutsidePrescription_Success(OtherPrescriptions, true, stepCallback);
    }

    public final void initGCMRegistration(String deviceId, final Context context, final StepCallback stepCallback) {
        // Both outcomes count as success, so registration never blocks init. Only a non-null id is
        // stored, and it gets the "ANDROID" prefix.
        GcmRegistration.registerDevice(deviceId, context, new GcmRegistration.GcmRegistrationCallback() {
            @Override
            public void onRegistration(String deviceId, String error) {
                if (deviceId != null) {
                    // we're good
                    setDeviceId(deviceId);
                    stepCallback.onSuccess();
                } else {
                    // non-fatal.
                    stepCallback.onSuccess();
                }
            }
        });
    }

    public final void initHomePharmacy(String homePharmacyNumber, Context context, final StepCallback stepCallback) {
        PharmacyLookupSvc svc = new PharmacyLookupSvc(context);

        // The lookup uses the HomePharmacyNumber field.
        svc.lookup(HomePharmacyNumber, new PharmacyLookupSvc.PharmacyLookupCallback() {
            @Override
            public void onSuccess(CsPharmacy pharmacy) {
                mHomePharmacy = pharmacy;
                stepCallback.onSuccess();
            }

            @Override
            public void onError(String message) {
                // if the pharmacy lookup failed, we're in a pickle -- this is a hard error.
                mHomePharmacy = new CsPharmacy();
                stepCallback.onError(message);
            }
        });
    }

    public final void onInitOutsidePrescription_Success(List<CPrescription> prescriptions, boolean allowNotFounds, StepCallback stepCallback) {
        // Keeps the given list itself as OtherPrescriptions.
        OtherPrescriptions = prescriptions;

        Map<String, CProfile> profileMap = new HashMap<>();
        List<CPrescription> failedRxs = new ArrayList<>();
        // Groups by rx.Name. For example, A("Ann"), B("Bob"), C("Ann") give two groups, Ann
        // holding A and C and Bob holding B. Group order follows HashMap iteration and is not
        // input order.
        for (CPrescription rx : prescriptions) {
            // With allowNotFounds true, failed lookups are grouped by name like any other. With
            // false they are set aside into one nameless group.
            if (!rx.isLookupSuccess() && !allowNotFounds) {
                failedRxs.add(rx);
                continue;
            }
            // A missing enrollment type defaults to "N".
            if (rx.EnrollmentType == null) rx.EnrollmentType = "N";
            if (profileMap.containsKey(rx.Name)) {
                profileMap.get(rx.Name).Prescriptions.add(rx);
            } else {
                CProfile profile = new CProfile(rx);
                profile.needsUpdate(false);
                profileMap.put(rx.Name, profile);
            }
        }

        // Replaces the unclaimed groups entirely, and the step reports success synchronously.
        mUnclaimedProfiles = new ArrayList<>(profileMap.values());
        if (failedRxs.size() != 0) {
            mUnclaimedProfiles.add(new CProfile(null, failedRxs));
        }
        stepCallback.onSuccess();
    }

    public void delete(Context context, String password, DeleteUserCallback callback) {
        AccountMgr.deleteAccount(Username, password, context, callback);
    }

    public interface InitUserCallback {
        void onInit(boolean success, String error);
    }

    public interface DeleteUserCallback {
        void onDelete(boolean success, String error);
    }

    // ---- ---- Profile handling ---- ----

    public List<CProfile> getProfiles() {
        // Claimed profiles come first, then unclaimed ones. The list is new, but the profiles in
        // it are shared with this user.
        List<CProfile> rtn = new ArrayList<>();
        rtn.addAll(Profiles);
        rtn.addAll(mUnclaimedProfiles);
        return rtn;
    }

    /**
     * Needs both values, and each must match exactly. Claimed profiles are searched first, so a
     * claimed match wins over an unclaimed one.
     */
    public CProfile getProfileForPatientInfo(String name, String phone) {
        if (name == null || phone == null) return null;

        for (CProfile profile : Profiles) {
            if (profile.Patient.Name.equals(name) && profile.Patient.Phone.equals(phone)) {
                return profile;
            }
        }

        for (CProfile profile : mUnclaimedProfiles) {
            // Skips the failed-lookup group, which has no Patient.
            if (profile.Patient == null) continue;
            if (profile.Patient.Name.equals(name) && profile.Patient.Phone.equals(phone)) {
                return profile;
            }
        }

        return null;
    }

    public interface ProfileClaimCallback {
        void onProfileClaim(boolean success, String error, CProfile newProfile);
    }

    public final void removeProfileServer(Context context, int patientId) {
        JsonTransaction.RemoveProfileRequest request = new JsonTransaction.RemoveProfileRequest();
        request.Username = Username;
        request.PatientId = patientId;

        JsonRequestMgr mgr = new JsonRequestMgr(context);
        // Fire and forget: local removal in removeProfile has already happened whatever the server
        // answers.
        mgr.jsonRequest(request, JsonTransaction.RemoveProfileResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.RemoveProfileResponse>() {
            @Override
            public void handleJsonResponse(JsonTransaction.RemoveProfileResponse response, String error) {
                // Best effort removal on the backend; the response is ignored.
            }
        });
    }

    public void removeProfile(Context context, CProfile profile) {
        // Only claimed profiles exist on the server, so only they trigger the server call.
        if (Profiles.contains(profile)) {
            Profiles.remove(profile);
            removeProfileServer(context, profile.Patient.Id);
        }
        // Unclaimed groups are derived from OtherPrescriptions, so their prescriptions are removed
        // there too, or the group would reappear on the next init.
        if (mUnclaimedProfiles.contains(profile)) {
            mUnclaimedProfiles.remove(profile);
            for (CPrescription rx : profile.Prescriptions) {
                OtherPrescriptions.remove(rx);
            }
        }
    }

    public void claimProfile(final Context context, final String prescriptionNumber, String pharmacyNumber, final ProfileClaimCallback callback) {
        JsonTransaction.AddProfileRequest request = new JsonTransaction.AddProfileRequest();
        request.Username = Username;
        request.PrescriptionNumber = prescriptionNumber;
        request.PharmacyNumber = pharmacyNumber;

        JsonRequestMgr mgr = new JsonRequestMgr(context);

        mgr.jsonRequest(request, JsonTransaction.AddProfileResponse.class,
            new JsonRequestMgr.JsonResponseCallback<JsonTransaction.AddProfileResponse>() {
            @Override
            public void handleJsonResponse(JsonTransaction.AddProfileResponse response, String error) {
                // Three outcomes: a transport error is passed through as given. A successful
                // response with a profile is added, and it fails with "<name> <AlreadyPresent
                // text>" if that profile is already claimed. Anything else is turned into a
                // message by ErrorMappings.
                if (error != null) {
                    callback.onProfileClaim(false, error, null);
                } else if (response.IsSuccess && response.Profile != null) {
                    if (addProfile(response.Profile)) {
                        callback.onProfileClaim(true, null, response.Profile);
                    } else {
                        callback.onProfileClaim(
                            false,
                            response.Profile.Patient.Name + " " + base.MsgOvr.getString(context, R.string.AlreadyPresent), null);
                    }
                } else {
                    String errorMsg = ErrorMappings.errorMessageForAddProfile(response.Error, prescriptionNumber, context);
                    callback.onProfileClaim(false, errorMsg, null);
                }
            }
        });

    }


    /**
     * Returns false without changes when an equal profile is already claimed. Otherwise it marks
     * the profile claimed, appends it, and drops the first unclaimed group whose Patient equals
     * the new one.
     */
    public boolean addProfile(CProfile profile) {
        // no duplicates, no stale versions. simple.
        if (Profiles.contains(profile)) return false;
        profile.setClaimed(true);

        Profiles.add(profile);

        CProfile uncl = null;
        for (CProfile candidate : mUnclaimedProfiles) {
            if (candidate.Patient == null) continue;
            if (!candidate.Patient.equals(profile.Patient)) continue;
            uncl = candidate;
            break;
        }
        if (uncl != null) {
            // if duplicate, remove it.
            mUnclaimedProfiles.remove(uncl);
            // Also removes that group's prescriptions from OtherPrescriptions, so the patient's
            // prescriptions are not listed both claimed and unclaimed.
            OtherPrescriptions.removeAll(uncl.Prescriptions);
        }

        AccountMgr.notifyUserChanged();
        return true;
    }

    /**
     * Returns one new profile per patient, holding only the given prescriptions that patient has.
     * Profiles with equal Patients are merged, and patients with no match are dropped. For
     * example, profiles Ann{A,B} and Bob{C} with input [A,C,D] give Ann{A} and Bob{C}, and D is
     * lost. Output order is HashMap order.
     */
    public List<CProfile> getReducedProfilesForPrescriptions(List<CPrescription> prescriptions) {
        List<CProfile> rtnList = new ArrayList<>();

        Map<CPatient, List<CPrescription>> patientPrescriptionsMap = new HashMap<>();
        for (CProfile profile : getProfiles()) {
            if (!patientPrescriptionsMap.containsKey(profile.Patient)) {
                patientPrescriptionsMap.put(profile.Patient, new ArrayList<CPrescription>());
            }
            for (CPrescription thisRx : prescriptions) {
                if (profile.Prescriptions.contains(thisRx)) {
                    patientPrescriptionsMap.get(profile.Patient).add(thisRx);
                }
            }
        }

        for (Map.Entry<CPatient, List<CPrescription>> entry : patientPrescriptionsMap.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                rtnList.add(new CProfile(entry.getKey(), entry.getValue()));
            }
        }
        return rtnList;
    }

    // Rx management
    public void addPrescription(CPrescription prescription) {
        // Failed lookups are never stored.
        if (!prescription.isLookupSuccess()) return;

        // if it's already in one of our mailboxes, ignore
        if (OtherPrescriptions.contains(prescription)) return;
        // Unclaimed groups are not scanned directly because they are built from
        // OtherPrescriptions, which was just checked.
        for (CProfile profile : Profiles) {
            if (profile.Prescriptions.contains(prescription)) return;
        }

        // otherwise, add it
        boolean addedToProfile = false;
        // Joins the first unclaimed group with the same patient name, or starts a new group if
        // none matches.
        for (CProfile unclaimed : mUnclaimedProfiles) {
            CPatient patient = unclaimed.Patient;
            if (patient == null) continue;
            if (patient.Name == null) continue;
            if (patient.Name.equals(prescription.Name)) {
                unclaimed.Prescriptions.add(prescription);
                addedToProfile = true;
                break;
            }
        }

        if (!addedToProfile) {
            CProfile newMailbox = new CProfile(prescription);
            newMailbox.needsUpdate(false);
            mUnclaimedProfiles.add(newMailbox);
        }
        // Always recorded in OtherPrescriptions as well, because that list is what init regroups
        // from.
        OtherPrescriptions.add(prescription);

        AccountMgr.updateUserImmediately();
    }

    public void addPrescriptions(List<CPrescription> prescriptions) {
        for (CPrescription rx : prescriptions) {
            addPrescription(rx);
        }
    }

    /**
     * Applies the new version to OtherPrescriptions and to every profile's list, claimed or not.
     */
    public void updatePrescription(CPrescription prescription) {
        if (!prescription.isLookupSuccess()) return;

        updatePrescriptionInList(prescription, OtherPrescriptions);
        for (CProfile profile : mUnclaimedProfiles) {
            updatePrescriptionInList(prescription, profile.Prescriptions);
        }

        for (CProfile profile : Profiles) {
            updatePrescriptionInList(prescription, profile.Prescriptions);
        }
    }

    public final void updatePrescriptionInList(CPrescription prescription, List<CPrescription> prescriptionList) {
        // First pass matches on RxNumber and replaces the entry in place, keeping its position. A
        // patient-name mismatch leaves the list untouched, and only the first match is handled.
        for (int i=0; i<prescriptionList.size(); i++) {
            CPrescription listed = prescriptionList.get(i);
            if (prescription.RxNumber.equals(listed.RxNumber)) {
                // only replace it if the patient name didn't change
                if (!prescription.Name.equals(listed.Name)) {
                    return;
                }

                prescriptionList.remove(i);
                prescriptionList.add(i, prescription);
                return;
            }
        }

        // a replacement rx for one in the list: hide the original and add the new one
        // -- we're *not* doing any automatic swapping.
        for (int i=0; i<prescriptionList.size(); i++) {
            CPrescription listed = prescriptionList.get(i);
            if (prescription.OrigRxNumber.equals(listed.RxNumber)) {
                // only add it if the patient name didn't change
                if (!prescription.Name.equals(listed.Name)) {
                    return;
                }
                listed.IsHidden = true;
                prescriptionList.add(prescription);
                return;
            }
        }
    }

    public void removePrescription(CPrescription prescription) {
        // Marking hidden first means a prescription in a claimed profile, which is not removed
        // below, still ends up hidden.
        prescription.IsHidden = true;
        CProfile parentProfile = null;
        // note, we can try to remove normal prescriptions -> ignore the parent profile.
        for (CProfile profile : mUnclaimedProfiles) {
            if (profile.Prescriptions.contains(prescription)) {
                parentProfile = profile;
                parentProfile.Prescriptions.remove(prescription);
                break;
            }
        }

        // An unclaimed group left empty is dropped, so no empty mailbox remains.
        if (parentProfile != null && parentProfile.Prescriptions.isEmpty()) {
            mUnclaimedProfiles.remove(parentProfile);
        }

        OtherPrescriptions.remove(prescription);
        AccountMgr.updateUserImmediately();
    }

    /**
     * True when any stored prescription, loose, claimed or unclaimed, has the same patient name.
     * Two null names count as the same.
     */
    public boolean rxListIncludesPatFrom(CPrescription prescription) {
        for (CPrescription rx : OtherPrescriptions) {
            if (sameName(rx.Name, prescription.Name)) {
                return true;
            }
        }
        for (CProfile profile : Profiles) {
            for (CPrescription rx : profile.Prescriptions) {
                if (sameName(rx.Name, prescription.Name)) {
                    return true;
                }
            }
        }
        for (CProfile profile : mUnclaimedProfiles) {
            for (CPrescription rx : profile.Prescriptions) {
                if (sameName(rx.Name, prescription.Name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sameName(String first, String second) {
        // Compares two strings that may be null, where null equals only null.
        return first == null ? second == null : first.equals(second);
    }

    public boolean showPrescription(CPrescription prescription) {
        return setPrescriptionHidden(prescription, false);
    }

    public boolean hidePrescription(CPrescription prescription) {
        return setPrescriptionHidden(prescription, true);
    }

    /**
     * Looks only at claimed profiles and matches on RxNumber. It changes the first match, saves at
     * once and returns true, or returns false with nothing changed.
     */
    public final boolean setPrescriptionHidden(CPrescription prescription, boolean isHidden) {
        for (CProfile profile : Profiles) {
            for (CPrescription currRx : profile.Prescriptions) {
                if (currRx.RxNumber.equals(prescription.RxNumber)) {
                    currRx.IsHidden = isHidden;
                    AccountMgr.updateUserImmediately();
                    return true;
                }
            }
        }
        return false;
    }

    // getters and setters.
    public CPrescription getPrescriptionForNumber(String rxNumber) {
        // Returns the first match, with claimed profiles searched before unclaimed ones.
        if (rxNumber == null) return null;

        List<String> nums = new ArrayList<>();
        nums.add(rxNumber);
        List<CPrescription> rxs = getPrescriptionsForNumbers(nums);
        return (rxs.isEmpty()) ? null : rxs.get(0);
    }

    public List<CPrescription> getPrescriptionList() {
        List<CPrescription> rtnList = new ArrayList<>();
        for (CProfile profile : Profiles) {
            rtnList.addAll(profile.Prescriptions);
        }
        for (CProfile profile : mUnclaimedProfiles) {
            rtnList.addAll(profile.Prescriptions);
        }
        return rtnList;
    }

    /**
     * Results follow the order of rxNums. A number that is repeated in the input or in the lists
     * yields repeated entries, and the full list is rebuilt for each number.
     */
    public List<CPrescription> getPrescriptionsForNumbers(final List<String> rxNums) {
        List<CPrescription> rtnList = new ArrayList<>();
        for (String num : rxNums) {
            for (CPrescription rx : getPrescriptionList()) {
                if (num.equals(rx.RxNumber)) rtnList.add(rx);
            }
        }
        return rtnList;
    }


    public String getUsername() { return Username; }
    /**
     * Unlike the other setters, this one does not notify AccountMgr.
     */
    public void setUsername(String username) { Username = username; }

    public String getFirstName() { return FirstName; }
    public void setFirstName(String firstName) {
        FirstName = firstName;
        AccountMgr.notifyUserChanged();
    }

    public String getLastName() { return LastName; }
    public void setLastName(String lastName) {
        LastName = lastName;
        AccountMgr.notifyUserChanged();
    }

    public boolean isPrescriptionClaimed(CPrescription prescription) {
        // The first profile holding the prescription decides, and a prescription in no profile
        // counts as unclaimed.
        for (CProfile profile : getProfiles()) {
            if (profile.Prescriptions.contains(prescription)) {
                return profile.isClaimed();
            }
        }
        return false;
    }

    public CsPharmacy getPharmacy() {
        return mHomePharmacy;
    }

    /**
     * Needs a non-null pharmacy. Every profile is flagged for update because its data depends on
     * the pharmacy.
     */
    public void setPharmacy(CsPharmacy pharmacy) {
        mHomePharmacy = pharmacy;
        HomePharmacyNumber = mHomePharmacy.PharmNo;
        for (CProfile profile : Profiles) {
            profile.needsUpdate(true);
        }
        for (CProfile profile : mUnclaimedProfiles) {
            profile.needsUpdate(true);
        }
        AccountMgr.notifyUserChanged();
    }

    public String getEmail() { return Email; }
    public void setEmail(String email) {
        Email = email;
        AccountMgr.notifyUserChanged();
    }

    public String getUserParam(String attrName) {
        // A missing key reads as "", so an absent value and an empty one look the same to callers.
        String value = UserParams.get(attrName);
        return (value == null) ? "" : value;
    }

    public void setUserParam(String attrName, String value) {
        // A null value is ignored, so null can't clear a stored parameter.
        if (value == null) return;
        UserParams.put(attrName, value);
    }

    public String getTransferPharmacyName() { return getUserParam("TransferPharmacyName"); }
    public void setTransferPharmacyName(String pharmacyName) {
        setUserParam("TransferPharmacyName", pharmacyName);
        AccountMgr.notifyUserChanged();
    }

    public String getTransferPharmacyPhone() { return getUserParam("TransferPharmacyPhone"); }
    public void setTransferPharmacyPhone(String pharmacyPhone) {
        // Only digits are kept, as stripNonDigits does.
        setUserParam("TransferPharmacyPhone", stripNonDigits(pharmacyPhone));
        AccountMgr.notifyUserChanged();
    }

    public String getDeviceId() { return getUserParam("AndroidDeviceId"); }
    public void setDeviceId(String deviceId) {
        setUserParam("AndroidDeviceId", "ANDROID" + deviceId);
        AccountMgr.notifyUserChanged();
    }

    public String getLast4Digits() { return getUserParam("Last4Digits"); }
    public void setLast4Digits(String last4) {
        setUserParam("Last4Digits", last4);
        AccountMgr.notifyUserChanged();
    }

    public String getCallbackPhone() { return getUserParam("CallbackPhone"); }
    public void setCallbackPhone(String callbackPhone) {
        setUserParam("CallbackPhone", stripNonDigits(callbackPhone));
        AccountMgr.notifyUserChanged();
    }

    public String getLanguageCode() { return getUserParam("LanguageId"); }

    public String getSecurityCode(Integer typeCode) {
        // Unboxing a null typeCode throws NullPointerException. Types 2 and 4 share the "MRNPIN"
        // key, and any other type reads as "".
        switch (typeCode) {
            case 0:
                return getUserParam("Last4Digits");
            case 1:
                return getUserParam("MMYY");
            case 2:
                return getUserParam("MRNPIN");
            case 3:
                return getUserParam("MMDD");
            case 4:
                return getUserParam("MRNPIN");
            case 5:
                return getUserParam("YYYYMMDD");
            default:
                return "";
        }
    }

    public void setSecurityCode(Integer typeCode, String value) {
        String key = "MRNPIN";
        // An unknown type returns without storing or notifying. The initial "MRNPIN" value is
        // always overwritten before setUserParam is reached.
        switch (typeCode) {
            default:
                return;
            case 0:
                key = "Last4Digits";
                break;
            case 1:
                key = "MMYY";
                break;
            case 2:
            case 4:
                key = "MRNPIN";
                break;
            case 3:
                key = "MMDD";
                break;
            case 5:
                key = "YYYYMMDD";
                break;
        }

        setUserParam(key, value);
        AccountMgr.notifyUserChanged();
    }

    public UserSchedules getSchedulesInfo() {
        // Returns null when the schedules were never set, and otherwise parses the JSON written by
        // setSchedulesInfo.
        String raw = UserParams.get("SchedulesInfo");
        if (raw == null) return null;

        return GsonSerializer.fromJson(raw, UserSchedules.class);
    }

    public void setSchedulesInfo(UserSchedules schedules) {
        String raw = GsonSerializer.toJson(schedules);
        setUserParam("SchedulesInfo", raw);
        AccountMgr.notifyUserChanged();
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public interface LoadProfilesCallback {
        void onLoad(final List<CProfile> profileList, final String error);
    }

    /**
     * Runs synchronously and always reports a null error. It first copies each known patient name
     * onto that profile's prescriptions.
     */
    public void loadProfiles(Context context, final LoadProfilesCallback callback) {
        // iterate through profiles, filling in name data
        List<CProfile> profiles = getProfiles();
        for (CProfile profile : profiles) {
            for (CPrescription rx : profile.Prescriptions) {
                if (profile.Patient != null && profile.Patient.Name != null) {
                    rx.Name = profile.Patient.Name;
                }
            }
        }

        callback.onLoad(profiles, null);
    }

    public interface ChangePharmacyCallback {
        void onSuccess();

        void onError(String error);
    }

    public void changePharmacy(Context context, CsPharmacy pharmacy, final ChangePharmacyCallback callback) {
        JsonTransaction.ChangeUserPharmacyRequest request = new JsonTransaction.ChangeUserPharmacyRequest();
        // The username is read from base.user. The pharmacy is applied only after the server
        // succeeds, in ChangePharmacyFinishCallback.
        request.Username = base.user.getUsername();
        request.NewPharmacyNumber = pharmacy.PharmNo;

        JsonRequestMgr mgr = new JsonRequestMgr(context);
        mgr.jsonRequest(request, JsonTransaction.ChangeUserPharmacyResponse.class,
            new ChangePharmacyResponseHandler(this, callback, context, pharmacy));
    }

    public final String stripNonDigits(String original) {
        // Keeps only ASCII digits, so "(555) 123-4567" becomes "5551234567". A null input throws.
        return original.replaceAll("[^0-9]", "");
    }
}
