/*
 * Defines the JSON bodies exchanged with the server: a shared header base and one nested subclass
 * per request and per response. Each subclass constructor sets Header to its own simple class
 * name, and no other code here sets Header. JsonRequestMgr fills Version, NABP and LanguageCode on
 * every outgoing transaction. It reads replies first as this base type to check TransactionError,
 * then as the matching response subclass. Most responses also carry their own Error code and
 * IsSuccess flag, separate from TransactionError, and some carry an AccountErrors list.
 */
package com.zaltefen.cyberscript.networking;

import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CallRequest;
import com.zaltefen.cyberscript.verification.FormResult;
import com.zaltefen.cyberscript.verification.RequestForm;
import com.zaltefen.cyberscript.verification.ResponseForm;

import java.util.Date;
import java.util.List;

public class JsonTransaction {

	// Header values set on each request before sending:
	// Version ("A:" + version name), NABP (pharmacy number), LanguageCode
	public String Version;
	/**
	 * Left null by the base class. Only the subclass constructors assign it, so a new subclass
	 * must set its own name or it sends no Header.
	 */
	public String Header;
	public String NABP;
	public String LanguageCode;

	// Set in the response; a negative value means the transaction failed
	public int TransactionError;

	/**
	 * Credentials plus a RequestUser flag and a UserUpdateTime date. RequestUser defaults to false
	 * when not set.
	 */
	public static class LoginRequest extends JsonTransaction {

		public String Username;
		public String Password;
		public boolean RequestUser;
		public Date UserUpdateTime;

		public LoginRequest()
		{
			Header = "LoginRequest";
		}

	}

	/**
	 * Replies to LoginRequest. The user arrives in User, and AccountErrors holds any per-field
	 * account messages.
	 */
	public static class LoginResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public List<String> AccountErrors;
		public CUser User;

