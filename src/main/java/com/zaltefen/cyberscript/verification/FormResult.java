package com.zaltefen.cyberscript.verification;

/**
 * The server's verdict on a ResponseForm (JSON names = field names): Status is "Verified",
 * "Denied" (ErrorMessage shown) or "Continuation" (NextForm shown).
 */
public class FormResult {
    /**
     * A field the JSON leaves out stays null.
     */
    public String Status;
    public String ErrorMessage;
    public RequestForm NextForm;
}
