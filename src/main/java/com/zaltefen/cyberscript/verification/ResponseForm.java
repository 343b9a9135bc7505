package com.zaltefen.cyberscript.verification;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's answers to a RequestForm (JSON names = field names): Title of the answered form,
 * ButtonId of the pressed button, Answers from each Field's or Question's Key to the typed text or
 * the chosen choice ("" when none).
 */
public class ResponseForm {
    public String Title;
    public int ButtonId;
    /**
     * Insertion-ordered, so answers iterate in the order their views were read.
     */
    public Map<String, String> Answers = new LinkedHashMap<>();
}
