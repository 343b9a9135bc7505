// Stand-in for the pharmacy back-end's XML transactions (parameters, message table, store and prescription lookups, orders).
package pharmacyserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlTransactions {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    static final double RADIUS_MILES = 50;

    public static String parameters(String body, ServerData data) {
        Map<String, String> s = data.settings(tag(body, "Pharmacy_Number"));
        if (!s.containsKey("SSOParams") && s.containsKey("SSOType"))
            s.put("SSOParams", s.get("SSOType") + ";" + s.getOrDefault("SSOProvider", "") + ";" + s.getOrDefault("SSOParms", ""));
        return "<Params>" + leaves(s) + "</Params>";
    }

    public static String messages(String body, String urlPharmacy, ServerData data) {
        String p = tag(body, "Pharmacy_Number");
        return "<MsgOverride>" + leaves(data.messages(p == null || p.isEmpty() ? urlPharmacy : p)) + "</MsgOverride>";
    }

    public static String handle(String body, ServerData data) {
        Matcher m = Pattern.compile("<([A-Za-z_]+)").matcher(body);
        String root = m.find() ? m.group(1) : "";
        synchronized (data) {
            switch (root) {
                case "Spec_Svc_Req": {
                    StringBuilder sb = new StringBuilder("<Spec_Svc_Resp>");
                    for (String s : data.specialServices) sb.append(el("Spec_Svc", s));
                    return sb.append("</Spec_Svc_Resp>").toString();
                }
                case "Locate_Stores_Req": return locate(body, data);
                case "Lookup_Req": return body.contains("<Prescription_Numbers>") ? lookupRxs(body, data) : lookupPharmacy(body, data);
                case "Refill_Req": return refill(body, data);
                default: return error(99, "Unknown request " + root);
            }
        }
    }

    static String locate(String body, ServerData data) {
        String city = tag(body, "City"), zip = tag(body, "Zip"), state = tag(body, "State");
        String lat = tag(body, "Latitude"), lon = tag(body, "Longitude");
        List<String> svcs = tags(body, "Spec_Svc");
        int max = parseInt(tag(body, "MaxStoresExpected"), 0);
        boolean pickupOnly = "N".equals(tag(body, "AllowedStoreDel"));
        List<ServerData.Pharmacy> found = new ArrayList<>();
        Map<ServerData.Pharmacy, Double> dist = new LinkedHashMap<>();
        for (ServerData.Pharmacy p : data.pharmacies) {
            if (city != null && !p.city.equalsIgnoreCase(city.trim())) continue;
            if (zip != null && !p.zip.startsWith(zip.trim())) continue;
            if (state != null && !p.state.equalsIgnoreCase(state.trim())) continue;
            if (!p.services.containsAll(svcs) || (pickupOnly && !p.allowStoreDel)) continue;
            if (lat != null && lon != null) {
                double d = miles(Double.parseDouble(lat), Double.parseDouble(lon), p.latitude, p.longitude);
                if (d > RADIUS_MILES) continue;
                dist.put(p, d);
            }
            found.add(p);
        }
        if (!dist.isEmpty()) found.sort(Comparator.comparing(dist::get));
        if (found.isEmpty()) return error(2, "No pharmacies match the search.");
        StringBuilder sb = new StringBuilder("<Locate_Stores_Resp>");
        LocalDateTime now = LocalDateTime.now();
        for (ServerData.Pharmacy p : found.subList(0, max > 0 ? Math.min(max, found.size()) : found.size())) {
            sb.append("<CsStore>").append(el("Number", p.number)).append(el("Nameplate", p.nameplate))
              .append(el("Location", p.location)).append(el("Address", p.address)).append(el("City", p.city))
              .append(el("State", p.state)).append(el("Zip", p.zip)).append(el("Phone", p.phone));
            for (String s : p.services) sb.append(el("Spec_Svc", s));
            sb.append(el("Latitude", String.valueOf(p.latitude))).append(el("Longitude", String.valueOf(p.longitude)))
              .append(el("IsOpen", isOpen(p, now) ? "1" : "0")).append(el("FormattedHours", formattedHours(p)))
              .append("</CsStore>");
        }
        return sb.append("</Locate_Stores_Resp>").toString();
    }

    static String lookupPharmacy(String body, ServerData data) {
        String n = String.valueOf(tag(body, "Pharmacy_Number")).trim();
        ServerData.Pharmacy p = data.pharmacy(n);
        if (p == null && "1".equals(data.setting("", "HostedApp"))) p = data.pharmacyByPhone(n.replaceAll("\\D", ""));
        if (p == null) return error(1, "Pharmacy " + n + " was not found.");
        return "<Lookup_Resp>" + pharmacyBlock(p, LocalDateTime.now()) + "</Lookup_Resp>";
    }

    static String lookupRxs(String body, ServerData data) {
        settle(data);
        LocalDateTime now = LocalDateTime.now();
        String code = String.valueOf(tag(body, "SecurityCode"));
        int type = parseInt(tag(body, "SecurityType"), 0);
        boolean refill = "0".equals(tag(body, "LookupType"));
        Matcher m = Pattern.compile("<Prescription_Number(?:\\s+StoreNumber=['\"]([^'\"]*)['\"])?\\s*>(.*?)</Prescription_Number>", Pattern.DOTALL).matcher(body);
        List<String[]> reqs = new ArrayList<>();
        while (m.find()) reqs.add(new String[]{m.group(1), decode(m.group(2)).trim()});
        ServerData.Pharmacy ph = data.pharmacy(String.valueOf(tag(body, "Pharmacy_Number")).trim());
        List<Integer> billed = new ArrayList<>();
        StringBuilder rxs = new StringBuilder();
        for (String[] r : reqs) {
            ServerData.Rx x = r[0] != null && data.pharmacy(r[0]) != null ? data.rx(r[0], r[1]) : null;
            if (x == null) x = data.rx(null, r[1]);
            String fail = x == null ? "C" : security(data, x, code, type);
            rxs.append("<Prescription>").append(el("Prescription_Number", fail != null ? r[1] : x.rx));
            if (fail != null) {
                rxs.append(el("Prescription_Status", fail)).append(el("Prescription_Message", message(fail, null, null))).append("</Prescription>");
                continue;
            }
            if (ph == null) ph = data.pharmacy(x.pharmacy);
            ServerData.Patient pt = data.patient(x.patientId);
            if (!billed.contains(pt.id)) billed.add(pt.id);
            String rl = refillLetter(data, x, now.toLocalDate());
            int days = eligibleDays(x, now.toLocalDate());
            if (!r[1].equals(x.rx)) rxs.append(el("Orig_Rx_Number", r[1]));
            rxs.append(el("Prescription_Status", refill ? rl : statusLetter(data, x)))
               .append(el("Prescription_Message", message(rl, x, data.openOrder(x))))
               .append(el("Prescription_Refill_Ind", rl.matches("[GK]") ? "0" : rl.equals("O") ? String.valueOf(days <= 35 ? Math.max(days, 25) : 36) : "99"))
               .append(el("Refill_Days", String.valueOf(x.daysSupply))).append(el("Qty_Remaining", String.valueOf(x.qtyRemaining)))
               .append(el("Last_Fill_Qty", String.valueOf(x.lastFillQty))).append(el("Drug_Name", x.drug)).append(el("Drug_Ndc", x.ndc))
               .append(el("Last_Fill_Date", x.lastFill)).append(el("Pickup_Time", pickupTime(ph, now, 0)))
               .append(el("Directions", x.directions)).append(el("Patient_Name", pt.name)).append(el("Patient_Phone", pt.phone))
               .append(el("Doctor_Name", x.doctor)).append(el("Doctor_Phone", x.doctorPhone))
               .append(el("RefillsRem", String.valueOf(x.refills))).append(el("Copay", String.valueOf(x.copay)));
            if (x.cardId >= 0 && x.addrId >= 0)
                rxs.append(el("LinkedAddrID", String.valueOf(x.addrId))).append(el("LinkedCCID", String.valueOf(x.cardId)));
            rxs.append("</Prescription>");
        }
        StringBuilder sb = new StringBuilder("<Lookup_Resp>");
        if (ph != null) sb.append(pharmacyBlock(ph, now));
        for (ServerData.Card c : data.cards)
            if (billed.contains(c.patientId))
                sb.append("<CreditCardInfo>").append(el("CCID", String.valueOf(c.id))).append(el("last4", c.last4))
                  .append(el("fname", c.fname)).append(el("lname", c.lname)).append(el("cc_type", c.type))
                  .append(el("exp_date", c.exp)).append(el("status", c.status)).append("</CreditCardInfo>");
        for (ServerData.Addr a : data.addresses)
            if (billed.contains(a.patientId))
                sb.append("<Address>").append(el("AddrID", String.valueOf(a.id))).append(el("addr1", a.addr1))
                  .append(el("city", a.city)).append(el("state", a.state)).append(el("zip", a.zip))
                  .append(el("type", a.type)).append("</Address>");
        return sb.append(rxs).append("</Lookup_Resp>").toString();
    }

    static String refill(String body, ServerData data) {
        settle(data);
        LocalDateTime now = LocalDateTime.now();
        ServerData.Pharmacy home = data.pharmacy(String.valueOf(tag(body, "Pharmacy_Number")).trim());
        ServerData.Pharmacy pickup = data.pharmacy(String.valueOf(tag(body, "Pickup_Pharmacy_Number")).trim());
        if (pickup == null) pickup = home;
        if (home == null) return error(1, "Unknown pharmacy.");
        String method = String.valueOf(tag(body, "Delivery_Method")).trim();
        boolean allowed = method.equals("P") ? deliveryAllowed(pickup.delivery, "P")
                : method.equals("O") ? deliveryAllowed(pickup.delivery, "P") && pickup.allowStoreDel
                : method.matches("[DM]") && deliveryAllowed(home.delivery, method);
        if (!allowed) return status(4);
        ServerData.Order o = new ServerData.Order();
        o.pharmacy = home.number;
        o.pickupPharmacy = pickup.number;
        o.method = method;
        o.placed = now.format(TIME);
        LocalDateTime when = parseTime(tag(body, "Pickup_Time"));
        if (method.matches("[PO]")) {
            if (when == null || when.isBefore(now.truncatedTo(ChronoUnit.MINUTES)) || !isOpen(pickup, when)) return status(5);
        } else {
            when = parseTime(pickupTime(home, now, 0));
        }
        o.pickupTime = when.format(TIME);
        String outside = tag(body, "Outside_Prescriptions");
        if (outside != null) {
            if (blank(tag(body, "Outside_Pharmacy_Name")) || String.valueOf(tag(body, "Outside_Pharmacy_Phone")).replaceAll("\\D", "").length() != 10)
                return status(6);
            Matcher m = Pattern.compile("<OutsidePrescription>(.*?)</OutsidePrescription>", Pattern.DOTALL).matcher(outside);
            while (m.find()) {
                Map<String, String> t = leafMap(m.group(1));
                if (blank(t.get("Patient_Name")) || blank(t.get("Prescription_Number"))) return status(6);
                o.transfers.add(t);
            }
            if (o.transfers.isEmpty()) return status(6);
        } else {
            for (String n : tags(String.valueOf(tag(body, "Prescription_Numbers")), "Prescription_Number")) {
                ServerData.Rx x = data.rx(null, n.trim());
                if (x == null) return status(1);
                String l = refillLetter(data, x, now.toLocalDate());
                if (!l.matches("[GKXNY]")) return status(l.equals("Z") ? 2 : 3);
                if (!o.rxs.contains(x.rx)) o.rxs.add(x.rx);
                if (l.matches("[XNY]")) o.doctorCall.add(x.rx);
            }
            if (o.rxs.isEmpty()) return status(1);
        }
        o.fields.putAll(leafMap(body));
        String card = o.fields.remove("Credit_Card_No");
        o.fields.remove("Credit_Card_Cid");
        if (card != null && card.length() >= 4) o.fields.put("Credit_Card_Last4", card.substring(card.length() - 4));
        data.addOrder(o);
        return status(0);
    }

    /** Marks the orders whose pickup time has passed as filled, updating their prescriptions. */
    static void settle(ServerData data) {
        LocalDateTime now = LocalDateTime.now();
        for (ServerData.Order o : data.orders) {
            if (o.filled || parseTime(o.pickupTime).isAfter(now)) continue;
            o.filled = true;
            for (String n : o.rxs) {
                ServerData.Rx x = data.rx(null, n);
                x.lastFill = o.pickupTime.substring(0, 8);
                x.lastMethod = o.method;
                if (o.doctorCall.contains(n)) x.expires = LocalDate.parse(x.lastFill, ServerData.DAY).plusYears(1).format(ServerData.DAY);
                if (x.refills > 0) x.refills--;
                x.qtyRemaining = Math.max(0, x.qtyRemaining - x.lastFillQty);
            }
        }
    }

    static String security(ServerData data, ServerData.Rx x, String code, int type) {
        if (code.startsWith("user=")) return data.userSees(code.substring(5), x.patientId) ? null : "B";
        ServerData.Patient p = data.patient(x.patientId);
        String dob = String.valueOf(p.dob), want;
        switch (type) {
            case 0:
                if (blank(p.phone)) return "H";
                want = p.phone.substring(p.phone.length() - 4);
                break;
            case 1: want = dob.substring(4, 6) + dob.substring(2, 4); break;
            case 2: want = p.pin; break;
            case 3: want = dob.substring(4, 8); break;
            case 4: want = p.mrn; break;
            default: want = dob;
        }
        return code.trim().equalsIgnoreCase(String.valueOf(want)) ? null : "B";
    }

    static String refillLetter(ServerData data, ServerData.Rx x, LocalDate today) {
        if (x.transferred) return "T";
        if (x.inactive) return "V";
        if (data.openOrder(x) != null) return "Z";
        if (x.scheduleII) return "F";
        if (x.expires != null && x.expires.compareTo(today.format(ServerData.DAY)) < 0) return "X";
        if (x.refills <= 0 && x.qtyRemaining <= 0) return "N";
        if (eligibleDays(x, today) > 0) return "O";
        return x.refills <= 0 ? "K" : "G";
    }

    static int eligibleDays(ServerData.Rx x, LocalDate today) {
        if (x.lastFill == null) return 0;
        LocalDate eligible = LocalDate.parse(x.lastFill, ServerData.DAY).plusDays((x.daysSupply * 3 + 3) / 4);
        return (int) Math.max(0, ChronoUnit.DAYS.between(today, eligible));
    }

    static String statusLetter(ServerData data, ServerData.Rx x) {
        ServerData.Order o = data.openOrder(x);
        if (o != null) return o.doctorCall.contains(x.rx) ? "E" : "G";
        if (x.transferred || x.inactive) return "U";
        return x.lastMethod != null && x.lastMethod.matches("[DM]") ? "S" : "D";
    }

    static String message(String letter, ServerData.Rx x, ServerData.Order o) {
        switch (letter) {
            case "G": return "This prescription can be refilled now.";
            case "K": return "The remaining quantity of this prescription can be filled now.";
            case "O": return "It is too soon to refill this prescription. It can be refilled on "
                    + LocalDate.parse(x.lastFill, ServerData.DAY).plusDays((x.daysSupply * 3 + 3) / 4).format(DateTimeFormatter.ofPattern("MMMM d, yyyy")) + ".";
            case "N": return "No refills remain. The pharmacy will contact your doctor.";
            case "X": return "This prescription has expired. The pharmacy will contact your doctor.";
            case "F": return "This medication needs a new prescription from your doctor for every fill.";
            case "Z": return "A refill was already ordered for " + LocalDateTime.parse(o.pickupTime, TIME).format(DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm a")) + ".";
            case "T": return "This prescription was transferred to another pharmacy.";
            case "V": return "This prescription is no longer active.";
            case "C": return "This prescription number was not found.";
            case "H": return "No phone number is on file. Please call the pharmacy.";
            default: return "The security code does not match our records.";
        }
    }

    static boolean deliveryAllowed(String code, String method) {
        String codes = method.equals("P") ? "ANST" : method.equals("D") ? "ADSR" : "AMTR";
        return code != null && codes.contains(code);
    }

    static String pharmacyBlock(ServerData.Pharmacy p, LocalDateTime now) {
        StringBuilder sb = new StringBuilder("<CsPharmacy>").append(el("Number", p.number)).append(el("Nameplate", p.nameplate))
            .append(el("Address", p.address)).append(el("City", p.city)).append(el("State", p.state)).append(el("Phone", p.phone))
            .append(el("Pickup_Time", pickupTime(p, now, 0))).append(el("Min_Pickup_Time", pickupTime(p, now, 0)))
            .append(el("Xfer_Pickup_Time", pickupTime(p, now, 120)));
        for (int d = 0; d < 7; d++)
            sb.append(el(DAYS[d] + "Open", String.valueOf(p.hours[d][0]))).append(el(DAYS[d] + "Close", String.valueOf(p.hours[d][1])));
        return sb.append(el("Delivery_Options", p.delivery)).append(el("AllowAutoRefills", p.allowAutoRefills ? "1" : "0"))
            .append(el("AllowRefillReminders", p.allowRefillReminders ? "1" : "0")).append(el("FormattedHours", formattedHours(p)))
            .append("</CsPharmacy>").toString();
    }

    /** The first whole hour at least lead (+extra) minutes from now when the store takes pickups (open+1h to close). */
    static String pickupTime(ServerData.Pharmacy p, LocalDateTime now, int extraMinutes) {
        LocalDateTime t = now.plusMinutes(p.leadMinutes + extraMinutes + 59).truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < 8; i++) {
            int[] h = p.hours[t.getDayOfWeek().getValue() % 7];
            if (h[0] == 98) return t.format(TIME);
            if (h[0] != 99) {
                int first = (h[0] + 3) / 2;
                if (t.getHour() < first) t = t.withHour(first);
                if (t.getHour() * 2 < h[1]) return t.format(TIME);
            }
            t = t.toLocalDate().plusDays(1).atStartOfDay();
        }
        return t.format(TIME);
    }

    static boolean isOpen(ServerData.Pharmacy p, LocalDateTime t) {
        int[] h = p.hours[t.getDayOfWeek().getValue() % 7];
        int slot = t.getHour() * 2 + (t.getMinute() >= 30 ? 1 : 0);
        return h[0] == 98 || (h[0] != 99 && slot >= h[0] && slot < h[1]);
    }

    static String formattedHours(ServerData.Pharmacy p) {
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < 7; d++) {
            int[] h = p.hours[d];
            sb.append(d > 0 ? "<br>" : "").append(DayOfWeek.of(d == 0 ? 7 : d).getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.US)).append(": ")
              .append(h[0] == 98 ? "Open 24 hours" : h[0] == 99 ? "Closed" : slotText(h[0]) + " - " + slotText(h[1]));
        }
        return sb.toString();
    }

    static String slotText(int slot) {
        int hour = (slot / 2) % 24;
        return ((hour + 11) % 12 + 1) + (slot % 2 == 0 ? ":00" : ":30") + (hour < 12 ? " AM" : " PM");
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String status(int code) {
        return "<Refill_Resp><Status>" + code + "</Status></Refill_Resp>";
    }

    public static String error(int code, String text) {
        return "<Error>" + el("Error_Code", String.valueOf(code)) + el("Error_Text", text) + "</Error>";
    }

    static String leaves(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) sb.append(el(e.getKey(), e.getValue()));
        return sb.toString();
    }

    static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    /** Text of the first element with this name, entities decoded; null when absent. Lenient: request values are often not escaped. */
    static String tag(String xml, String name) {
        List<String> l = tags(xml, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<String> tags(String xml, String name) {
        List<String> l = new ArrayList<>();
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</" + name + ">)", Pattern.DOTALL).matcher(xml);
        while (m.find()) l.add(m.group(1) == null ? "" : decode(m.group(1)));
        return l;
    }

    static Map<String, String> leafMap(String xml) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
        while (m.find()) map.put(m.group(1), decode(m.group(2)));
        return map;
    }

    static String decode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    static LocalDateTime parseTime(String s) {
        try {
            return LocalDateTime.parse(String.valueOf(s).trim(), TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
