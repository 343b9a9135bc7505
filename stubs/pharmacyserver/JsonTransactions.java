// Stand-in for the pharmacy back-end's JSON transactions (accounts, profiles, call requests, drug information,
// patient verification), answered from ServerData and AccountData with the app's own JSON classes.
package pharmacyserver;

import com.zaltefen.cyberscript.GsonSerializer;
import com.zaltefen.cyberscript.models.CPatient;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CallRequest;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.zaltefen.cyberscript.networking.JsonTransaction.*;
import com.zaltefen.cyberscript.verification.FormResult;
import com.zaltefen.cyberscript.verification.RequestForm;
import com.zaltefen.cyberscript.verification.RequestForm.*;
import com.zaltefen.cyberscript.verification.ResponseForm;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class JsonTransactions {
    static final int SUBMIT = 1;
    static final String DOB_FORM = "Date of birth", PHONE_FORM = "Phone number", PIN_FORM = "Pharmacy PIN", MED_FORM = "Medication check";

    public static String handle(String body, ServerData data) {
        synchronized (data) {
            JsonTransaction r;
            try {
                r = answer(body, data, AccountData.of(data));
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = null;
            }
            if (r == null) {
                r = new JsonTransaction();
                r.TransactionError = -1;
            }
            return GsonSerializer.toJson(r);
        }
    }

    static <T> T in(String body, Class<T> c) {
        return GsonSerializer.fromJson(body, c);
    }

    static JsonTransaction answer(String b, ServerData data, AccountData a) {
        JsonTransaction t = in(b, JsonTransaction.class);
        switch (String.valueOf(t.Header)) {
            case "LoginRequest": return login(in(b, LoginRequest.class), data, a);
            case "CreateAccountRequest": return createAccount(in(b, CreateAccountRequest.class), data, a);
            case "SSOGetUserRequest": return ssoGetUser(in(b, SSOGetUserRequest.class), data, a);
            case "SSOCreateAccountRequest": return ssoCreateAccount(in(b, SSOCreateAccountRequest.class), data, a);
            case "UpdateUserRequest": return updateUser(in(b, UpdateUserRequest.class), data, a);
            case "DeleteAccountRequest": return deleteAccount(in(b, DeleteAccountRequest.class), data, a);
            case "ChangePasswordRequest": return changePassword(in(b, ChangePasswordRequest.class), a);
            case "ChangeSecurityQuestionRequest": return changeQuestion(in(b, ChangeSecurityQuestionRequest.class), data, a);
            case "UpdateAccountSecurityRequest": return updateSecurity(in(b, UpdateAccountSecurityRequest.class), data, a);
            case "AddProfileRequest": return addProfile(in(b, AddProfileRequest.class), data, a);
            case "RemoveProfileRequest": return removeProfile(in(b, RemoveProfileRequest.class), data, a);
            case "ProfileLookupRequest": return lookupProfile(in(b, ProfileLookupRequest.class), data, a);
            case "ChangeUserPharmacyRequest": return changePharmacy(in(b, ChangeUserPharmacyRequest.class), data, a);
            case "GetCallReqRequest": return callRequest(in(b, GetCallReqRequest.class), a);
            case "DrugInformationRequest": return drugInfo(in(b, DrugInformationRequest.class), a);
            case "VerificationFormsRequest": return verificationForms(in(b, VerificationFormsRequest.class), data, a);
            case "VerificationRequest": return verify(in(b, VerificationRequest.class), data, a);
        }
        return null;
    }

    // ---- accounts

    static LoginResponse login(LoginRequest q, ServerData data, AccountData a) {
        LoginResponse r = new LoginResponse();
        AccountData.Account acc = a.find(q.Username);
        if (acc == null || acc.password == null) {
            r.Error = -1;
        } else if (acc.locked) {
            r.Error = -3;
        } else if (!acc.password.equals(q.Password)) {
            acc.locked = ++acc.failures >= a.maxLoginFailures;
            r.Error = acc.locked ? -3 : -1;
        } else {
            acc.failures = 0;
            r.IsSuccess = true;
            if (!acc.issues.isEmpty()) r.AccountErrors = new ArrayList<>(acc.issues);
            Date stored = acc.user.UpdateTime;
            if (q.RequestUser || q.UserUpdateTime == null || stored == null || stored.after(q.UserUpdateTime)) r.User = user(acc, data);
        }
        return r;
    }

    static CreateAccountResponse createAccount(CreateAccountRequest q, ServerData data, AccountData a) {
        CreateAccountResponse r = new CreateAccountResponse();
        if (blank(q.Username) || blank(q.Email) || blank(q.SecurityAnswer) || !questions(data).contains(q.SecurityQuestionId)) {
            r.Error = -2;
        } else if (a.find(q.Username) != null) {
            r.Error = -1;
        } else if (a.byEmail(q.Email) != null) {
            r.Error = -3;
        } else if (!a.passwordErrors(q.Password, null).isEmpty()) {
            r.AccountErrors = a.passwordErrors(q.Password, null);
        } else {
            AccountData.Account acc = newAccount(a, q.Username.trim(), q.FirstName, q.LastName, q.Email.trim(), data);
            acc.password = q.Password;
            acc.questionId = q.SecurityQuestionId;
            acc.answer = q.SecurityAnswer;
            r.User = user(acc, data);
            r.IsSuccess = true;
        }
        return r;
    }

    static SSOGetUserResponse ssoGetUser(SSOGetUserRequest q, ServerData data, AccountData a) {
        SSOGetUserResponse r = new SSOGetUserResponse();
        AccountData.Account acc = a.findSso(q.SSOProvider, q.Username);
        ServerData.SsoUser s = q.Username == null ? null : data.ssoUser(q.Username);
        if (acc != null) {
            r.UserExists = r.IsSuccess = true;
            r.User = user(acc, data);
        } else if (s != null) {
            r.IsSuccess = true;
            r.User = new CUser();
            r.User.FirstName = s.firstName;
            r.User.LastName = s.lastName;
            r.User.Email = s.email;
        } else {
            r.Error = -1;
        }
        return r;
    }

    static SSOCreateAccountResponse ssoCreateAccount(SSOCreateAccountRequest q, ServerData data, AccountData a) {
        SSOCreateAccountResponse r = new SSOCreateAccountResponse();
        if (blank(q.Username) || blank(q.SSOProvider) || data.ssoUser(q.Username.trim()) == null || a.find(q.Username) != null) {
            r.Error = -1;
        } else if (!blank(q.Email) && a.byEmail(q.Email) != null) {
            r.Error = -2;
        } else {
            AccountData.Account acc = newAccount(a, q.Username.trim(), q.FirstName, q.LastName, q.Email, data);
            acc.ssoProvider = q.SSOProvider;
            r.User = user(acc, data);
            r.IsSuccess = true;
        }
        return r;
    }

    static UpdateUserResponse updateUser(UpdateUserRequest q, ServerData data, AccountData a) {
        UpdateUserResponse r = new UpdateUserResponse();
        AccountData.Account acc = q.User == null ? null : a.find(q.User.Username);
        if (acc == null) {
            r.Error = -1;
            return r;
        }
        acc.user = q.User;
        acc.user.Username = acc.username;
        acc.user.UpdateTime = now();
        link(acc, data);
        r.UpdateTime = acc.user.UpdateTime;
        r.IsSuccess = true;
        return r;
    }

    static DeleteAccountResponse deleteAccount(DeleteAccountRequest q, ServerData data, AccountData a) {
        DeleteAccountResponse r = new DeleteAccountResponse();
        AccountData.Account acc = a.find(q.Username);
        if (acc == null || acc.password == null || !acc.password.equals(q.Password)) {
            r.Error = -1;
        } else {
            a.accounts.remove(acc);
            data.userPatients.remove(acc.username.toLowerCase());
            r.IsSuccess = true;
        }
        return r;
    }

    static ChangePasswordResponse changePassword(ChangePasswordRequest q, AccountData a) {
        ChangePasswordResponse r = new ChangePasswordResponse();
        AccountData.Account acc = a.find(q.Username);
        if (acc == null || acc.password == null || !acc.password.equals(q.CurrentPassword)) {
            r.Error = -1;
        } else if (!a.passwordErrors(q.NewPassword, acc.password).isEmpty()) {
            r.AccountErrors = a.passwordErrors(q.NewPassword, acc.password);
        } else {
            acc.password = q.NewPassword;
            r.IsSuccess = true;
        }
        return r;
    }

    static ChangeSecurityQuestionResponse changeQuestion(ChangeSecurityQuestionRequest q, ServerData data, AccountData a) {
        ChangeSecurityQuestionResponse r = new ChangeSecurityQuestionResponse();
        AccountData.Account acc = a.find(q.Username);
        if (acc == null || acc.password == null || !acc.password.equals(q.Password) || blank(q.SecurityAnswer)
                || !questions(data).contains(q.SecurityQuestionId)) {
            r.Error = -1;
        } else {
            acc.questionId = q.SecurityQuestionId;
            acc.answer = q.SecurityAnswer;
            r.IsSuccess = true;
        }
        return r;
    }

    /** Only for an account with pending issues (reached from a login that listed them): new username and password. */
    static UpdateAccountSecurityResponse updateSecurity(UpdateAccountSecurityRequest q, ServerData data, AccountData a) {
        UpdateAccountSecurityResponse r = new UpdateAccountSecurityResponse();
        AccountData.Account acc = a.find(q.UserId);
        if (acc == null || acc.issues.isEmpty()) {
            r.Error = -1;
            return r;
        }
        List<String> errs = a.passwordErrors(q.NewPassword, acc.password);
        AccountData.Account other = a.find(q.NewUserId);
        if (blank(q.NewUserId)) errs.add("Please enter a username.");
        else if (other != null && other != acc) errs.add("The username " + q.NewUserId + " is already taken.");
        if (!errs.isEmpty()) {
            r.AccountErrors = errs;
            return r;
        }
        data.userPatients.remove(acc.username.toLowerCase());
        acc.username = acc.user.Username = q.NewUserId.trim();
        acc.password = q.NewPassword;
        acc.issues.clear();
        link(acc, data);
        r.IsSuccess = true;
        return r;
    }

    static AccountData.Account newAccount(AccountData a, String username, String first, String last, String email, ServerData data) {
        AccountData.Account acc = new AccountData.Account();
        acc.username = username;
        acc.firstName = first;
        acc.lastName = last;
        acc.email = email;
        seedUser(acc, data);
        a.accounts.add(acc);
        return acc;
    }

    /** The stored user of an account from its seed fields. */
    static void seedUser(AccountData.Account acc, ServerData data) {
        CUser u = acc.user = new CUser();
        u.Username = acc.username;
        u.FirstName = acc.firstName;
        u.LastName = acc.lastName;
        u.Email = acc.email;
        u.HomePharmacyNumber = acc.pharmacy;
        u.UserParams.putAll(acc.params);
        u.UpdateTime = now();
        u.Profiles = new ArrayList<>();
        u.OtherPrescriptions = new ArrayList<>();
        for (String n : acc.otherRxs) u.OtherPrescriptions.add(rx(data, data.rx(null, n), null));
        link(acc, data);
    }

    /** The stored user as the app gets it: claimed profiles and other prescriptions with the current data. */
    static CUser user(AccountData.Account acc, ServerData data) {
        CUser b = acc.user, u = new CUser();
        u.Username = acc.username;
        u.FirstName = b.FirstName;
        u.LastName = b.LastName;
        u.Email = b.Email;
        u.HomePharmacyNumber = b.HomePharmacyNumber;
        u.UserParams = b.UserParams;
        u.UpdateTime = b.UpdateTime;
        u.Profiles = profiles(acc, data);
        u.OtherPrescriptions = others(acc, data);
        return u;
    }

    /** Lets "user=" lookups see the account's claimed patients and the patients of its other prescriptions. */
    static void link(AccountData.Account acc, ServerData data) {
        data.userPatients.remove(acc.username.toLowerCase());
        for (int id : acc.patients) data.linkUser(acc.username, id);
        if (acc.user.OtherPrescriptions != null)
            for (CPrescription c : acc.user.OtherPrescriptions) {
                ServerData.Rx x = c.RxNumber == null ? null : data.rx(null, c.RxNumber);
                if (x != null) data.linkUser(acc.username, x.patientId);
            }
    }

    // ---- profiles

    static List<CProfile> profiles(AccountData.Account acc, ServerData data) {
        List<CProfile> l = new ArrayList<>();
        for (int id : acc.patients) l.add(profile(data, id, acc.user.Profiles));
        return l;
    }

    static List<CPrescription> others(AccountData.Account acc, ServerData data) {
        XmlTransactions.settle(data);
        List<CPrescription> known = acc.user.OtherPrescriptions, l = new ArrayList<>();
        if (known != null)
            for (CPrescription c : known) {
                ServerData.Rx x = c.RxNumber == null ? null : data.rx(null, c.RxNumber);
                l.add(x == null ? c : rx(data, x, known));
            }
        return l;
    }

    /** A patient's profile with all of the patient's prescriptions; the app's own settings come from its stored copy. */
    static CProfile profile(ServerData data, int id, List<CProfile> known) {
        XmlTransactions.settle(data);
        ServerData.Patient p = data.patient(id);
        CProfile old = null;
        if (known != null)
            for (CProfile k : known) if (k.Patient != null && k.Patient.Id == id) old = k;
        CPatient pt = old != null ? old.Patient : new CPatient();
        pt.Id = id;
        pt.Name = p.name;
        pt.DOB = date(p.dob);
        if (pt.Phone == null) pt.Phone = p.phone;
        if (pt.Email == null) pt.Email = p.email;
        if (pt.ContactVia == null) pt.ContactVia = data.setting(p.pharmacy, "Contact_Via_Default");
        List<CPrescription> rxs = new ArrayList<>();
        for (ServerData.Rx x : data.rxsOf(id)) rxs.add(rx(data, x, old == null ? null : old.Prescriptions));
        CProfile c = new CProfile(pt, rxs);
        c.UpdateTime = now();
        return c;
    }

    /** A prescription as the status lookups report it, keeping the app's enrollment, hidden and sync settings. */
    static CPrescription rx(ServerData data, ServerData.Rx x, List<CPrescription> known) {
        ServerData.Patient p = data.patient(x.patientId);
        LocalDateTime now = LocalDateTime.now();
        String rl = XmlTransactions.refillLetter(data, x, now.toLocalDate());
        int days = XmlTransactions.eligibleDays(x, now.toLocalDate());
        CPrescription c = new CPrescription();
        c.EnrollmentType = "N";
        if (known != null)
            for (CPrescription k : known)
                if (x.rx.equals(k.RxNumber)) {
                    c.EnrollmentType = k.EnrollmentType != null ? k.EnrollmentType : "N";
                    c.IsHidden = k.IsHidden;
                    c.MedSync = k.MedSync;
                    c.OverrideQty = k.OverrideQty;
                }
        c.RxNumber = x.rx;
        c.OrigRxNumber = x.origRx != null ? x.origRx : x.rx;
        c.Ndc = x.ndc;
        c.DrugName = x.drug;
        c.Name = p.name;
        c.Phone = p.phone;
        c.DOB = date(p.dob);
        c.Status = XmlTransactions.statusLetter(data, x);
        c.Message = XmlTransactions.message(rl, x, data.openOrder(x));
        c.Refill_Ind = rl.matches("[GK]") ? "0" : rl.equals("O") ? String.valueOf(days <= 35 ? Math.max(days, 25) : 36) : "99";
        c.PharmacyNumber = x.pharmacy;
        c.Copay = x.copay;
        c.QtyRemaining = String.valueOf(x.qtyRemaining);
        c.RefillDaySupply = String.valueOf(x.daysSupply);
        c.RefillQty = String.valueOf(x.lastFillQty);
        c.RefillsRemaining = String.valueOf(x.refills);
        c.LastFillDate = date(x.lastFill);
        c.Pickup_Time = XmlTransactions.pickupTime(data.pharmacy(x.pharmacy), now, 0);
        c.DoctorName = x.doctor;
        c.DoctorPhone = x.doctorPhone;
        c.Directions = x.directions;
        return c;
    }

    /** Claims the patient of a prescription at the user's store, once VerificationRequest has verified it. */
    static AddProfileResponse addProfile(AddProfileRequest q, ServerData data, AccountData a) {
        AddProfileResponse r = new AddProfileResponse();
        AccountData.Account acc = a.find(q.Username);
        ServerData.Rx x = q.PrescriptionNumber == null ? null : data.rx(q.PharmacyNumber, q.PrescriptionNumber.trim());
        if (acc == null || x == null) {
            r.Error = -1;
        } else if (acc.patients.contains(x.patientId)) {
            r.Error = -2;
        } else if (!a.verified.remove(q.PharmacyNumber + "|" + x.rx)) {
            r.Error = -1;
        } else {
            acc.patients.add(x.patientId);
            link(acc, data);
            r.Profile = profile(data, x.patientId, acc.user.Profiles);
            r.IsSuccess = true;
        }
        return r;
    }

    static RemoveProfileResponse removeProfile(RemoveProfileRequest q, ServerData data, AccountData a) {
        RemoveProfileResponse r = new RemoveProfileResponse();
        AccountData.Account acc = a.find(q.Username);
        if (acc == null || !acc.patients.remove(Integer.valueOf(q.PatientId))) {
            r.Error = -1;
            return r;
        }
        if (acc.user.Profiles != null) acc.user.Profiles.removeIf(k -> k.Patient != null && k.Patient.Id == q.PatientId);
        link(acc, data);
        r.IsSuccess = true;
        return r;
    }

    static ProfileLookupResponse lookupProfile(ProfileLookupRequest q, ServerData data, AccountData a) {
        ProfileLookupResponse r = new ProfileLookupResponse();
        AccountData.Account acc = a.find(q.Username);
        if (acc == null || !acc.patients.contains(q.PatientId)) {
            r.Error = -1;
        } else {
            r.Profile = profile(data, q.PatientId, acc.user.Profiles);
            r.IsSuccess = true;
        }
        return r;
    }

    static ChangeUserPharmacyResponse changePharmacy(ChangeUserPharmacyRequest q, ServerData data, AccountData a) {
        ChangeUserPharmacyResponse r = new ChangeUserPharmacyResponse();
        AccountData.Account acc = a.find(q.Username);
        if (acc == null || data.pharmacy(q.NewPharmacyNumber) == null) {
            r.Error = -1;
        } else {
            acc.user.HomePharmacyNumber = q.NewPharmacyNumber;
            acc.user.UpdateTime = now();
            r.Profiles = profiles(acc, data);
            r.OtherPrescriptions = others(acc, data);
            r.IsSuccess = true;
        }
        return r;
    }

    // ---- call requests, drug information

    static GetCallReqResponse callRequest(GetCallReqRequest q, AccountData a) {
        GetCallReqResponse r = new GetCallReqResponse();
        r.Error = -1;
        for (AccountData.CallReq c : a.callRequests)
            if (c.id == q.CallRequestId && c.pharmacy.equals(q.StoreName)) {
                CallRequest cr = r.CallRequest = new CallRequest();
                cr.CallReqId = c.id;
                cr.RxTable = c.rxs;
                cr.Language = c.language;
                cr.Type = c.type;
                cr.PharmacyNumber = c.pharmacy;
                r.Error = 0;
                r.IsSuccess = true;
            }
        return r;
    }

    static DrugInformationResponse drugInfo(DrugInformationRequest q, AccountData a) {
        DrugInformationResponse r = new DrugInformationResponse();
        String name = " " + String.valueOf(q.DrugName).toLowerCase() + " ", url = a.drugInfoUrls.get(q.LanguageCode);
        if (url == null) url = a.drugInfoUrls.get("en");
        for (Map.Entry<String, String> e : a.drugPages.entrySet())
            if (name.contains(" " + e.getKey() + " ")) {
                r.InfoURL = String.format(url, e.getValue());
                r.IsSuccess = true;
            }
        if (!r.IsSuccess) r.Error = -1;
        return r;
    }

    // ---- verification: one identity form (date of birth, phone or PIN), then a medication question

    static VerificationFormsResponse verificationForms(VerificationFormsRequest q, ServerData data, AccountData a) {
        VerificationFormsResponse r = new VerificationFormsResponse();
        ServerData.Rx x = q.RxNumber == null ? null : data.rx(q.PharmacyNumber, q.RxNumber.trim());
        ServerData.Patient p = x == null ? null : data.patient(x.patientId);
        if (p == null) {
            r.Error = -1;
            return r;
        }
        a.medAnswers.remove(q.PharmacyNumber + "|" + x.rx);
        a.verified.remove(q.PharmacyNumber + "|" + x.rx);
        String intro = "To add this patient, tell us who the patient of Rx# " + x.rx + " is.";
        List<RequestForm> forms = new ArrayList<>();
        if (!blank(p.dob))
            forms.add(form(DOB_FORM, new FormMessage(intro), new FormField("Date of birth (MM/DD/YYYY)", "DOB"), new FormField("Last name", "LastName")));
        if (!blank(p.phone) && !blank(p.zip))
            forms.add(form(PHONE_FORM, new FormMessage(intro), new FormField("Last 4 digits of the phone number", "Phone4"), new FormField("ZIP code", "Zip")));
        if (!blank(p.pin))
            forms.add(form(PIN_FORM, new FormMessage(intro), new FormField("Pharmacy PIN", "PIN"), new FormField("Last name", "LastName")));
        if (forms.isEmpty()) {
            r.Error = -2;
        } else {
            r.Forms = forms;
            r.IsSuccess = true;
        }
        return r;
    }

    static VerificationResponse verify(VerificationRequest q, ServerData data, AccountData a) {
        VerificationResponse r = new VerificationResponse();
        ServerData.Rx x = q.RxNumber == null ? null : data.rx(q.PharmacyNumber, q.RxNumber.trim());
        ServerData.Patient p = x == null ? null : data.patient(x.patientId);
        if (p == null) {
            r.Error = -1;
            return r;
        }
        String key = q.PharmacyNumber + "|" + x.rx;
        ResponseForm f = q.Form != null ? q.Form : new ResponseForm();
        Map<String, String> ans = f.Answers != null ? f.Answers : new HashMap<String, String>();
        FormResult res = r.Result = new FormResult();
        r.IsSuccess = true;
        String last = p.name.substring(p.name.lastIndexOf(' ') + 1), denied = null;
        if (MED_FORM.equals(f.Title)) {
            String want = a.medAnswers.remove(key);
            if (want == null) denied = "Please start the verification again.";
            else if (!want.equals(ans.get("Medication"))) denied = "That medication is not on file for the patient of Rx# " + x.rx + ".";
        } else if (DOB_FORM.equals(f.Title) || PIN_FORM.equals(f.Title) || PHONE_FORM.equals(f.Title)) {
            boolean ok = DOB_FORM.equals(f.Title) ? dob(ans.get("DOB"), p.dob) && last.equalsIgnoreCase(trim(ans.get("LastName")))
                    : PIN_FORM.equals(f.Title) ? !blank(p.pin) && p.pin.equals(trim(ans.get("PIN"))) && last.equalsIgnoreCase(trim(ans.get("LastName")))
                    : trim(ans.get("Phone4")).matches("\\d{4}") && String.valueOf(p.phone).endsWith(trim(ans.get("Phone4"))) && !blank(p.zip) && p.zip.equals(trim(ans.get("Zip")));
            if (!ok) {
                denied = "The " + f.Title.toLowerCase() + " details you entered do not match our records for Rx# " + x.rx + ".";
            } else {
                String med = x.drug;
                for (ServerData.Rx o : data.rxsOf(p.id)) if (!o.rx.equals(x.rx)) med = o.drug;
                RequestForm next = medForm(data, p.id, med);
                if (next != null) {
                    a.medAnswers.put(key, med);
                    res.Status = "Continuation";
                    res.NextForm = next;
                    return r;
                }
            }
        } else {
            denied = "Unknown form: " + f.Title;
        }
        if (denied != null) {
            res.Status = "Denied";
            res.ErrorMessage = denied;
        } else {
            a.verified.add(key);
            res.Status = "Verified";
        }
        return r;
    }

    /** A question with one of the patient's medications among up to three that other patients take; null if there are none. */
    static RequestForm medForm(ServerData data, int patientId, String med) {
        TreeSet<String> own = new TreeSet<>(), others = new TreeSet<>();
        for (ServerData.Rx o : data.prescriptions) (o.patientId == patientId ? own : others).add(o.drug);
        others.removeAll(own);
        if (others.isEmpty()) return null;
        List<String> choices = new ArrayList<>(Collections.singletonList(med));
        for (Iterator<String> it = others.iterator(); it.hasNext() && choices.size() < 4; ) choices.add(it.next());
        Collections.sort(choices);
        return form(MED_FORM, new FormMessage("One more question to make sure this is the right patient."),
                new FormQuestion("Which of these medications has the patient been prescribed?", "Medication", choices));
    }

    static RequestForm form(String title, FormComponent... parts) {
        List<FormComponent> c = new ArrayList<>(Arrays.asList(parts));
        c.add(new FormSubmitButton(SUBMIT, "Verify"));
        return new RequestForm(title, c);
    }

    /** A typed date of birth (MM/DD/YYYY, MMDDYYYY or YYYY-MM-DD) against the stored yyyyMMdd. */
    static boolean dob(String typed, String stored) {
        String d = trim(typed).replaceAll("[^0-9]", "");
        return d.length() == 8 && (d.equals(stored) || (d.substring(4) + d.substring(0, 4)).equals(stored));
    }

    // ---- helpers

    static List<String> questions(ServerData data) {
        return Arrays.asList(String.valueOf(data.setting(null, "securityQuestionIds")).split("\\s*,\\s*"));
    }

    static Date now() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    static Date date(String yyyyMMdd) {
        return blank(yyyyMMdd) ? null : Date.from(LocalDate.parse(yyyyMMdd, ServerData.DAY).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
