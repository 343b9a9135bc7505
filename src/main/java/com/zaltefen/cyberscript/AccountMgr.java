/*
 * Keeps the signed-in user in static state and routes account operations either to an
 * AES-encrypted file in app storage or to JSON requests on the server, depending on
 * base.params.accountOnDevice. Login, registration and deletion report back through callbacks, and
 * successful loads go through attachUser, which stores the user and context and creates the update
 * handler. Changes are batched: notifyUserChanged marks an update pending and schedules a handler
 * message, and syncUser then writes the file or posts the user. The file key is derived from the
 * password in loadUser or saveUserFile and cached for later saves.
 */
package com.zaltefen.cyberscript;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.yalehealth.cyberscript.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AccountMgr
{
   /**
    * Receives a loaded user, or an error message, or a list of account errors; the remote login
    * success path passes the user together with the server's account errors.
    */
   public interface LoadUserCallback
   {
      void onLoad (CUser user, String errorMsg, List<String> accountErrors);
   }

   public static Context        context;
   public static Handler        handler;
   /**
    * True while a change awaits syncing; the handler callback, updateUserImmediately and
    * notifyEndActivity clear it.
    */
   public static boolean        updatePending;
   public static CUser          currentUser;
   /**
    * Set by the last deriveKey call in loadUser or saveUserFile; saveUserToDevice reuses it, so
    * one of those must run first.
    */
   public static Key            encryptionKey;
   /**
    * Number of started activities not yet ended; dropping to zero flushes a pending update.
    */
   public static AtomicInteger  mActivityCount = new AtomicInteger (0);

   public static String         fileName       = "user.dat";

   public static void saveUser (String password, CUser user, Context context)
   {
      saveUserFile (password, user, context);
   }

   public static void attachUser (CUser user, Context context)
   {
      AccountMgr.setCurrentUser (user);
      AccountMgr.context = context;

      // The handler is created once, on the first attach, bound to the calling thread's looper,
      // and later attaches keep it; its callback runs syncUser and then clears the pending flag.
      if (handler == null)
      {
         handler = new Handler (new Handler.Callback ()
         {
            @Override
            public boolean handleMessage (Message msg)
            {
               handleUpdateMessage ();
               setUpdatePending (false);
               return true;
            }
         });
      }

      if (updatePending)
         scheduleUserUpdate ();
   }

   public static void scheduleUserUpdate ()
   {
      // Before the first attachUser there is no handler, so the request is dropped while the
      // pending flag stays set.
      if (handler == null)
         return;

      int minutes = base.params.userUpdateTimeMinutes;
      
      // Minutes become milliseconds, e.g. 5 minutes gives 1000*60*5 = 300000; a zero setting posts
      // at once. Every update uses message code 0, which removeMessages(0) cancels.
      int delay = 1000 * 60 * minutes;
      if (delay == 0)
         handler.sendEmptyMessage (0);
      else
         handler.sendEmptyMessageDelayed (0, delay);
   }
   
   public static void syncUser ()
   {
      if (currentUser == null)
         return;
      
      // Local accounts rewrite the encrypted file with the cached key; remote accounts post the
      // whole user object.
      if (base.params.accountOnDevice)
         saveCurrentUser ();
      else
         updateUserOnServer ();
   }

   public static void saveCurrentUser ()
   {
      saveUserToDevice (currentUser, context);
   }

   public static void deleteAccount (String username, String password, Context context, CUser.DeleteUserCallback callbackHandler)
   {
      if (base.params.accountOnDevice)
         deleteLocalAccount (context, callbackHandler);
      else
         deleteRemoteAccount (username, password, context, callbackHandler);
   }

   public static void updateUserOnServer ()
   {
      JsonTransaction.UpdateUserRequest request = new JsonTransaction.UpdateUserRequest ();
      request.User = currentUser;
      
      (new JsonRequestMgr (context)).jsonRequest (request, JsonTransaction.UpdateUserResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.UpdateUserResponse> ()
      {
         @Override
         public void handleJsonResponse (JsonTransaction.UpdateUserResponse response, String errorMsg)
         {
            // Only the server's UpdateTime is copied back, and onto base.user; on an error or a
            // null response nothing changes.
            if (errorMsg == null && response != null)
               base.user.UpdateTime = response.UpdateTime;
         }
      });
   }

   public static void login (final String username, final String password, final Context context, final LoadUserCallback callbackHandler)
   {
      boolean requestUser = false;
      // A fresh user is requested when none is cached, the cached one has another username
      // (ignoring case), or it is not initialized; only the remote path uses this flag.
      if (base.user == null || !base.user.getUsername ().equalsIgnoreCase (username) || !base.user.isInitialized ())
         requestUser = true;

      if (base.params.accountOnDevice)
         loginLocal (username, password, context, callbackHandler);
      else
         loginRemote (username, password, requestUser, context, callbackHandler);
   }

   public static void notifyEndActivity ()
   {
      // Runs only when the last started activity ends; it syncs a pending change now and removes
      // the scheduled message so the same update is not sent twice.
      if (mActivityCount.decrementAndGet () == 0)
      {
         if (currentUser != null)
         {
            if (updatePending)
            {
               syncUser();
               updatePending = false;
               handler.removeMessages (0);
            }
         }
      }
   }

   public static void notifyStartActivity ()
   {
      mActivityCount.incrementAndGet ();
   }

   public static void notifyUserChanged ()
   {
      // Changes made while an update is already pending fold into it, so one sync covers them all.
      if (updatePending)
         return;

      // A change made before the user is attached is sent once attachUser finds it pending.
      updatePending = true;
      if (currentUser != null)
         scheduleUserUpdate ();
   }

   public static void register (final String username, final String firstName, final String lastName, final String email, final String password,
                                final String secQuestion, final String secAnswer, final CsPharmacy pharmacy, final Context context,
                                final LoadUserCallback callbackHandler)
   {
      if (base.params.accountOnDevice)
         createLocalAccount (username, password, pharmacy, context, callbackHandler);
      else
         createRemoteAccount (username, firstName, lastName, email, password, secQuestion, secAnswer, pharmacy, context, callbackHandler);
   }

   public static void registerSSO (final String ssoProvider, String ssoReference, String firstName, String lastName, String email,
                                   final CsPharmacy pharmacy, final Context context, final LoadUserCallback callbackHandler)
   {
      JsonTransaction.SSOCreateAccountRequest request = new JsonTransaction.SSOCreateAccountRequest ();
      request.SSOProvider = ssoProvider;
      request.Username = ssoReference;
      request.FirstName = firstName;
      request.LastName = lastName;
      request.Email = email;

      (new JsonRequestMgr (context)).jsonRequest (request, JsonTransaction.SSOCreateAccountResponse.class,
         new JsonRequestMgr.JsonResponseCallback<JsonTransaction.SSOCreateAccountResponse> ()
      {
         @Override
         public void handleJsonResponse (final JsonTransaction.SSOCreateAccountResponse response, String errorMsg)
         {
            // Transport errors are reported first; an unsuccessful response is mapped to a
            // localized message from its error code.
            if (errorMsg != null)
            {
               callbackHandler.onLoad (null, errorMsg, null);
               return;
            }

            if (!response.IsSuccess)
            {
               errorMsg = ErrorMappings.errorMessageForSSOCreateAccount (response.Error, context);
               callbackHandler.onLoad (null, errorMsg, null);
               return;
            }
            
            // On success the new user is initialized with the pharmacy, attached, and synced at
            // once instead of after the scheduled delay.
            response.User.initRegistration (pharmacy, context, new CUser.InitUserCallback()
            {
               @Override
               public void onInit (boolean bOK, String errorMsg)
               {
                  if (bOK)
                  {
                     attachUser ( response.User, context);
                     updateUserImmediately ();
                     callbackHandler.onLoad (response.User, null, null);
                  }
                  else
                     callbackHandler.onLoad (null, errorMsg, null);
               }
            });
         }
      });
   }


   /**
    * Needs the handler from attachUser; each shown caller attaches the user just before calling
    * this.
    */
   public static void updateUserImmediately ()
   {
      syncUser ();
      updatePending = false;
      handler.removeMessages (0);
   }

   public static CUser setCurrentUser (CUser value)
   {
      currentUser = value;
      return currentUser;
   }

   public static void handleUpdateMessage ()
   {
      syncUser ();
   }

   public static boolean setUpdatePending (boolean value)
   {
      updatePending = value;
      return updatePending;
   }

   public static void createRemoteAccount (final String username, final String firstName, final String lastName, final String email, final String password,
                                            final String secQuestion, final String secAnswer, final CsPharmacy pharmacy, final Context context,
                                            final LoadUserCallback callbackHandler)
   {
      JsonTransaction.CreateAccountRequest request = new JsonTransaction.CreateAccountRequest ();
      request.Username = username;
      request.FirstName = firstName;
      request.LastName = lastName;
      request.Email = email;

      request.Password = password;
      request.SecurityQuestionId = secQuestion;
      request.SecurityAnswer = secAnswer;

      (new JsonRequestMgr (context)).jsonRequest (request, JsonTransaction.CreateAccountResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.CreateAccountResponse> ()
      {
         @Override
         public void handleJsonResponse (final JsonTransaction.CreateAccountResponse response, String errorMsg)
         {
            // Checks run in order: transport error, then field-level account errors returned alone
            // with no user or message, then a failure code mapped to a message.
            if (errorMsg != null)
            {
               callbackHandler.onLoad (null, errorMsg, null);
               return;
            }

            if (response.AccountErrors != null && !response.AccountErrors.isEmpty ())
            {
               callbackHandler.onLoad (null, null, response.AccountErrors);
               return;
            }

            if (!response.IsSuccess)
            {
               errorMsg = ErrorMappings.errorMessageForCreateAccount (response.Error, context);
               callbackHandler.onLoad (null, errorMsg, null);
               return;
            }

            response.User.initRegistration (pharmacy, context, new CUser.InitUserCallback()
            {
               @Override
               public void onInit (boolean bOK, String errorMsg)
               {
                  if (bOK)
                  {
                     attachUser ( response.User, context);
                     updateUserImmediately ();
                     callbackHandler.onLoad (response.User, null, null);
                  }
                  else
                  {
                     callbackHandler.onLoad (null, errorMsg, null);
                  }
               }
            });
         }
      });
   }

   public static void saveUserFile (String password, CUser user, Context context)
   {
      // Derives and caches the key, so later saveUserToDevice calls encrypt with the same key;
      // write failures are only printed.
      encryptionKey = deriveKey (password);
      File localFile = new File (context.getFilesDir (), fileName);

      try
      {
         writeEncryptedObject (localFile, user, encryptionKey);
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
   }

   public static void createLocalAccount (final String email, final String password, final CsPharmacy pharmacy, final Context context,
                                           final LoadUserCallback callbackHandler)
   {
      // The new user is saved with the password-derived key before it is attached, so the cached
      // key is in place for later syncs.
      final CUser user = new CUser ();

      user.initRegistration (pharmacy, context, new CUser.InitUserCallback()
      {
         @Override
         public void onInit (boolean bOK, String errorMsg)
         {
            if (bOK)
            {
               saveUser (password, user, context);
               attachUser ( user, context);
               callbackHandler.onLoad (user, null, null);
            }
            else
               callbackHandler.onLoad (null, errorMsg, null);
         }
      });
   }

   public static void loginRemote (String username, String password, final boolean requestUser, final Context context, final LoadUserCallback callbackHandler)
   {
      JsonTransaction.LoginRequest request = new JsonTransaction.LoginRequest ();
      request.Username = username;
      request.Password = password;
      request.RequestUser = requestUser;
      if (base.user != null)
         request.UserUpdateTime = base.user.UpdateTime;

      (new JsonRequestMgr (context)).jsonRequest (request, JsonTransaction.LoginResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.LoginResponse> ()
      {
         @Override
         public void handleJsonResponse (final JsonTransaction.LoginResponse response, String errorMsg)
         {
            if (errorMsg != null)
            {
               callbackHandler.onLoad (null, errorMsg, null);
               return;
            }

            // Error code -2 does not stop the login even though IsSuccess is false; processing
            // continues as on success.
            if ((!response.IsSuccess && response.Error != -2))
            {
               errorMsg = ErrorMappings.errorMessageForLogin (response.Error, context);
               callbackHandler.onLoad (null, errorMsg, null);
               return;
            }
            
            boolean isLoaded = !(response.User == null);
            
            // When no user was requested and none came back, the cached base.user is returned as
            // it is, along with any account errors.
            if (!isLoaded && !requestUser)
            {
               callbackHandler.onLoad (base.user, null, response.AccountErrors);
               return;
            }

            response.User.init (context, new CUser.InitUserCallback()
            {
               @Override
               public void onInit (boolean bOK, String errorMsg)
               {
                  if (bOK)
                  {
                     attachUser ( response.User, context);
                     callbackHandler.onLoad (response.User, null, response.AccountErrors);
                  }
                  else
                     callbackHandler.onLoad (null, errorMsg, response.AccountErrors);
               }
            });
         }
      });
   }

   public static void loginLocal (String username, String password, final Context context, final LoadUserCallback callbackHandler)
   {
      // The username is not used; whether the file decrypts with this password decides the login,
      // and a null result, from a missing or unreadable file, is reported as an invalid password.
      final CUser user = loadUser (password, context);
      if (user == null)
         callbackHandler.onLoad (null, base.MsgOvr.getString (context, R.string.InvalidPassword), null);
      else
      {
         user.init (context, new CUser.InitUserCallback()
         {
            @Override
            public void onInit (boolean bOK, String errorMsg)
            {
               if (bOK)
               {
                  attachUser ( user, context);
                  callbackHandler.onLoad (user, null, null);
               }
               else
                  callbackHandler.onLoad (null, errorMsg, null);
            }
         });
      }
   }

   public static void deleteLocalAccount (Context context, CUser.DeleteUserCallback callbackHandler)
   {
      File localFile = new File (context.getFilesDir (), fileName);
      // Success is reported in every case; the file is removed and the current user cleared
      // without any server call.
      localFile.delete ();
      setCurrentUser (null);
      callbackHandler.onDelete (true, null);
   }

   public static void deleteRemoteAccount (String username, String password, final Context context, final CUser.DeleteUserCallback callbackHandler)
   {
      JsonTransaction.DeleteAccountRequest request = new JsonTransaction.DeleteAccountRequest ();
      request.Username = username;
      request.Password = password;

      (new JsonRequestMgr (context)).jsonRequest (request, JsonTransaction.DeleteAccountResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.DeleteAccountResponse> ()
      {
         @Override
         public void handleJsonResponse (JsonTransaction.DeleteAccountResponse response, String errorMsg)
         {
            if (errorMsg != null)
            {
               callbackHandler.onDelete (false, errorMsg);
               return;
            }
            if (!response.IsSuccess)
            {
               callbackHandler.onDelete (false, ErrorMappings.errorMessageForDeleteAccountRequest (response.Error, context));
               return;
            }
            // The current user is cleared only after the server confirms the deletion.
            setCurrentUser (null);
            callbackHandler.onDelete (true, null);
         }
      });
   }

   public static CUser loadUser (String password, Context context)
   {
      CUser user = null;
      // The key is cached even if reading then fails; any exception, such as a missing file or a
      // stream that does not read back with this key, is printed and null returned.
      encryptionKey = deriveKey (password);
      File dir = context.getFilesDir ();
      File localFile = new File (dir, fileName);

      try
      {
         user = (CUser) readEncryptedObject (localFile, encryptionKey);
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }

      return user;
   }

   public static void saveUserToDevice (CUser user, Context context)
   {
      File localFile = new File (context.getFilesDir (), fileName);

      try
      {
         // Uses the key cached by the last loadUser or saveUserFile; with no key derived yet the
         // cipher init throws and the exception is only printed.
         writeEncryptedObject (localFile, user, encryptionKey);
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
   }

   public static Key deriveKey (String password)
   {
      String pw;
      byte[] bytes = null, hashedBytes, keyBytes;
      String salt = "yEAuEpRDQ3RV2Ht3";
      MessageDigest digest;

      try
      {
         // The password is joined with a fixed salt literal, encoded as UTF-8, hashed with SHA-1
         // to 20 bytes, then zero-padded to 32 bytes for an AES key: digest bytes 0-19 are kept
         // and bytes 20-31 are 0. Null is returned only if SHA-1 is unavailable.
         pw = password + salt;

         bytes = pw.getBytes ("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace ();
      }

      try
      {
         digest = MessageDigest.getInstance ("SHA-1");
         hashedBytes = digest.digest (bytes);

         keyBytes = resizeBytes (hashedBytes, 32);
         return new SecretKeySpec (keyBytes, "AES");
      }
      catch (NoSuchAlgorithmException e)
      {
         e.printStackTrace ();
      }

      return null;
   }

   public static Object readEncryptedObject (File localFile, Key key)
      throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
   {
      Cipher cipher;
      FileInputStream fis;
      CipherInputStream cis;
      ObjectInputStream ois;
      Object obj;

      // "AES" with no mode uses the provider's default mode and padding, which must match
      // writeEncryptedObject; closing the cipher stream also closes the file stream, and the
      // finally block does so even when deserialization throws.
      cipher = Cipher.getInstance ("AES");
      cipher.init (Cipher.DECRYPT_MODE, key);
      fis = new FileInputStream (localFile);

      cis = new CipherInputStream (fis, cipher);
      try
      {
         ois = new ObjectInputStream (cis);
         obj = ois.readObject ();
      }
      finally
      {
         cis.close ();
      }

      return obj;
   }

   public static void writeEncryptedObject (File localFile, Object user, Key key)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
   {
      Cipher cipher;
      FileOutputStream fos;
      CipherOutputStream cos;
      ObjectOutputStream oos;

      cipher = Cipher.getInstance ("AES");
      cipher.init (Cipher.ENCRYPT_MODE, key);
      // createNewFile does nothing if the file exists; FileOutputStream then truncates it before
      // writing.
      localFile.createNewFile ();
      fos = new FileOutputStream (localFile);
      cos = new CipherOutputStream (fos, cipher);
      oos = new ObjectOutputStream (cos);
      oos.writeObject (user);
      // Closing the object stream closes the cipher stream, which writes the final padded block;
      // without that block the file could not be decrypted.
      oos.close ();
   }

   public static byte[] resizeBytes (byte[] oldBytes, int newSize)
   {
      // Copies the first newSize bytes, zero-filling when oldBytes is shorter (20 to 32 in
      // deriveKey) and dropping the excess when it is longer.
      byte[] newBytes = new byte[newSize];

      for (int i = 0; i < newSize; i++)
      {
         if (i < oldBytes.length)
            newBytes[i] = oldBytes[i];
         else
            newBytes[i] = 0;
      }

      return newBytes;
   }
}
