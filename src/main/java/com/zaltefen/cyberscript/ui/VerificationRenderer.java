/*
 * Builds one flat list of views for a RequestForm, in component order, and keeps the form so
 * collectResponse can copy its Title. renderForm must run before collectResponse, which reads
 * requestForm. The caller places the returned views and later passes the same list back. Inputs
 * are found again by their tag rather than by position, so labels and buttons in the list are
 * skipped during collection.
 */
package com.zaltefen.cyberscript.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaltefen.cyberscript.verification.RequestForm;
import com.zaltefen.cyberscript.verification.ResponseForm;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a RequestForm into views and reads the answers back. Each Field's EditText and each
 * Question's RadioGroup carries its component as tag; buttons report their Id to the action.
 */
public class VerificationRenderer {
    private Context context;
    private VerificationAction action;
    /**
     * When false, SubmitButton components get no view, so the caller can supply its own submit
     * control. Plain Buttons are still drawn.
     */
    private boolean renderSubmitButton = true;
    private RequestForm requestForm;

    public interface VerificationAction {
        void handleAction(int buttonId);
    }

    public VerificationRenderer(Context context, VerificationAction action) {
        this.context = context;
        this.action = action;
    }

    public void SetSubmitButtonRendering(boolean render) {
        renderSubmitButton = render;
    }

    public RequestForm getRequestForm() {
        return requestForm;
    }

    public List<View> renderForm(RequestForm form) {
        // Replaces any earlier form; collectResponse always uses the latest one.
        requestForm = form;
        List<View> views = new ArrayList<>();
        for (RequestForm.FormComponent c : form.Components) {
            // A component of any other kind gets no view.
            if (c instanceof RequestForm.FormMessage) {
                views.add(textView(((RequestForm.FormMessage) c).Text));
            } else if (c instanceof RequestForm.FormField) {
                RequestForm.FormField field = (RequestForm.FormField) c;
                views.add(textView(field.Label));
                EditText input = new EditText(context);
                input.setSingleLine(true);
                input.setTag(field);
                views.add(input);
            } else if (c instanceof RequestForm.FormQuestion) {
                RequestForm.FormQuestion question = (RequestForm.FormQuestion) c;
                views.add(textView(question.Text));
                RadioGroup group = new RadioGroup(context);
                for (String choice : question.Choices) {
                    RadioButton rb = new RadioButton(context);
                    // RadioGroup tracks the checked button by view id, so each button needs its
                    // own id. generateViewId gives ids that do not clash with the app's layout
                    // ids.
                    rb.setId(View.generateViewId());
                    rb.setText(choice);
                    group.addView(rb);
                }
                group.setTag(question);
                views.add(group);
            } else if (c instanceof RequestForm.FormButton) {
                final RequestForm.FormButton formButton = (RequestForm.FormButton) c;
                // FormSubmitButton extends FormButton, so it reaches this branch; only here is it
                // told apart from a plain button.
                if (formButton instanceof RequestForm.FormSubmitButton && !renderSubmitButton) {
                    continue;
                }
                Button button = new Button(context);
                button.setText(formButton.Text);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the button's Id is passed on; reading the answers is up to the
                        // action.
                        action.handleAction(formButton.Id);
                    }
                });
                views.add(button);
            }
        }
        return views;
    }

    public ResponseForm collectResponse(List<View> formViews, int buttonId) {
        ResponseForm response = new ResponseForm();
        response.Title = requestForm.Title;
        response.ButtonId = buttonId;
        for (View v : formViews) {
            Object tag = v.getTag();
            // Text labels carry no tag and buttons carry none either, so only inputs match here.
            if (tag instanceof RequestForm.FormField) {
                // Answers is a LinkedHashMap, so keys keep view order. If two components share a
                // Key, the later answer replaces the value.
                response.Answers.put(((RequestForm.FormField) tag).Key, ((EditText) v).getText().toString());
            } else if (tag instanceof RequestForm.FormQuestion) {
                // With nothing checked, getCheckedRadioButtonId is -1 and the lookup finds no
                // view, which gives "". With Choices ["Yes", "No"] and "No" picked, the Key maps
                // to "No".
                RadioButton checked = (RadioButton) v.findViewById(((RadioGroup) v).getCheckedRadioButtonId());
                response.Answers.put(((RequestForm.FormQuestion) tag).Key, checked == null ? "" : checked.getText().toString());
            }
        }
        return response;
    }

    private TextView textView(String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        return tv;
    }
}