		public LoginResponse()
		{
			Header = "LoginResponse";
		}

	}

	/**
	 * Password-based account creation, including a security question id and answer. The SSO
	 * variant below omits all three.
	 */
	public static class CreateAccountRequest extends JsonTransaction {

		public String Username;
		public String Email;
		public String Password;
		public String FirstName;
		public String LastName;
		public String SecurityQuestionId;
		public String SecurityAnswer;

		public CreateAccountRequest()
		{
			Header = "CreateAccountRequest";
		}

	}

	/**
	 * Same shape as LoginResponse: the created User plus any AccountErrors.
	 */
	public static class CreateAccountResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public List<String> AccountErrors;
		public CUser User;

		public CreateAccountResponse()
		{
			Header = "CreateAccountResponse";
		}

	}

	/**
	 * Sends a whole CUser object rather than individual changed fields.
	 */
	public static class UpdateUserRequest extends JsonTransaction {

		public CUser User;

		public UpdateUserRequest()
		{
			Header = "UpdateUserRequest";
		}

	}

	/**
	 * Returns the stored user along with an UpdateTime date.
	 */
	public static class UpdateUserResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public Date UpdateTime;
		public CUser User;

		public UpdateUserResponse()
		{
			Header = "UpdateUserResponse";
		}

	}

	/**
	 * Looks up a call request by its integer id, together with a store name.
	 */
	public static class GetCallReqRequest extends JsonTransaction {

		public int CallRequestId;
		public String StoreName;

		public GetCallReqRequest()
		{
			Header = "GetCallReqRequest";
		}

	}

	public static class GetCallReqResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public CallRequest CallRequest;

		public GetCallReqResponse()
		{
			Header = "GetCallReqResponse";
		}

	}

	/**
	 * Links a profile to a user by pharmacy number and prescription number. Both are strings here,
	 * while RemoveProfileRequest identifies the patient by an int id.
	 */
	public static class AddProfileRequest extends JsonTransaction {

		public String Username;
		public String PharmacyNumber;
		public String PrescriptionNumber;

		public AddProfileRequest()
		{
			Header = "AddProfileRequest";
		}

	}

	public static class AddProfileResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public CProfile Profile;

		public AddProfileResponse()
		{
			Header = "AddProfileResponse";
		}

	}

	/**
	 * Removes by username and PatientId. PatientId defaults to 0 when not set.
	 */
	public static class RemoveProfileRequest extends JsonTransaction {

		public String Username;
		public int PatientId;

		public RemoveProfileRequest()
		{
			Header = "RemoveProfileRequest";
		}

	}

	public static class RemoveProfileResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;

		public RemoveProfileResponse()
		{
			Header = "RemoveProfileResponse";
		}

	}

	/**
	 * Carries a RequestProfile flag and an UpdateTime date next to the username and patient id.
	 */
	public static class ProfileLookupRequest extends JsonTransaction {

		public String Username;
		public int PatientId;
		public boolean RequestProfile;
		public Date UpdateTime;

		public ProfileLookupRequest()
		{
			Header = "ProfileLookupRequest";
		}

	}

	public static class ProfileLookupResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public CProfile Profile;

		public ProfileLookupResponse()
		{
			Header = "ProfileLookupResponse";
		}

	}

	/**
	 * Sends the current password alongside the new one. The reply can list AccountErrors.
	 */
	public static class ChangePasswordRequest extends JsonTransaction {

		public String Username;
		public String CurrentPassword;
		public String NewPassword;

		public ChangePasswordRequest()
		{
			Header = "ChangePasswordRequest";
		}

	}

	public static class ChangePasswordResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public List<String> AccountErrors;

		public ChangePasswordResponse()
		{
			Header = "ChangePasswordResponse";
		}

	}

	/**
	 * Requires the password as well as the username.
	 */
	public static class DeleteAccountRequest extends JsonTransaction {

		public String Username;
		public String Password;

		public DeleteAccountRequest()
		{
			Header = "DeleteAccountRequest";
		}

	}

	public static class DeleteAccountResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;

		public DeleteAccountResponse()
		{
			Header = "DeleteAccountResponse";
		}

	}

	/**
	 * Sends the password with the new security question id and answer.
	 */
	public static class ChangeSecurityQuestionRequest extends JsonTransaction {

		public String Username;
		public String Password;
		public String SecurityQuestionId;
		public String SecurityAnswer;

		public ChangeSecurityQuestionRequest()
		{
			Header = "ChangeSecurityQuestionRequest";
		}

	}

	public static class ChangeSecurityQuestionResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;

		public ChangeSecurityQuestionResponse()
		{
			Header = "ChangeSecurityQuestionResponse";
		}

	}

	/**
	 * Asks by drug name. The reply below returns the result as an InfoURL string.
	 */
	public static class DrugInformationRequest extends JsonTransaction {

		public String DrugName;

		public DrugInformationRequest()
		{
			Header = "DrugInformationRequest";
		}

	}

	public static class DrugInformationResponse extends JsonTransaction {

		public String InfoURL;
		public int Error;
		public boolean IsSuccess;

		public DrugInformationResponse()
		{
			Header = "DrugInformationResponse";
		}

	}

	/**
	 * First half of the verification exchange: an Rx number and pharmacy number return a list of
	 * RequestForm objects.
	 */
	public static class VerificationFormsRequest extends JsonTransaction {

		public String RxNumber;
		public String PharmacyNumber;

		public VerificationFormsRequest()
		{
			Header = "VerificationFormsRequest";
		}

	}

	public static class VerificationFormsResponse extends JsonTransaction {

		public List<RequestForm> Forms;
		public int Error;
		public boolean IsSuccess;

		public VerificationFormsResponse()
		{
			Header = "VerificationFormsResponse";
		}

	}

	/**
	 * Second half of the exchange: returns a filled ResponseForm for the same Rx and pharmacy. The
	 * reply carries a FormResult.
	 */
	public static class VerificationRequest extends JsonTransaction {

		public String RxNumber;
		public String PharmacyNumber;
		public ResponseForm Form;

		public VerificationRequest()
		{
			Header = "VerificationRequest";
		}

	}

	public static class VerificationResponse extends JsonTransaction {

		public FormResult Result;
		public int Error;
		public boolean IsSuccess;

		public VerificationResponse()
		{
			Header = "VerificationResponse";
		}

	}

	public static class UpdateAccountSecurityRequest extends JsonTransaction {

		public String UserId;
		public String NewUserId;
		public String NewPassword;
		public char UserType;

		public UpdateAccountSecurityRequest()
		{
			Header = "UpdateAccountSecurityRequest";
		}

	}

	public static class UpdateAccountSecurityResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public List<String> AccountErrors;

		public UpdateAccountSecurityResponse()
		{
			Header = "UpdateAccountSecurityResponse";
		}

	}

	/**
	 * Moves a user to a new pharmacy number. The reply returns the resulting Profiles and an
	 * OtherPrescriptions list.
	 */
	public static class ChangeUserPharmacyRequest extends JsonTransaction {

		public String Username;
		public String NewPharmacyNumber;

		public ChangeUserPharmacyRequest()
		{
			Header = "ChangeUserPharmacyRequest";
		}

	}

	public static class ChangeUserPharmacyResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public List<CProfile> Profiles;
		public List<CPrescription> OtherPrescriptions;

		public ChangeUserPharmacyResponse()
		{
			Header = "ChangeUserPharmacyResponse";
		}

	}

	/**
	 * Looks up a user by SSO provider and username. The reply reports UserExists separately from
	 * IsSuccess.
	 */
	public static class SSOGetUserRequest extends JsonTransaction {

		public String SSOProvider;
		public String Username;

		public SSOGetUserRequest()
		{
			Header = "SSOGetUserRequest";
		}

	}

	public static class SSOGetUserResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public boolean UserExists;
		public CUser User;

		public SSOGetUserResponse()
		{
			Header = "SSOGetUserResponse";
		}

	}

	/**
	 * Creates an account for an SSO provider, with no password or security question fields.
	 */
	public static class SSOCreateAccountRequest extends JsonTransaction {

		public String Username;
		public String Email;
		public String FirstName;
		public String LastName;
		public String SSOProvider;

		public SSOCreateAccountRequest()
		{
			Header = "SSOCreateAccountRequest";
		}

	}

	public static class SSOCreateAccountResponse extends JsonTransaction {

		public int Error;
		public boolean IsSuccess;
		public CUser User;

		public SSOCreateAccountResponse()
		{
			Header = "SSOCreateAccountResponse";
		}

	}
}
