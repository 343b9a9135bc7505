/*
 * Collects one prescription to transfer in from another pharmacy and appends it to the shared
 * refill request. The user gives a prescription number and patient name, plus date of birth and
 * drug name when the ASK_DOB_IN_XFER_PAGE and ASK_DRUG_IN_XFER_PAGE settings say so. onCreate
 * builds the screen and hides the optional fields whose setting is "no". The add button runs
 * validateInputs, checks the list against MaxOrderQty, then builds a TransferPrescription and
 * closes the screen once it is added. The number can also come from an external barcode scanner:
 * scanRxBtnHandler launches it with request code 0, and onActivityResult cuts the number out of
 * the scanned text using the scanStart and scanLength settings.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.models.TransferPrescription;
import com.yalehealth.cyberscript.R;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AddNewTransfer extends base
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // The layout has to be set before the findViewById calls below, which would otherwise
        // return null.
        initLayout();
        
        EditText transferPatientDOB = (EditText)findViewById(R.id.TransferDOB1TxtBox);
        EditText transferDrug = (EditText)findViewById(R.id.TransferDrug1TxtBox);
        
        // Hidden fields are also emptied, so no leftover text is read. A setting that is neither
        // "no" nor "yes" leaves the field visible, while validateInputs and the add handler only
        // read it on "yes".
        if(base.params.ASK_DRUG_IN_XFER_PAGE.equalsIgnoreCase("no"))
        {
        	transferDrug.setVisibility(View.GONE);
        	transferDrug.setText("");
        }
                
        if(base.params.ASK_DOB_IN_XFER_PAGE.equalsIgnoreCase("no"))
        {
        	transferPatientDOB.setVisibility(View.GONE);
        	transferPatientDOB.setText("");
        }
	}
	
	//Onclick for the Add To List button
	public void TransferAddToListBtnHandler(View v)
	{
		// validateInputs shows its own toast when it fails, so nothing more is reported here.
		if(validateInputs())
		{
			//No more transfers can be added once the list holds MaxOrderQty of them
			if(base.RefillRequest.getNumOutsideXfer() == base.params.MaxOrderQty)
			{
				// The MAX_QTY placeholder in the localized warning is replaced with the limit, so
				// a limit of 5 shows 5 in its place.
				Toast msg = Toast.makeText(this, base.MsgOvr.getString(this, R.string.MaxQtyWarning).replace("MAX_QTY", Integer.toString(base.params.MaxOrderQty)), Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
				return;
			}
	        
	        EditText transferPresNumTxt = (EditText)findViewById(R.id.TransferPresNum1TxtBox);
	        EditText transferPatientNameTxt = (EditText)findViewById(R.id.TransferPatName1TxtBox);
	        String transferPatientName = transferPatientNameTxt.getText().toString().trim();
	        // DOB and drug stay empty unless their setting is "yes", matching the fields
	        // validateInputs checked.
	        String transferPatientDOB = "";
	        
	        if(base.params.ASK_DOB_IN_XFER_PAGE.equalsIgnoreCase("yes"))
	        	transferPatientDOB = ((EditText)findViewById(R.id.TransferDOB1TxtBox)).getText().toString().trim();
	        
	        String transferDrug = "";
	        
	        if(base.params.ASK_DRUG_IN_XFER_PAGE.equalsIgnoreCase("yes"))
	    		transferDrug = ((EditText)findViewById(R.id.TransferDrug1TxtBox)).getText().toString().trim();
	        
	        //add the new prescription to the list.
	        TransferPrescription newXferPresc = new TransferPrescription();
	        newXferPresc.prescriptionNum = transferPresNumTxt.getText().toString().trim();
	        newXferPresc.patientName = transferPatientName;
	        newXferPresc.patientDOB = transferPatientDOB;
	        newXferPresc.drugName = transferDrug;
	        // A false result is reported as the number already being in the list, and the screen
	        // stays open so the entry can be changed.
	        if(!base.RefillRequest.addOutsideXferPrescription(newXferPresc))
	        {
	        	Toast msg = Toast.makeText(this, "Prescription# " + transferPresNumTxt.getText().toString().trim() + " is already present in the list.", Toast.LENGTH_LONG);
        		msg.setGravity(Gravity.CENTER, 0, 0);
        		msg.show();
	        }
	        else
	        {
        		Toast msg = Toast.makeText(this, "Prescription# " + transferPresNumTxt.getText().toString().trim() + " has been added to the list.", Toast.LENGTH_LONG);
        		msg.setGravity(Gravity.CENTER, 0, 0);
        		msg.show();
        		
        		// Only a successful add hides the keyboard and closes the screen, returning to the
        		// activity that started it.
        		hideSoftKeyboard();
        		finish();
	        }
		}        
	}
	
	/**
	 * Inflates the transfer layout and applies the background, logo and button images from
	 * imageMgr. The footer text gets [YEAR] replaced with the current calendar year.
	 */
	public final void initLayout()
	{
    	LayoutInflater inf=getLayoutInflater();
    	View stub=inf.inflate(R.layout.transferprescinfo, null);
    	stub.setBackgroundDrawable(base.imageMgr.lookup("background"));
    	setContentView(stub);
    	((ImageView)findViewById(R.id.Transferaislogo_TransferPresc)).setImageDrawable(base.imageMgr.lookup("aislogo"));
    	((Button)findViewById(R.id.TransferAddToListBtn)).setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));
    	
    	Calendar c = Calendar.getInstance(); 
    	TextView txt = ((TextView)findViewById(R.id.TransferPresInfoFooter));
    	txt.setText(base.MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf((c.get(Calendar.YEAR)))));
	}
	
	//Validate the input components user entered
    public final boolean validateInputs() 
    {
    	// Checks run in a fixed order: number, name, DOB, then drug. Each later check runs only
    	// while validate is still true, so at most one toast appears, for the first field that
    	// fails.
    	boolean validate = true;
    	
    	String transferPresNum = ((EditText)findViewById(R.id.TransferPresNum1TxtBox)).getText().toString();
        String transferPatientName = ((EditText)findViewById(R.id.TransferPatName1TxtBox)).getText().toString();
        // All four boxes are read even when hidden; hidden ones were emptied in onCreate and are
        // only checked when their setting is "yes".
        String transferPatientDOB = ((EditText)findViewById(R.id.TransferDOB1TxtBox)).getText().toString();
        String transferDrug = ((EditText)findViewById(R.id.TransferDrug1TxtBox)).getText().toString();        
        
        if(transferPresNum.trim().length() == 0 || transferPresNum == null)
        {
            Toast.makeText(AddNewTransfer.this, base.MsgOvr.getString(this, R.string.R23002), Toast.LENGTH_LONG).show();
            validate = false;
        }
        
        //Check PatientName
        if(validate && (transferPatientName.trim().length() == 0 || transferPatientName == null))
        {
        	Toast.makeText(this, base.MsgOvr.getString(this, R.string.R37022), Toast.LENGTH_LONG).show();
        	validate = false;
        }
        
        if(base.params.ASK_DOB_IN_XFER_PAGE.equalsIgnoreCase("yes"))
        {
	        //Validate DOB
	        if(validate)
	        {
		        if(transferPatientDOB.trim().length() == 0 || transferPatientDOB == null)
		        {
		        	Toast.makeText(this, base.MsgOvr.getString(this, R.string.R37047), Toast.LENGTH_LONG).show();
		        	validate = false;
		        }
		        else
		        {
		        	// Locale.ENGLISH keeps parsing of the MM/dd/yyyy value independent of the
		        	// device locale.
		        	SimpleDateFormat DOBDateFmt = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
		        	
		    		try 
		        	{
		    			// The parser is strict and must read the whole value, so values such as
		    			// "13/40/1990" or trailing text are refused.
		    			DOBDateFmt.setLenient(false);
		    			// ParsePosition records where parsing stopped. For "01/02/1990x" it stops
		    			// at index 10 while the trimmed length is 11, so the value is refused.
		    			ParsePosition end = new ParsePosition(0);
		    			// A failed parse and a partial read both go through the same
		    			// ParseException path, so one toast covers both.
		    			if (DOBDateFmt.parse(transferPatientDOB, end) == null || end.getIndex() != transferPatientDOB.trim().length())
		    				throw new ParseException(transferPatientDOB, end.getIndex());
					} 
		        	catch (ParseException e) 
		        	{
		        		Toast.makeText(this, base.MsgOvr.getString(this, R.string.R37047), Toast.LENGTH_LONG).show();
		            	validate = false;
					}
		        }
	        }
        }
        
        if(base.params.ASK_DRUG_IN_XFER_PAGE.equalsIgnoreCase("yes"))
        {
	        //Prescription Drug
	        if(validate)
	        {
		        if(transferDrug.trim().length() == 0 || transferDrug == null)
		        {
		        	Toast.makeText(this, base.MsgOvr.getString(this, R.string.R37048), Toast.LENGTH_LONG).show();
		        	validate = false;
		        }
	        }
        }
        
    	return validate;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    { 
        // Request code 0 is the one scanRxBtnHandler uses for the scanner; results with other
        // codes are ignored.
        if(requestCode == 0)
        {
        	if(resultCode == RESULT_OK)
        	{
        		// SCAN_RESULT carries the decoded text returned by the scanner app.
        		String contents = intent.getStringExtra("SCAN_RESULT");
        		
	        	// With scanStart 2 and scanLength 7, a scan of "AB1234567XY" fills the box with
	        	// "1234567". A scan shorter than 9 characters makes substring throw and lands in
	        	// the catch.
	        	try
	        	{
	        		//Use our parameters to pick out the prescription
	        		String rx = contents.substring(base.params.scanStart,base.params.scanStart+base.params.scanLength);
	        		
	        		TextView prescriptionNumEntered = ((TextView)findViewById(R.id.TransferPresNum1TxtBox));
	        		prescriptionNumEntered.setText(rx);
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        		// Turning a bad scan into RESULT_CANCELED lets the check below show the same
	        		// retry message as a cancelled scan.
	        		resultCode = RESULT_CANCELED;
	        	}
        	}
        	
        	if(resultCode == RESULT_CANCELED)
        	{
                Toast toast = Toast.makeText(getApplicationContext(), "Scan failed, please try again.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
    
    public void scanRxBtnHandler(View v)
    {
        // If no app handles the scan action, startActivityForResult throws
        // ActivityNotFoundException, and the catch offers to install the scanner.
        try
        {
        	//Use the bar code scanning application Google offers publicly. 
            //If you have this installed launch it.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            // The scanner app reads this SCAN_MODE extra; QR_CODE_MODE asks it to read QR codes.
            intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
            // Request code 0 ties the scan result back to onActivityResult.
            startActivityForResult(intent, 0);
        }catch (Exception e)
        {
        	//Case where the application isn't installed - Offer to take them to the marketplace
        	AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);

            downloadDialog.setMessage("In order to scan you would need the scanning software.  Do you want to download it now?");

            downloadDialog.setNegativeButton("No.", new DialogInterface.OnClickListener()
            {
                // Choosing No only closes the dialog.
                public void onClick(DialogInterface dialogInterface, int i){}
            });

            downloadDialog.setPositiveButton("Go get it.",  new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                	//Send us to the application in the market
                    Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try 
                    {
                        startActivity(intent);
                    } catch (ActivityNotFoundException aNFE) 
                    {
                    	//If the market isn't installed, notify the user
                    	Toast toast = Toast.makeText(getApplicationContext(), "Android Market is not installed; cannot install Barcode Scanner", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
            downloadDialog.show();
        }
    }
}
