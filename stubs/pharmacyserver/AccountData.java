// Stand-in for the pharmacy back-end's account store: accounts, claimed patient profiles, call requests and
// drug information pages, loaded from accounts.json beside seed.json (patients and prescriptions by ServerData id).
package pharmacyserver;

import com.google.gson.Gson;
import com.zaltefen.cyberscript.models.CUser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * accounts: [Account]  patients = claimed patient ids; pharmacy, params, otherRxs seed the stored user
 * ssoProvider: set for accounts made by SSOCreateAccount (username = the provider's username)
 * callRequests: pharmacy call requests (type L/R/W, rx numbers)
 * drugPages: generic name (lower case) -> page id; drugInfoUrls: language code -> URL pattern (%s = page id)
 * Accessed only under the ServerData lock (JsonTransactions.handle).
 */
public class AccountData {
    public static final String PATH = "stubs/pharmacyserver/accounts.json";

    public static class Account {
        public String username, password, email, firstName, lastName, questionId, answer, ssoProvider, pharmacy;
        public boolean locked;
        public int failures;
        public List<String> issues = new ArrayList<>();
        public List<Integer> patients = new ArrayList<>();
        public List<String> otherRxs = new ArrayList<>();
        public Map<String, String> params = new HashMap<>();
        public transient CUser user;
    }

    public static class CallReq {
        public int id, language;
        public String pharmacy, type;
        public List<String> rxs = new ArrayList<>();
    }

    public int passwordMinLength = 8, maxLoginFailures = 5;
    public List<Account> accounts = new ArrayList<>();
    public List<CallReq> callRequests = new ArrayList<>();
    public Map<String, String> drugPages = new HashMap<>(), drugInfoUrls = new HashMap<>();
    /** "pharmacy|rx" -> medication the verification's second form expects; verified claims waiting for AddProfile. */
    public transient Map<String, String> medAnswers = new HashMap<>();
    public transient Set<String> verified = new HashSet<>();

    static ServerData owner;
    static AccountData current;

    /** The account state that belongs to this server's data, loaded on first use. */
    public static AccountData of(ServerData data) {
        synchronized (data) {
            if (owner != data) {
                try (Reader r = Files.newBufferedReader(Paths.get(PATH), StandardCharsets.UTF_8)) {
                    current = new Gson().fromJson(r, AccountData.class);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                owner = data;
                for (Account a : current.accounts) JsonTransactions.seedUser(a, data);
            }
            return current;
        }
    }

    public Account find(String username) {
        for (Account a : accounts) if (a.username.equalsIgnoreCase(String.valueOf(username))) return a;
        return null;
    }

    public Account findSso(String provider, String username) {
        for (Account a : accounts)
            if (a.ssoProvider != null && a.ssoProvider.equalsIgnoreCase(String.valueOf(provider)) && a.username.equalsIgnoreCase(String.valueOf(username)))
                return a;
        return null;
    }

    public Account byEmail(String email) {
        for (Account a : accounts) if (a.user.Email != null && a.user.Email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    /** The password rules this store enforces; current = the password being replaced, or null. */
    public List<String> passwordErrors(String password, String current) {
        List<String> l = new ArrayList<>();
        String p = password == null ? "" : password;
        if (p.length() < passwordMinLength) l.add("The password must be at least " + passwordMinLength + " characters long.");
        if (!p.matches(".*[A-Za-z].*") || !p.matches(".*[0-9].*")) l.add("The password must contain both letters and digits.");
        if (p.equals(current)) l.add("The new password must be different from the current one.");
        return l;
    }
}
