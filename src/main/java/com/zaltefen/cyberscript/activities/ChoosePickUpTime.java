package com.zaltefen.cyberscript.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.models.RefillResponse;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;
import com.yalehealth.cyberscript.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChoosePickUpTime extends base {
	public String selectedTime;
	public int dayOffset;
	public String[] dayOpenTimes;
	public String[] dayCloseTimes;
	public String[] listDayItems;
	public int selectedDayIndex = -1; //It's used in case Today is closed
	public int selectedHourIndex = -1; //It's used to set the default pick up time it passed hours
	public boolean timeSpinnerSet = false;
	public String closedLabel;
	
	public class SpinnerTimeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {    	
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
          selectedTime = parent.getItemAtPosition(pos).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing.
        }
	}

	public class SpinnerDayItemSelectedListener implements AdapterView.OnItemSelectedListener {    	
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		// The day position indexes dayOpenTimes and dayCloseTimes, which were filled in the
    		// same order as listDayItems.
    		String[] items = returnAvailableHours(dayOpenTimes[pos], dayCloseTimes[pos]);
    		populateTimeSpinner(items);
    		// The time is cleared on each day change, so a new time must be picked before
    		// submitting.
    		selectedTime = "";
    		dayOffset = pos; //0 today, 1 tomorrow, etc.
    		
    		//Hide time label and drop down if the day selected is closed
    		if (parent.getItemAtPosition(pos).toString().contains(closedLabel)){
   				((TextView) findViewById(R.id.PickUpTimeLabel)).setVisibility(View.GONE);
    			((Spinner) findViewById(R.id.SpinnerTime)).setVisibility(View.GONE);
    		}else{
	    		((TextView) findViewById(R.id.PickUpTimeLabel)).setVisibility(View.VISIBLE);
	    		((Spinner) findViewById(R.id.SpinnerTime)).setVisibility(View.VISIBLE);
    		}
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing.
        }
	}   	
	
    public void SubmitOrderBtnHandler(View v){
    	if (!isTimeSelected()) {
    		//Alert message indicating that a valid pick up time must be selected!
			Toast.makeText(this, MsgOvr.getString(this, R.string.InvalidPickUpTime), Toast.LENGTH_LONG).show();    		
    	}else{
    		//Submit original Transfer Request
	    	Pickup_Time = buildPickUpDateTime();
	    	Intent intent = new Intent(this, OrderDetail.class);
	    	// CLEAR_TOP reuses an OrderDetail already on the back stack and closes the activities
	    	// above it.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
    }
    
    final public void inflateLayout() {
    	// Inflate the view from a predefined XML layout
        View vw = getLayoutInflater().inflate(R.layout.choosepickuptime, null);
        vw.setBackgroundDrawable(imageMgr.lookup("background"));	
    	setContentView(vw);
    	((ImageView)findViewById(R.id.aislogo_choosePickUpOptions)).setImageDrawable(imageMgr.lookup("aislogo"));
    	((Button)findViewById(R.id.SubmitOrderBtn)).setBackgroundDrawable(imageMgr.lookup("buttonback2"));	
    	Calendar cal = Calendar.getInstance();
    	((TextView)findViewById(R.id.choosePickUpOptionsFooter)).setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
	}
    
	public final void requestRefill() {

		final XMLRequestMgr request = new XMLRequestMgr(this);	

		final XMLRequestMgr.RefillCallback callback = 
				new XMLRequestMgr.RefillCallback() {

			@Override
			public void setRefillResponse (RefillResponse Results, 
					ResponseError Err) {
				// The callback can arrive after the activity has left the screen, and starting the
				// confirmation then is skipped.
				if(!isActivityRunning) return;
				showConfirmation(Results);
			}
		};
		request.refillRequest(base.RefillRequest, callback);
	}    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        inflateLayout();
        
        closedLabel = MsgOvr.getString(this, R.string.R10003);
        
        
		//Look for the Live Operator Speaks related controls and show or hide 
		//depending if it's supported by the pharmacy
        populateDaySpinner();
        EditText pharMsgField = (EditText) findViewById(R.id.ChoosePickUpPharMsgTextBox);
        TextView pharMsgLabel = (TextView) findViewById(R.id.ChoosePickUpPharMsgLabel);
        
    	if (base.RefillRequest.getNumOutsideXfer() > 0){
    		pharMsgField.setVisibility(EditText.VISIBLE);
    		pharMsgLabel.setVisibility(EditText.VISIBLE);	
    	}else{
    		pharMsgField.setVisibility(EditText.GONE);
    		pharMsgLabel.setVisibility(EditText.GONE);			
    	}
    	        
        ((Button)findViewById(R.id.SubmitOrderBtn)).setText(MsgOvr.getString(this, R.string.Continue));
        
        //Limit Special instructions field according MaxSPLen parameter
        // The length limit is taken from params.MaxSPLen.
        pharMsgField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(params.MaxSPLen)});
        
        // The message field and its label are hidden here, after the visibility set above, so the
        // outside-transfer check has no lasting effect.
        pharMsgField.setText("");
        pharMsgField.setVisibility(EditText.GONE);
		pharMsgLabel.setVisibility(EditText.GONE);
    }
       
	public String[] returnAvailableHours(String vStartTime, String vEndTime){
		Date dateHour = new Date() ;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

		//Get the pickup hour from the selected pharmacy
        try {
			// If parsing fails, dateHour stays as the current time, and the default hour is taken
			// from the clock.
			dateHour = dateFormat.parse(PickUpPharmacy.PickUpTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}        
        Calendar pickupCal = Calendar.getInstance();  
        pickupCal.setTime(dateHour);
        int selectedHours = pickupCal.get(Calendar.HOUR_OF_DAY);

        // Prepare the data source
		ArrayList<String> listItems=new ArrayList<String>();
		int startTime = Integer.parseInt(vStartTime);
		int endTime = Integer.parseInt(vEndTime);
		int itemIndex = 0;
		
		// The list starts one hour after opening and steps by one hour, so the opening slot itself
		// and the closing slot are never offered. Open 16 and close 22 give "9:00 AM", "10:00 AM".
		// A closed day with "99" for both ends gives an empty array.
		for (int i = startTime + 2; i < endTime; i = i + 2){
			String item = Integer.toString(i);
			item = formatHour(item);
			
			//Find the selected hour if requested
			DateFormat format = new SimpleDateFormat("h:mm aa");
			Date itemTime;
			try {
				itemTime = format.parse(item);
				Calendar cal = Calendar.getInstance();
				cal.setTime(itemTime);
				int itemTimeInt = cal.get(Calendar.HOUR_OF_DAY); 
				// This matches only on the hour, so a pickup time with minutes still selects the
				// whole-hour entry. When no entry matches, selectedHourIndex keeps its earlier
				// value, which may be -1.
				if (itemTimeInt == selectedHours) selectedHourIndex = itemIndex;
			} catch (ParseException e) {
				e.printStackTrace();
			}
						
			listItems.add(item);
			itemIndex++;
		}
		
		String[] arrayItems=new String[listItems.size()];
        listItems.toArray(arrayItems);		
		return arrayItems;
	}

	public void submitTransferRequestThread() {
	final ProgressDialog msgProgress = ProgressDialog.show(this, "", MsgOvr.getString(this, R.string.R40022), true);
	Thread t = new Thread() {
		@Override
		public void run() {
			// Exceptions are dropped so the progress dialog is always dismissed.
			try { requestRefill(); } catch (Exception e) {;}
			msgProgress.dismiss();
 		}
	};
	t.start();    

	}    
   
	public final void populateDaySpinner() {
		listDayItems = new String[7]; 
		Date minPickupDate = new Date();
		Date pickupDate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");

		//Get the min pickup and pickup as Date objects
        try {
			minPickupDate = format.parse(PickUpPharmacy.MinPickupTime);
			pickupDate = format.parse(PickUpPharmacy.PickUpTime);
		} catch (ParseException e) {
			e.printStackTrace();
			// This returns with the day list and the open and close arrays left unset, and no
			// spinner adapter is attached.
			return;
		}
		//Get the weekday from date
		SimpleDateFormat weekday = new SimpleDateFormat("EEEE", Locale.US);
		String weekDay = weekday.format(minPickupDate);
		
		//Get the hour from date
		SimpleDateFormat dateHour = new SimpleDateFormat("HH", Locale.US);
		String dateAsHour = dateHour.format(minPickupDate);
		
		//Get the starting day based on Min pickup time
		int targetDay;
		if (weekDay.toUpperCase(Locale.US).equals("SUNDAY")) targetDay = 0;
		else if (weekDay.toUpperCase(Locale.US).equals("MONDAY")) targetDay = 1;
		else if (weekDay.toUpperCase(Locale.US).equals("TUESDAY")) targetDay = 2;
		else if (weekDay.toUpperCase(Locale.US).equals("WEDNESDAY")) targetDay = 3;
		else if (weekDay.toUpperCase(Locale.US).equals("THURSDAY")) targetDay = 4;
		else if (weekDay.toUpperCase(Locale.US).equals("FRIDAY")) targetDay = 5;
		else if (weekDay.toUpperCase(Locale.US).equals("SATURDAY")) targetDay = 6;
		else targetDay = -1;

		//Get weekday names
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String[] weekDays = symbols.getShortWeekdays();
		// getShortWeekdays puts Sunday at index 1, so this copy gives names indexed 0 to 6 from
		// Sunday.
		String[] dayNames = Arrays.copyOfRange(weekDays, 1, 8); //All week
		int dayIndex = 0;
		
		dayOpenTimes = new String[7];
		dayCloseTimes = new String[7];
		//Add the days from Min pickup day until Saturday
		Calendar pickupCal = Calendar.getInstance();
		pickupCal.setTime(pickupDate);
		// Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives the same 0 to 6 index as
		// targetDay.
		int pickUpDay = (pickupCal.get(Calendar.DAY_OF_WEEK)-1);
		
		// The days run from the min pickup weekday through Saturday, and then the loop below adds
		// Sunday up to the day before. That makes at most seven entries, and index dayIndex is the day
		// offset from the min pickup date. If targetDay is -1, OpenTime[-1] throws.
		for (int i = targetDay; i <= 6; i++) {
			if (pickUpDay == i) selectedDayIndex = dayIndex;
			if (PickUpPharmacy.OpenTime[i].equals("99")){
				listDayItems[dayIndex] = dayNames[i] + ": " + MsgOvr.getString(this, R.string.R10003); //"Closed" when pharmacy is never opened
				dayOpenTimes[dayIndex] = "99";
				dayCloseTimes[dayIndex] = "99";
			} else if(PickUpPharmacy.OpenTime[i].equals("98")){
				listDayItems[dayIndex] = dayNames[i] + ": " + MsgOvr.getString(this, R.string.R10002); //"Open all day"
				//If today then set the available hours to current hour
				if (dayIndex == 0) {
					// For today, the first slot is set from the hour of the min pickup time, so
					// earlier hours are not listed. For example, an hour of 14 gives slot 28, and
					// the list starts at 3:00 PM.
					dayOpenTimes[dayIndex] = Integer.toString(Integer.parseInt(dateAsHour)*2);
				} else {
					dayOpenTimes[dayIndex] = "0";
				}
				dayCloseTimes[dayIndex] = "48";
			} else {
				//Add the hours
				listDayItems[dayIndex] = dayNames[i] + ": " + formatHour(PickUpPharmacy.OpenTime[i]) + "-" +
						formatHour(PickUpPharmacy.CloseTime[i]);
				if (dayIndex == 0){
					String opentime = Integer.toString(Integer.parseInt(dateAsHour)*2);
					if (Integer.parseInt(opentime) <= Integer.parseInt(PickUpPharmacy.OpenTime[i])){
						dayOpenTimes[dayIndex] = PickUpPharmacy.OpenTime[i];
					}else{
						// The open time is moved back by one hour because returnAvailableHours
						// skips one hour after its start. An hour of 14 gives slot 26, and the
						// first item is then 2:00 PM.
						dayOpenTimes[dayIndex] = Integer.toString(Integer.parseInt(dateAsHour)*2-2);
					}
				}else{
					dayOpenTimes[dayIndex] = PickUpPharmacy.OpenTime[i];
				}
				
				dayCloseTimes[dayIndex] = PickUpPharmacy.CloseTime[i];
			}	
			dayIndex++;			
		}	
		
		if (targetDay != 0){
			//Add the beginning of this week, if the target day is Sunday
			//then there is no need to add the first week days
			for (int i = 0; i < targetDay; i++) {
				if (pickUpDay == i) selectedDayIndex = dayIndex;
				//Add the day of next week
				if (PickUpPharmacy.OpenTime[i].equals("99")){
					listDayItems[dayIndex] = dayNames[i] + ": " + MsgOvr.getString(this, R.string.R10003); //"Closed" when pharmacy is never opened
					dayOpenTimes[dayIndex] = "99";
					dayCloseTimes[dayIndex] = "99";
				} else if(PickUpPharmacy.OpenTime[i].equals("98")){
					listDayItems[dayIndex] = dayNames[i] + ": " + MsgOvr.getString(this, R.string.R10002); //"Open all day"
					dayOpenTimes[dayIndex] = "0";
					dayCloseTimes[dayIndex] = "48";
				} else {
					//Add the hours
					listDayItems[dayIndex] = dayNames[i] + ": " + formatHour(PickUpPharmacy.OpenTime[i]) + "-" +
							formatHour(PickUpPharmacy.CloseTime[i]);
					dayOpenTimes[dayIndex] = PickUpPharmacy.OpenTime[i];
					dayCloseTimes[dayIndex] = PickUpPharmacy.CloseTime[i];
				}	
				dayIndex++;			
			}
		}
		
        Spinner s = (Spinner) findViewById(R.id.SpinnerDay);
        ArrayAdapter<String>adapter = new ArrayAdapter<String>
        (this,R.layout.spinnerlayout, listDayItems);
        adapter.setDropDownViewResource(R.layout.spinnerlayout);
        s.setAdapter(adapter);

        //Used Today was closed and next available working day was selected, there is no need to 
        //include today closed day on the select drop down.
        if (selectedDayIndex != -1) {
        	s.setSelection(selectedDayIndex);
        	selectedDayIndex = -1;
        }
        s.setOnItemSelectedListener(new SpinnerDayItemSelectedListener());
          
	}
	
	public final boolean isTimeSelected(){
		// No time is selected while selectedTime is still null or holds the "" set on a day change.
		if(selectedTime != null && !selectedTime.equals("")) return true;
		else return false;
	}
	
	public final String buildPickUpDateTime(){
		Date minPickupDate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");

		//Get the min pickup as Date objects
        try {
        	minPickupDate = format.parse(PickUpPharmacy.MinPickupTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
        
		// Add the day offset to the min pickup date
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(minPickupDate);	    
	    // dayOffset is the spinner position, which counts days from the min pickup date, not from
	    // today.
	    cal.add(Calendar.DATE, dayOffset);
		SimpleDateFormat pickupDayFormatter = new SimpleDateFormat("yyyyMMdd");
		String newPickUpDay = pickupDayFormatter.format(cal.getTime());
		
	    //Build up the pick up time as resulting of adding day offset to min pickup time 
	    SimpleDateFormat pickupDayFormatterTime = new SimpleDateFormat("yyyyMMdd h:mm a");
	    Date formattedDate;
		try {
			// substring(0, 7) keeps only seven of the eight yyyyMMdd digits, and the date is
			// rebuilt from that. The returned value takes its day from newPickUpDay, and only the
			// HHmm part comes from this parse.
			formattedDate = pickupDayFormatterTime.parse(newPickUpDay.substring(0, 7)  + " " + selectedTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		SimpleDateFormat pickupTimeFormatter = new SimpleDateFormat("HHmm");				
		
		// The result has the form yyyyMMddHHmm, for example "202405031400".
		return newPickUpDay + pickupTimeFormatter.format(formattedDate); 
	}	
	
	public final void populateTimeSpinner(String[] vItems) {
        Spinner s = (Spinner) findViewById(R.id.SpinnerTime);
        ArrayAdapter<String>adapter = new ArrayAdapter<String>
        (this,R.layout.spinnerlayout, vItems);
        adapter.setDropDownViewResource(R.layout.spinnerlayout);
        s.setAdapter(adapter);
        // The default hour is applied only the first time, so later day changes leave the
        // selection at position 0 of the new list.
        if (!timeSpinnerSet) {
        	s.setSelection(selectedHourIndex);
        	timeSpinnerSet = true;
        }
        s.setOnItemSelectedListener(new SpinnerTimeOnItemSelectedListener());
	}	
	
	public final String formatHour(String vHour){
		// Hours are counted in half-hour slots: 0 is midnight, 2 is 1:00 AM and 27 is 1:30 PM.
		// Slots 24 and 25 keep their hour as 12 with PM. Negative values and values of 48 or more
		// return an empty string.
		int TimeInt = Integer.parseInt(vHour);
		if (TimeInt > 0 && TimeInt < 48) {
			if (TimeInt < 24){
				if (TimeInt % 2 == 0) return  Integer.toString(TimeInt/2) + ":00 AM";
				else return Integer.toString((TimeInt-1)/2) + ":30 AM";
			} else if ((TimeInt >= 26)){
				if (TimeInt % 2 == 0) return  Integer.toString((TimeInt/2)-12) + ":00 PM";
				else return Integer.toString(((TimeInt-1)/2)-12) + ":30 PM";
			} else {
				if (TimeInt % 2 == 0) return  Integer.toString(TimeInt/2) + ":00 PM";
				else return Integer.toString((TimeInt-1)/2) + ":30 PM";
			}
		}else if (TimeInt == 0){
			return "12:00 AM";
		}else {
			return "";
		}
	}
	
	public final void showConfirmation(RefillResponse Results){
		String confirm;

		try {
			//Stampt the selected pick up time
			Pickup_Time = buildPickUpDateTime();

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			// The pickup time is built again here. An empty result makes parse throw, which leads
			// to the failure message.
			Date pickupDate = dateFormat.parse(buildPickUpDateTime());

			//Parse time portion of pick up time
			SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a"); 
			String timePortionText = timeFormat.format(pickupDate);
			
			String pickupTimeText = MsgOvr.getString(this, R.string.R38003) + " " + timePortionText;
            int xferNum = RefillRequest.getNumOutsideXfer();

			//Parse date portion of pick up time
			SimpleDateFormat weekday = new SimpleDateFormat("EEEE, MMMM d, yyyy");
			String weekDay = weekday.format(pickupDate);
			
			// A StatusCode of zero means success. A null or non-numeric code throws, and control
			// falls to the failure message below.
			if (Integer.parseInt(Results.StatusCode) == 0)
			{
				confirm = MsgOvr.getString(this, R.string.R17005) + " " + Integer.toString(xferNum);
				if (params.skipPickUpTimeMenu){
									confirm += " " + MsgOvr.getString(this, R.string.R17007);
				} else {
					//Stamp on the confirmation the day and time the patient will be able to pick up the prescription
					confirm += " " + MsgOvr.getString(this, R.string.R17006) + " " + weekDay + " " + pickupTimeText + ". ";
	            }
                // The extra contact text is added only when Contact_Via is "N" and there are
                // outside transfers.
                if (Contact_Via.equals("N") && RefillRequest.getNumOutsideXfer() > 0){
                	confirm += " " + MsgOvr.getString(this, R.string.R21003) + " " + MsgOvr.getString(this, R.string.Cyberscript) + " " + MsgOvr.getString(this, R.string.R21005);
                }
			} else
				confirm = MsgOvr.getString(this, R.string.R12025) + " " + FormatPhoneNum(PickUpPharmacy.PhoneNum) + ".";
				
		
		}
		
		catch (Exception e){
			confirm = MsgOvr.getString(this, R.string.R12025) + " " + FormatPhoneNum(PickUpPharmacy.PhoneNum) + ".";
		}

		Intent intent = new Intent(this, OrderConfirmation.class);
        intent.putExtra("ConfirmMessage", confirm);
		intent.putExtra("AddressMessage", "");
        intent.putExtra("ThankYouMessage", "");

        startActivity(intent);
	}	
}
