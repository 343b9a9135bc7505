/*
 * Data holder for a call request's fields, with no behavior.
 */
package com.zaltefen.cyberscript.models;

import java.util.List;

public class CallRequest {
    public List<String> RxTable;
    public int CallReqId;
    public int Language;
    public String Type;
    public String PharmacyNumber;
}
