/*
 * Loads the verification forms for one prescription and pharmacy pair from the server, shows them,
 * sends the user's answers back, and reports the outcome. verifyForRx requests the forms;
 * showForms either renders the only form or offers a spinner of titles, and renderForm fills
 * formContainer through the VerificationRenderer. A press on a rendered button, or a host call to
 * isVerified, goes through sendResponse, and handleFormResult then branches on the returned
 * status. The rx and pharmacy numbers and formsLoaded are shared state that tie the load step to
 * later submissions. onCreateView must run first, since every other public method uses the views
 * and renderer it assigns.
 */
package com.zaltefen.cyberscript.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.ErrorMappings;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonRequestMgr.JsonResponseCallback;
import com.zaltefen.cyberscript.networking.JsonTransaction.VerificationFormsRequest;
import com.zaltefen.cyberscript.networking.JsonTransaction.VerificationFormsResponse;
import com.zaltefen.cyberscript.networking.JsonTransaction.VerificationRequest;
import com.zaltefen.cyberscript.networking.JsonTransaction.VerificationResponse;
import com.zaltefen.cyberscript.ui.VerificationRenderer;
import com.zaltefen.cyberscript.ui.VerificationRenderer.VerificationAction;
import com.zaltefen.cyberscript.verification.FormResult;
import com.zaltefen.cyberscript.verification.RequestForm;
import com.zaltefen.cyberscript.verification.ResponseForm;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

public class VerificationFragment extends Fragment {
    /**
     * Hold the pair from the last verifyForRx call; they act as the key for skipping a repeat load
     * and are copied into every VerificationRequest.
     */
    private String rxNumber;
    private String pharmacyNumber;
    private Spinner formsSpinner;
    private LinearLayout formContainer;
    private VerificationRenderer renderer;
    private View contentView;
    private View verificationRoot;
    private TextView formSpinnerPrompt;
    private View formScroll;
    private TextView loadingMsg;
    private ProgressBar progressBar;
    private InitFailedListener initFailedListener;
    private VerifiedListener verifiedListener;
    /**
     * Set true only when a forms response succeeds and false again on a failed load, so
     * verifyForRx re-requests after a failure even for the same pair.
     */
    private boolean formsLoaded = false;

    /**
     * verified is true only on the "Verified" path, where message is null; on every other path
     * message carries the text also shown to the user or the prompt to continue.
     */
    public interface ResultCallback {
        void onVerificationResult(boolean verified, String message);
    }

    public interface InitFailedListener {
        void onInitFailed();
    }

    public interface VerifiedListener {
        void onVerified();
    }

    /**
     * Touches only direct children of formContainer; sendResponse disables them before its request
     * and re-enables them when the response arrives, so the form can't be changed or resubmitted
     * mid-request.
     */
    private void setFormChildrenEnabled(boolean isEnabled) {
        for(int i = 0; i < formContainer.getChildCount(); ++i) {
            formContainer.getChildAt(i).setEnabled(isEnabled);
        }
    }

