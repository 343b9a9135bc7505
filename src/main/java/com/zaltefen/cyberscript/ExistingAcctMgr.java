package com.zaltefen.cyberscript;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class facilitates connecting the Cyberscript acct with an existing acct.
 * e.g. allows us to copy email, RX#s, etc. of the users existing acct.
 */
public class ExistingAcctMgr {
    /**
     * Appended to the passcode before hashing, so changing it makes every stored account file
     * unreadable.
     */
    private static final String SYSTEM_KEY = "yEAuEpRDQ3RV2Ht3";


    public static class AccountInfo {
        public List<String> rxNumbers;
        public String pharmacyNumber;
    }

    //returns null if there is no old acct or it could not be read
    // used to determine rx #s of existing acct, to link to new acct
    public static AccountInfo readAccountInfo(String passcode, Context context){

        File f = getAccountFile(context);
        Key key = buildCipherKey(passcode);

        HashMap<String, String> map = (HashMap<String, String>)readObjectFromFile(f, key);

        if(map == null){
            return null;
        }
        else{

            AccountInfo a = new AccountInfo();
            a.rxNumbers = new ArrayList<String>();

            // Keys are matched by substring, so several prescriptionList keys all add to one list,
            // and when several keys contain pharmNum the one iterated last wins.
            for(Map.Entry<String, String> entry : map.entrySet()){
                String k = entry.getKey();
                String v = entry.getValue();

                //assemble the prescription list, to get rx #s
                if(k.contains("prescriptionList"))
                    a.rxNumbers.addAll(parseRxNumbers(v));
                if(k.contains("pharmNum"))
                    a.pharmacyNumber = v;
            }



            return a;
        }
    }

    //takes a string that looks like this:
    // 1234~item1~item2~item3#5432~item1~item2~item3
    //and returns the rx numbers, in this example:
    // 1234
    // 5432
    public static List<String> parseRxNumbers(String str){

        List<String> rxNums = new ArrayList<String>();
        String[] profiles = str.split("#");

        for(int i = 0; i < profiles.length; i++){
            String[] fields = profiles[i].split("~");
            if(fields.length == 0) continue;
            rxNums.add(fields[0]);
        }

        return rxNums;
    }



    public static File getAccountFile(Context context){
        return new File(context.getFilesDir(), "account.dat");
    }

    public static void deleteExistingAccount(Context context){
        getAccountFile(context).delete();
    }

    public static boolean isExistingAccount(Context context){
        return getAccountFile(context).exists();
    }

    /**
     *
     * @param file the db to be read
     * @param cipherKey AES 256 crypt
     * @return should return the db
     */
    public static Object readObjectFromFile(File file, Key cipherKey) {

        Object retval = null;
        FileInputStream fileStream = null;

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, cipherKey);
            fileStream = new FileInputStream(file);
            CipherInputStream cipherStream = new CipherInputStream(fileStream,
                    cipher);
            ObjectInputStream ois = new ObjectInputStream(cipherStream);
            retval = ois.readObject();
            ois.close();

        } catch (Exception e) {

            e.printStackTrace();
            try { if (fileStream != null) fileStream.close(); } catch (IOException e1) {}
        }

        // Return that object from the db
        return retval;
    }

    /**
     * Key is the SHA-1 digest (20 bytes) of passcode plus SYSTEM_KEY, zero-padded to 32 bytes,
     * giving a 256-bit AES key whose last 12 bytes are always zero.
     */
    public static Key buildCipherKey(String passcode) {
        Key cipherKey = null;
        byte[] bytes = null;

        try {
            bytes = (passcode + SYSTEM_KEY).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            byte[] cryptPass = padBytes(
                    MessageDigest.getInstance("SHA-1").digest(bytes), 32);
            cipherKey = new SecretKeySpec(cryptPass, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return cipherKey;
    }

    /**
     * Copies at most size bytes; shorter input is padded with zeros, longer input is truncated.
     */
    public static byte[] padBytes(byte[] bytes, int size) {
        byte[] paddedBytes = new byte[size];
        for (int i = 0; i < size; i++) {
            if (i < bytes.length) {
                paddedBytes[i] = bytes[i];
            } else {
                paddedBytes[i] = 0; // pad with extra null chars
            }
        }
        return paddedBytes;
    }


}
