package com.zaltefen.cyberscript;

import android.content.Context;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;

import java.util.HashMap;

/**
 * The server's message table: an element named after a string resource's entry name (for example
 * R10006) replaces that resource's text.
 */
public class MsgOverride {

    // Replaced whole, never changed in place: request threads read it too.
    private volatile HashMap<String, String> overrides = new HashMap<>();

    /**
     * With no user or no pharmacy, the table is requested for an empty pharmacy number.
     */
    public void Load(Context context, final LoadCallback callback) {
        String pharmacyNumber = base.user != null && base.user.getPharmacy() != null ? base.user.getPharmacy().PharmNo : "";
        new XMLRequestMgr(context).msgOverrideRequest(pharmacyNumber, "", (HashMap<String, String> result, ResponseError error) ->
        {
            // On error the previous table stays in use.
            if (error == null) overrides = result;
            callback.onLoadComplete(error == null);
        });
    }

    public String getString(Context context, int id) {
        HashMap<String, String> table = overrides;
        String name = context.getResources().getResourceEntryName(id);
        // A name present in the table wins even when its text is empty.
        if (table.containsKey(name)) return table.get(name);
        return context.getString(id);
    }
}