    /**
     * When the current form has a submit button, this submits with that button's id and the
     * callback fires later from the network response. Otherwise the callback fires at once with
     * false and the verification prompt.
     */
    public void isVerified(final ResultCallback callback){
        final RequestForm form = renderer.getRequestForm();

        if(form.containsSubmitButton()) {
            sendResponse(form.getSubmitButtonId(), callback);
        }
        else {
            callback.onVerificationResult(false, base.MsgOvr.getString(getActivity(),R.string.verification_prompt));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        contentView =
            inflater.inflate(R.layout.verification_fragment,container, false);

        verificationRoot = contentView.findViewById(R.id.verification_root);
        formsSpinner =
            (Spinner) contentView.findViewById(R.id.verification_formsSpinner);

        formScroll = contentView.findViewById(R.id.verification_formScroll);
        loadingMsg =
            (TextView) contentView.findViewById(R.id.verification_loadingMsg);

        formSpinnerPrompt = (TextView) contentView
            .findViewById(R.id.verification_formSpinnerPrompt);

        progressBar =
            (ProgressBar) contentView.findViewById(
                R.id.verification_progressBar);

        formContainer = (LinearLayout) contentView
            .findViewById(R.id.verification_formContainer);

        // Every button the renderer draws routes its id to submitForm, so in-form presses carry no
        // ResultCallback.
        renderer = new VerificationRenderer(getActivity(),
            new VerificationAction() {
                @Override public void handleAction(int buttonId) {
                    submitForm(buttonId);
                }
            });

        final String loadingMsgStr =
            base.MsgOvr.getString(getActivity(),R.string.Loading);

        // Shown next to the progress bar until the forms response arrives.
        loadingMsg.setText(loadingMsgStr + "...");

        contentView.setFocusable(false);

        return contentView;
    }

    public void setInitFailedListener(InitFailedListener initFailedListener) {
        this.initFailedListener = initFailedListener;
    }

    public void setVerifiedListener(VerifiedListener verifiedListener) {
        this.verifiedListener = verifiedListener;
    }

    /**
     * Only verification_root changes, so the rest of contentView keeps its own visibility.
     */
    public void setVisibility(int visibility) {
        verificationRoot.setVisibility(visibility);
    }

    public void verifyForRx(String rxNumber, String pharmacyNumber,
        boolean renderSubmitButton) {
        // A call with the same rx and pharmacy after a successful load does nothing, and its
        // renderSubmitButton value is ignored. A null rxNumber throws here, and a call while a
        // load is still pending sends a second request.
        if(rxNumber.equals(this.rxNumber) &&
            pharmacyNumber.equals(this.pharmacyNumber) && formsLoaded)
            return;

        this.rxNumber = rxNumber;
        this.pharmacyNumber = pharmacyNumber;
        // Set before the request so that forms rendered from the response use it.
        renderer.SetSubmitButtonRendering(renderSubmitButton);

        // Only the progress bar and loading text stay visible until the response decides what to
        // show.
        progressBar.setVisibility(View.VISIBLE);
        loadingMsg.setVisibility(View.VISIBLE);
        formSpinnerPrompt.setVisibility(View.GONE);
        formsSpinner.setVisibility(View.GONE);
        formScroll.setVisibility(View.GONE);

        final VerificationFormsRequest formsRequest =
            new VerificationFormsRequest();

        formsRequest.RxNumber = rxNumber;
        formsRequest.PharmacyNumber = pharmacyNumber;

        final JsonRequestMgr jsonReqMgr = new JsonRequestMgr(getActivity());

        jsonReqMgr.jsonRequest(formsRequest,
            VerificationFormsResponse.class,
            new JsonResponseCallback<VerificationFormsResponse>() {
                @Override
                public void handleJsonResponse(VerificationFormsResponse response,
                    String transportErrMsg) {

                    // The response can arrive after the fragment is detached, when getActivity()
                    // returns null and the views are no longer on screen, so it is dropped.
                    if(!isAdded()) {
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                    loadingMsg.setVisibility(View.GONE);

                    // A transport message wins and the response body is not read; otherwise the
                    // server's Error code is mapped to display text.
                    if(transportErrMsg != null || !response.IsSuccess) {
                        final String errMsg =
                            transportErrMsg != null ?
                                transportErrMsg :
                                ErrorMappings.errorMessageForVerificationFormsRequest(
                                    response.Error, getActivity());

                        Toast.makeText(getActivity(), errMsg,
                            Toast.LENGTH_LONG).show();

                        if(initFailedListener != null) {
                            // Lets the host react to the failed load, for example by hiding this
                            // fragment; nothing happens when no listener is set.
                            initFailedListener.onInitFailed();
                        }

                        formsLoaded = false;
                    }
                    else {
                        showForms(response.Forms);
                    }
                }
            });
    }

    /**
     * Used when a verification result carries an unrecognised status.
     */
    private void showRxLookupError() {
        Toast.makeText(getActivity(),
            base.MsgOvr.getString(getActivity(),R.string.R10006),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Without a callback, the host hears of an in-form submission only through verifiedListener on
     * success; denials and errors appear only as toasts.
     */
    private void submitForm(int buttonId) {
        sendResponse(buttonId, null);
    }

    /**
     * With exactly one form, that form is rendered directly. With zero or several, the titles go
     * into the spinner, and a form is rendered only when the spinner reports a selection; a
     * spinner's initial selection typically does that for the first title. A null list throws.
     */
    private void showForms(final List<RequestForm> forms) {
        formsLoaded = true;
        formScroll.setVisibility(View.VISIBLE);

        if(forms.size() == 1) {
            renderForm(forms.get(0));
        }
        else {
            final List<String> formNamesList = new ArrayList<>();

            for(final RequestForm f: forms) {
                formNamesList.add(f.Title);
            }

            final ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<>(getActivity(),R.layout.spinnerlayout,
                    formNamesList);

            spinnerAdapter.setDropDownViewResource(R.layout.spinnerlayout);
            formsSpinner.setAdapter(spinnerAdapter);
            formSpinnerPrompt.setVisibility(View.VISIBLE);
            formsSpinner.setVisibility(View.VISIBLE);

            formsSpinner.setOnItemSelectedListener(
                new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                        View view, int position, long id) {

                        // The form is found by title, so when two forms share a title the first
                        // one is always rendered.
                        final String selectedFormName =
                            parent.getItemAtPosition(position).toString();

                        for(final RequestForm f: forms) {
                            if(f.Title.equals(selectedFormName)) {
                                renderForm(f);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // Nothing to do.
                    }
                });
        }
    }

    private void renderForm(RequestForm form) {
        // The new views are built before the old ones are removed, and each call replaces the
        // container's whole content.
        final List<View> renderedViews = renderer.renderForm(form);

        if(formContainer.getChildCount() > 0) {
            formContainer.removeAllViews();
        }

        for(final View renderedView: renderedViews) {
            formContainer.addView(renderedView);
        }
    }

    /**
     * Any status other than the three known strings, including a differently cased one, falls
     * through to the generic lookup error, which the callback also gets. A null Status throws
     * here.
     */
    private void handleFormResult(FormResult result, ResultCallback callback) {
        if(result.Status.equals("Verified")) {
            notifyVerified(callback);
        }
        else if(result.Status.equals("Denied")) {
            showDenial(result.ErrorMessage, callback);
        }
        else if(result.Status.equals("Continuation")) {
            showContinuation(result.NextForm, callback);
        }
        else {
            showRxLookupError();

            if(callback != null) {
                callback.onVerificationResult(false,
                base.MsgOvr.getString(getActivity(),R.string.R10006));
            }
        }
    }

    /**
     * The listener runs before the callback, so a host that both listens and passes a callback
     * through isVerified is told twice.
     */
    private void notifyVerified(ResultCallback callback) {
        if(verifiedListener != null) {
            verifiedListener.onVerified();
        }
        if(callback != null) {
            callback.onVerificationResult(true, null);
        }
    }

    /**
     * The current form stays on screen, and the server's text goes to both the toast and the
     * callback.
     */
    private void showDenial(String errMsg, ResultCallback callback) {
        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();

        if(callback != null) {
            callback.onVerificationResult(false, errMsg);
        }
    }

    /**
     * The next form replaces the current one. The callback reports false with the prompt, because
     * the user still has answers to give.
     */
    private void showContinuation(RequestForm nextForm, ResultCallback callback) {
        renderForm(nextForm);

        if(callback != null) {
            callback.onVerificationResult(false,
            base.MsgOvr.getString(getActivity(),R.string.verification_prompt));
        }
    }

    private void sendResponse(int buttonId, final ResultCallback callback) {
        // Looks up the same view held in formContainer and snapshots its children, so the renderer
        // reads exactly the views now on screen.
        final LinearLayout formLayout =
            (LinearLayout) contentView
                .findViewById(R.id.verification_formContainer);

        final List<View> formViews = new ArrayList<>();

        for(int i = 0; i < formLayout.getChildCount(); ++i) {
            formViews.add(formLayout.getChildAt(i));
        }

        // The renderer turns the current view values and the pressed button's id into the form
        // answer sent to the server.
        final ResponseForm response =
            renderer.collectResponse(formViews, buttonId);

        final VerificationRequest verificationReq =
            new VerificationRequest();

        verificationReq.RxNumber = rxNumber;
        verificationReq.PharmacyNumber = pharmacyNumber;
        verificationReq.Form = response;

        setFormChildrenEnabled(false);

        final JsonRequestMgr jsonRequestMgr = new JsonRequestMgr(getActivity());

        jsonRequestMgr.jsonRequest(verificationReq,
            VerificationResponse.class,
            new JsonResponseCallback<VerificationResponse>() {
                @Override
                public void handleJsonResponse(VerificationResponse response,
                    String transportErrMsg) {

                    if(!isAdded()) {
                        return;
                    }

                    // Reached only while the fragment is added, so the form is unlocked for any
                    // outcome before it is handled, including errors.
                    setFormChildrenEnabled(true);

                    // This mirrors the forms-load error handling. The form stays rendered so the
                    // user can retry, and no listener is called.
                    if(transportErrMsg != null || !response.IsSuccess) {
                        final String finalErrMsg =
                            transportErrMsg != null ?
                                transportErrMsg
                                :
                                ErrorMappings
                                    .errorMessageForVerificationRequest(
                                    response.Error, getActivity());

                        Toast.makeText(getActivity(), finalErrMsg,
                            Toast.LENGTH_LONG).show();

                        if(callback != null) {
                            callback.onVerificationResult(false, finalErrMsg);
                        }
                    }
                    else {
                        handleFormResult(response.Result, callback);
                    }
                }
            });
    }
}
