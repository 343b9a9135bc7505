// Stand-in for the pharmacy back-end's database: the state of the local test server (PharmacyServer).
package pharmacyserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Loaded from seed.json (same field names). Schema:
 *  settings:  { "" : {key: value} (global), "<pharmacy number>" : {key: value} (over the global ones) }
 *  messages:  same shape, string-resource name -> text (message table)
 *  specialServices: [name]
 *  pharmacies: [Pharmacy]  hours = 7 x [open, close] half-hour slots, Sun..Sat (98 open 24h, 99 closed)
 *  patients: [Patient]  dob yyyyMMdd
 *  prescriptions: [Rx]  lastFill/expires yyyyMMdd, or lastFillDaysAgo/expiresInDays (relative to the load day)
 *  cards, addresses: billing on file per patient; Rx.cardId/addrId link an rx to them
 *  orders: accepted Refill_Req orders (filled once their pickup time has passed); rxs by number, unique across stores
 *  userPatients: lower-case username -> patient ids whose prescriptions "user=<name>" lookups may see
 *  ssoUsers: the SSO provider's own users (sign-in page); ssoUser(name) finds one
 * Every access goes through the synchronized methods, or synchronize on this object.
 */
public class ServerData {
    public static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static class Pharmacy {
        public String number, nameplate, location, phone, address, city, state, zip;
        public double latitude, longitude;
        public int[][] hours;
        public int leadMinutes = 60;
        public String delivery = "A";
        public List<String> services = new ArrayList<>();
        public boolean allowAutoRefills = true, allowRefillReminders = true, allowStoreDel = true;
    }

    public static class Patient {
        public int id;
        public String name, dob, phone, pin, mrn, email, zip, pharmacy;
    }

    public static class Rx {
        public String rx, origRx, pharmacy, drug, ndc, directions, doctor, doctorPhone;
        public int patientId, refills, qtyRemaining, lastFillQty, daysSupply, copay;
        public String lastFill, expires, lastMethod;
        public Integer lastFillDaysAgo, expiresInDays;
        public boolean transferred, inactive, scheduleII;
        public int cardId = -1, addrId = -1;
    }

    public static class Card {
        public int id, patientId;
        public String last4, fname, lname, type, exp, status = "A";
    }

    public static class Addr {
        public int id, patientId;
        public String addr1, city, state, zip, type = "S";
    }

    public static class SsoUser {
        public String username, password, firstName, lastName, email;
    }

    public static class Order {
        public int id;
        public String pharmacy, pickupPharmacy, pickupTime, method, placed;
        public List<String> rxs = new ArrayList<>(), doctorCall = new ArrayList<>();
        public List<Map<String, String>> transfers = new ArrayList<>();
        public Map<String, String> fields = new HashMap<>();
        public boolean filled;
    }

    public Map<String, Map<String, String>> settings = new HashMap<>();
    public Map<String, Map<String, String>> messages = new HashMap<>();
    public List<String> specialServices = new ArrayList<>();
    public List<Pharmacy> pharmacies = new ArrayList<>();
    public List<Patient> patients = new ArrayList<>();
    public List<Rx> prescriptions = new ArrayList<>();
    public List<Card> cards = new ArrayList<>();
    public List<Addr> addresses = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public Map<String, Set<Integer>> userPatients = new HashMap<>();
    public List<SsoUser> ssoUsers = new ArrayList<>();

    public static ServerData load(String path) {
        ServerData d;
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            d = new Gson().fromJson(r, ServerData.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LocalDate today = LocalDate.now();
        for (Rx x : d.prescriptions) {
            if (x.lastFill == null && x.lastFillDaysAgo != null) x.lastFill = today.minusDays(x.lastFillDaysAgo).format(DAY);
            if (x.expires == null && x.expiresInDays != null) x.expires = today.plusDays(x.expiresInDays).format(DAY);
        }
        return d;
    }

    /** The setting for a pharmacy (null or "" = global only), its own value over the global one, or null. */
    public synchronized String setting(String pharmacy, String key) {
        return settings(pharmacy).get(key);
    }

    public synchronized Map<String, String> settings(String pharmacy) {
        Map<String, String> m = new HashMap<>(settings.getOrDefault("", new HashMap<>()));
        if (pharmacy != null && !pharmacy.isEmpty() && settings.containsKey(pharmacy)) m.putAll(settings.get(pharmacy));
        return m;
    }

    public synchronized void setSetting(String key, String value) {
        setSetting("", key, value);
    }

    public synchronized void setSetting(String pharmacy, String key, String value) {
        settings.computeIfAbsent(pharmacy, k -> new HashMap<>()).put(key, value);
    }

    public synchronized Map<String, String> messages(String pharmacy) {
        Map<String, String> m = new HashMap<>(messages.getOrDefault("", new HashMap<>()));
        if (pharmacy != null && !pharmacy.isEmpty() && messages.containsKey(pharmacy)) m.putAll(messages.get(pharmacy));
        return m;
    }

    public synchronized Pharmacy pharmacy(String number) {
        for (Pharmacy p : pharmacies) if (p.number.equals(number)) return p;
        return null;
    }

    public synchronized Pharmacy pharmacyByPhone(String phone) {
        for (Pharmacy p : pharmacies) if (p.phone.equals(phone)) return p;
        return null;
    }

    public synchronized Patient patient(int id) {
        for (Patient p : patients) if (p.id == id) return p;
        return null;
    }

    /** The prescription with this number (or original number) at this store; any store when pharmacy is null. */
    public synchronized Rx rx(String pharmacy, String number) {
        for (Rx x : prescriptions)
            if ((pharmacy == null || x.pharmacy.equals(pharmacy)) && (x.rx.equals(number) || number.equals(x.origRx)))
                return x;
        return null;
    }

    public synchronized List<Rx> rxsOf(int patientId) {
        List<Rx> l = new ArrayList<>();
        for (Rx x : prescriptions) if (x.patientId == patientId) l.add(x);
        return l;
    }

    public synchronized void linkUser(String username, int patientId) {
        userPatients.computeIfAbsent(username.toLowerCase(), k -> new HashSet<>()).add(patientId);
    }

    public synchronized boolean userSees(String username, int patientId) {
        Set<Integer> s = userPatients.get(username.toLowerCase());
        return s != null && s.contains(patientId);
    }

    public synchronized SsoUser ssoUser(String username) {
        for (SsoUser u : ssoUsers) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    public synchronized Order addOrder(Order o) {
        o.id = orders.size() + 1;
        orders.add(o);
        return o;
    }

    /** The open (not yet filled) order that holds this prescription, or null. */
    public synchronized Order openOrder(Rx x) {
        for (Order o : orders) if (!o.filled && o.rxs.contains(x.rx)) return o;
        return null;
    }
}
