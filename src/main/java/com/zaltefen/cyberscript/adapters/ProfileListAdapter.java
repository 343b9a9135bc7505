/*
 * Turns a list of patient profiles into one flat list of rows: for each profile a header row, its
 * prescription cards, and sometimes a row that expands or collapses its hidden prescriptions, plus
 * an optional trailing "add new" card. The overridden notifyDataSetChanged calls buildItems to
 * regenerate items from profiles, selectedPrescriptions, expandedProfiles and the display flags,
 * so changes to that state show only after it runs. getView picks a layout by the row object's
 * type, and onItemClick dispatches on the same types to toggle selection, expand or collapse
 * profiles, or fire listener callbacks. The option popups on cards and headers pass the chosen
 * label text to listeners; hide and unhide are also applied here before the rows are rebuilt.
 */
package com.zaltefen.cyberscript.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltefen.cyberscript.CPrescriptionComparator;
import com.zaltefen.cyberscript.ImageDownload;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPatient;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.ui.ListOptionsPopup;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileListAdapter extends CardListAdapter {

    /**
     * Only when true do taps on prescription cards add them to or remove them from
     * selectedPrescriptions.
     */
    public boolean selectable = false;
    public boolean showDirections = false;
    public boolean showPatientInfo = true;
    /**
     * Controls whether cards and profile headers show the more-options button that opens the
     * popup.
     */
    public boolean showItemOptions = false;
    /**
     * When true, buildItems lists every prescription of each profile and adds no expand/collapse
     * row.
     */
    public boolean alwaysShowHidden = false;
    /**
     * When false, buildItems drops expand/collapse rows and skips profiles whose
     * visible-prescription list is empty.
     */
    public boolean allowShowHidden = true;
    /**
     * Profiles expanded through their expand/collapse row; buildItems lists all of their
     * prescriptions. setProfiles clears it.
     */
    public List<CProfile> expandedProfiles = new ArrayList<>();
	public LayoutInflater inflater;

	/**
	 * Flat row list from buildItems, mixing CProfile, CPrescription and HiddenPrescriptionsRow
	 * objects. It stays null until notifyDataSetChanged first runs, and getCount reports 0 until
	 * then.
	 */
	public List<Object> items;
	public List<CProfile> profiles;
	public OnImageSelectedListener imageSelectedListener;
	public OnProfileSelectedListener profileSelectedListener;
	public OnPrescriptionSelectedListener prescriptionSelectedListener;
	public OnProfileOptionSelectedListener profileOptionListener;
	public OnPrescriptionOptionSelectedListener prescriptionOptionListener;
	public OnAddNewPrescriptionListener addNewPrescriptionListener;
	public Context context;
	/**
	 * Identity of the selected prescriptions; bindPrescription reads it on every bind, so recycled
	 * cards show the right state.
	 */
	public List<CPrescription> selectedPrescriptions;
	public String baseUrl;
	public int placeholderImage;

	/**
	 * These labels are static and are reassigned by every constructor, so all adapter instances
	 * share the latest values. The option handlers compare popup text against them with equals.
	 */
	public static String PROFILE_INFO;
	public static String PROFILE_DELETE;
	public static String PRESCRIPTION_INFO;
	public static String CLAIMED_PRESCRIPTION_HIDE;
	public static String CLAIMED_PRESCRIPTION_UNHIDE;
	public static String UNCLAIMED_PRESCRIPTION_DELETE;
	
	public ProfileListAdapter(Context context, List<CProfile> profilesToShow){
		PROFILE_INFO = base.MsgOvr.getString(context, R.string.popup_info);
		PROFILE_DELETE = base.MsgOvr.getString(context, R.string.popup_delete);
		PRESCRIPTION_INFO = base.MsgOvr.getString(context, R.string.popup_info);
		CLAIMED_PRESCRIPTION_HIDE = base.MsgOvr.getString(context, R.string.popup_hide);
		CLAIMED_PRESCRIPTION_UNHIDE = base.MsgOvr.getString(context, R.string.popup_unhide);
		UNCLAIMED_PRESCRIPTION_DELETE = base.MsgOvr.getString(context, R.string.popup_delete);
		// Remove any empty profiles
		if (this.profiles == null) {
			// The field has no initializer, so this branch always runs during construction.
			this.profiles = new ArrayList<>();
		}
		// Keeps only profiles whose Prescriptions list is non-null and has at least one entry; a
		// profile with null Prescriptions is skipped rather than failing.
		for(CProfile p : profilesToShow) {
			List<CPrescription> prescriptions = p.Prescriptions;
			if (prescriptions != null && prescriptions.size() > 0) {
				profiles.add(p);
			}
		}
		this.selectedPrescriptions = new ArrayList<CPrescription>();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.placeholderImage = R.drawable.no_image_found;
		this.baseUrl = base.MsgOvr.getString(this.context, R.string._URLBase);
	}

	public void setAllowShowHidden(boolean allowShowHidden) {
		this.allowShowHidden = allowShowHidden;
	}

	public void setAlwaysShowHidden(boolean alwaysShowHidden) {
		this.alwaysShowHidden = alwaysShowHidden;
	}

	public void setOnAddNewPrescriptionListener(OnAddNewPrescriptionListener listener) {
		this.addNewPrescriptionListener = listener;
	}

	public void setOnImageSelectedHandler(OnImageSelectedListener listener) {
		this.imageSelectedListener = listener;
	}
	
	public void setOnPrescriptionOptionSelectedListener(OnPrescriptionOptionSelectedListener listener) {
		this.prescriptionOptionListener = listener;
	}
	
	public void setOnPrescriptionSelectedListener(OnPrescriptionSelectedListener listener) {
		this.prescriptionSelectedListener = listener;
	}
	
	public void setOnProfileOptionSelectedListener(OnProfileOptionSelectedListener listener) {
		this.profileOptionListener = listener;
	}
	
	public void setOnProfileSelectedListener(OnProfileSelectedListener listener) {
		this.profileSelectedListener = listener;
	}

	/**
	 * Unlike the constructor, this keeps the caller's list as given, without dropping empty
	 * profiles. buildItems sorts it in place, so the caller's list order changes too.
	 */
	public void setProfiles(List<CProfile> updatedProfiles) {
		this.profiles = updatedProfiles;
		// Selection and expansion refer to the old profiles, so both are reset before the rebuild.
		this.selectedPrescriptions.clear();
		this.expandedProfiles.clear();
		this.notifyDataSetChanged();
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	/**
	 * Marks a prescription card's root layout as selected or not. A view without that layout, or
	 * whose view under that id is not a RelativeLayout, throws inside the try; the exception is
	 * printed and the view is left unchanged.
	 */
	public void setSelected(View view, boolean selected) {
		RelativeLayout rootLayout;
		
		try {
			rootLayout = (RelativeLayout)view.findViewById(R.id.prescriptionCard_rootLayout);
			if (selected) {
				rootLayout.setSelected(true);
			} else {
				rootLayout.setSelected(false);
			}
        } catch (Exception ex){
            ex.printStackTrace();
        }			
	}
	
	/**
	 * A null argument keeps the current list. Otherwise the caller's list is adopted by reference,
	 * so later taps in onItemClick add to and remove from that same list.
	 */
	public void setSelectedPrescriptions(List<CPrescription> selected) {
		if (selected != null) {
			this.selectedPrescriptions = selected;
		}
	}

	public void setShowDirections(boolean showDirections) {
		this.showDirections = showDirections;
	}

	public void setShowItemOptions(boolean showOptions) {
		this.showItemOptions = showOptions;
	}

	public void setShowPatientInfo(boolean showPatientInfo) {
		this.showPatientInfo = showPatientInfo;
	}

	/**
	 * When true, and showDirections is false, the directions line on each card shows the dosage
	 * schedule title for its Rx number.
	 */
	public boolean showScheduleInfo = false;
	public void setShowScheduleInfo(boolean show) {showScheduleInfo = show;}

	/**
	 * With selectAll, every visible prescription of every profile is selected once, whatever was
	 * selected before.
	 */
	public void setStartAllSelected(boolean selectAll) {
		// With selectAll false nothing changes; existing selections are not cleared. No rebuild
		// happens here, so the new selection appears on the next bind.
		for(CProfile pro : this.profiles) {
			if (selectAll) {
				selectedPrescriptions.removeAll(pro.getVisiblePrescriptions());
				selectedPrescriptions.addAll(pro.getVisiblePrescriptions());
			}
		}
	}

	/**
	 * Needs items to be non-null, so notifyDataSetChanged must have run before this is called.
	 */
	public void unhideProfile(CProfile profile) {
		expandedProfiles.add(profile);
		items.clear();
		for (CProfile pro : this.profiles) {
			items.add(pro);
			if (expandedProfiles.contains(pro)) {
				items.addAll(pro.getAllPrescriptions());
			} else {
				items.addAll(pro.getVisiblePrescriptions());
			}
		}
		// The overridden notifyDataSetChanged replaces items with buildItems output, so the rows
		// shown follow its sorting and expand/collapse rules, with this profile now in
		// expandedProfiles.
		this.notifyDataSetChanged();
	}

	public int getCount() {
		if (items == null) {
			return 0;
		}
		// One extra row past items is reserved for the "add new" card, and only while
		// addNewPrescriptionListener is set; getView and onItemClick treat any position >= items.size()
		// as that card.
		return addNewPrescriptionListener != null ? items.size() + 1 : items.size();
	}
	
	/**
	 * Positions at or past items.size(), which is the "add new" row, return null.
	 */
	public Object getItem(int position) {
		if (position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	public List<CPrescription> getSelectedPrescriptions() {
		return selectedPrescriptions;
	}

	/**
	 * Ids are plain positions, so they do not follow a row after a rebuild reorders items.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end of items yields null, which is handled below as the "add new"
		// card.
		Object obj = position < items.size() ? items.get(position) : null;
		if (obj == null || obj instanceof CPrescription) {

			View cardRoot = convertView;
			PrescriptionCardHolder holder = null;

			// Only recycled views that carry a PrescriptionCardHolder tag are reused. Header and
			// hidden-row views have no such tag, so a fresh card is inflated in their place.
			if (convertView != null && convertView.getTag() instanceof PrescriptionCardHolder) {
				holder = (PrescriptionCardHolder) convertView.getTag();
			}

			if (holder == null) {
				cardRoot = inflater.inflate(R.layout.prescription_card, null);
				holder = new PrescriptionCardHolder();
				holder.pillImage = (ImageButton) cardRoot.findViewById(R.id.prescriptionCard_pillImage);
				holder.moreOptionsButton = (ImageButton) cardRoot.findViewById(R.id.prescriptionCard_moreOptionsBtn);
				holder.drugNameLabel = (TextView) cardRoot.findViewById(R.id.prescriptionCard_drugName);
				holder.lastFillDateLabel = (TextView) cardRoot.findViewById(R.id.prescriptionCard_lastFillDate);
				holder.doctorNameLabel = (TextView) cardRoot.findViewById(R.id.prescriptionCard_doctorName);
				holder.rxNumberLabel = (TextView) cardRoot.findViewById(R.id.prescriptionCard_rxNumber);
				holder.directionsLabel = (TextView) cardRoot.findViewById(R.id.prescriptionCard_directions);
				holder.medSyncIcon = (ImageView) cardRoot.findViewById(R.id.prescriptionCard_medSyncIcon);
				cardRoot.setTag(holder);
			}

			// Every view the holder touches gets its visibility set again by bindPrescription, so
			// a card that last showed the "add new" layout is fully restored.
			if (obj instanceof CPrescription) {
				final CPrescription prescription = (CPrescription) obj;
				if (prescription != null) {
					bindPrescription(cardRoot, holder, prescription);
				}
			} else {
				bindAddNewCard(holder);
			}

			return cardRoot;

		} else if (obj instanceof CProfile) {
            final CProfile profile = (CProfile) obj;
            ProfileHeaderHolder header = new ProfileHeaderHolder();
            // Headers are inflated fresh on every call and never reuse convertView.
            convertView = inflater.inflate(R.layout.list_subheader, null);
			header.titleLabel = (TextView) convertView.findViewById(R.id.listSubheader_title);
			header.infoLabel = (TextView) convertView.findViewById(R.id.patientCard_patientInfoLabel);
			header.moreOptionsButton = (ImageButton) convertView.findViewById(R.id.patientCard_moreOptionsBtn);
			header.rootView = convertView.findViewById(R.id.patientCard_view);
            bindProfileHeader(header, profile);
            convertView.setSelected(false);

            return convertView;

		} else if (obj instanceof HiddenPrescriptionsRow) {
			HiddenPrescriptionsRow hiddenRow = (HiddenPrescriptionsRow)obj;
			if (hiddenRow != null) {
				return createHiddenRow(hiddenRow);
			}
		}

		// Fallback for any row object not handled above, including a null HiddenPrescriptionsRow.
		return new View(context);
	}

	@Override
	public void notifyDataSetChanged() {
		// Items are rebuilt before the base notification so the list reads the new rows when it
		// asks for counts and views.
		items = buildItems();
		super.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Same rule as getCount: any position at or past items.size() is the "add new" card.
		if (position >= items.size()) {
			if (addNewPrescriptionListener != null) {
				addNewPrescriptionListener.onAddNewPrescription();
			}
			return;
		}

		Object obj = items.get(position);
		if (obj instanceof CPrescription) {

			CPrescription prescription = (CPrescription)obj;

			// The listener hears about the tap before the selection toggles, and it hears about it
			// even when selectable is false.
			if (prescriptionSelectedListener != null) {
				prescriptionSelectedListener.onPrescriptionSelected(prescription);
			}

			if (selectable) {
				boolean setSelected = !selectedPrescriptions.contains(prescription);
				if (setSelected) {
					selectedPrescriptions.add(prescription);
				} else {
					selectedPrescriptions.remove(prescription);
				}
				// The tapped view is updated directly, with no rebuild, since the row list itself
				// does not change.
				this.setSelected(view, setSelected);
			}
		}

		if (obj instanceof CProfile) {
			CProfile profile = (CProfile)obj;
			// Profile taps are reported only while patient info is shown.
			if (profileSelectedListener != null && showPatientInfo) {
				profileSelectedListener.onProfileSelected(profile);
			}
		}

		if (obj instanceof HiddenPrescriptionsRow) {
			HiddenPrescriptionsRow hiddenRow = (HiddenPrescriptionsRow)obj;
			// isHidden true means the row is collapsed, so a tap expands the profile; otherwise
			// the tap collapses it. For example, if getVisiblePrescriptions returns two of a
			// profile's three prescriptions, the tap grows the header, two cards and toggle row to
			// the header, three cards and toggle row.
			if (hiddenRow.isHidden()) {
				expandedProfiles.add(hiddenRow.getProfile());
			} else {
				expandedProfiles.remove(hiddenRow.getProfile());
			}
			items = buildItems();
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Each kept profile gives one header row, its sorted prescriptions, and at most one toggle
	 * row, chosen in this priority: alwaysShowHidden lists all prescriptions with no toggle row;
	 * an expanded profile lists all with a collapsed-false row; a profile reporting hidden
	 * prescriptions lists its visible ones with a hidden-true row; any other profile lists all
	 * with no row.
	 */
	public final List<Object> buildItems() {

		List<Object> items = new ArrayList<>();

		// Sort by patient name; profiles without a name go first
		Collections.sort(profiles, new Comparator<CProfile>() {
			@Override
			public int compare(CProfile o1, CProfile o2) {
				// A null profile, patient or name sorts before any named profile; two such
				// profiles compare equal.
				if (o1 == null || o1.Patient == null || o1.Patient.Name == null) {
					return (o2 == null || o2.Patient == null || o2.Patient.Name == null) ? 0 : -1;
				}
				if (o2 == null || o2.Patient == null || o2.Patient.Name == null) {
					return 1;
				}

				return o1.Patient.Name.compareTo(o2.Patient.Name);
			}
		});

		for(CProfile pro : profiles) {

			List<CPrescription> prescriptions;
			HiddenPrescriptionsRow hiddenRow = null;

			// A profile is dropped only when its visible list is empty and show-hidden is not
			// allowed; otherwise it keeps at least its header.
			if (pro.getVisiblePrescriptions(selectedPrescriptions).isEmpty() && !allowShowHidden) {
				continue;
			}

			prescriptions = new ArrayList<>();
			if (alwaysShowHidden) {
				prescriptions = pro.getAllPrescriptions();
			} else if (expandedProfiles.contains(pro)) {
				prescriptions.addAll(pro.getAllPrescriptions());
				hiddenRow = new HiddenPrescriptionsRow(pro, false);
			} else if (pro.isHiddenPrescriptions()) {
				prescriptions.addAll(pro.getVisiblePrescriptions(selectedPrescriptions));
				hiddenRow = new HiddenPrescriptionsRow(pro, true);
			} else {
				prescriptions.addAll(pro.getAllPrescriptions());
			}

			Collections.sort(prescriptions, new CPrescriptionComparator(true));

			items.add(pro);
			items.addAll(prescriptions);
			// Even when a toggle row was built, it is added only while allowShowHidden is true.
			if (hiddenRow != null && allowShowHidden) {
				items.add(hiddenRow);
			}
		}

		return items;
	}

	/**
	 * Fills a prescription card from one prescription. Each view's visibility is set on every bind
	 * because cards are recycled between rows.
	 */
	public final void bindPrescription(View prescriptionView, final PrescriptionCardHolder cardHolder, final CPrescription prescription) {

		// Selection is read from selectedPrescriptions on every bind, so a recycled card never
		// keeps the highlight of its previous row.
		setSelected(prescriptionView, selectedPrescriptions.contains(prescription));

		cardHolder.drugNameLabel.setVisibility(View.VISIBLE);
		if (!prescription.hasValidRxData()) {
			cardHolder.drugNameLabel.setText(base.MsgOvr.getString(context, R.string.invalidPrescription));
		} else {
			cardHolder.drugNameLabel.setText(prescription.DrugName);
		}

		if (prescription.LastFillDate != null) {
			cardHolder.lastFillDateLabel.setVisibility(View.VISIBLE);
			cardHolder.lastFillDateLabel.setText(base.MsgOvr.getString(context, R.string.RxInfo_LastFilledOn) + " " + prescription.getFormattedLastFillDate());
		} else {
			cardHolder.lastFillDateLabel.setVisibility(View.GONE);
		}

		if (prescription.DoctorName != null && prescription.DoctorName.length() != 0) {
			cardHolder.doctorNameLabel.setVisibility(View.VISIBLE);
			cardHolder.doctorNameLabel.setText(prescription.DoctorName);
		} else {
			cardHolder.doctorNameLabel.setVisibility(View.GONE);
		}

		cardHolder.rxNumberLabel.setVisibility(View.VISIBLE);
		// Hidden prescriptions get the hidden label appended after the Rx number, for example the
		// RxNum label, a space, the number, then a space and the hidden label.
		String hiddenLabel = prescription.IsHidden ? " " + base.MsgOvr.getString(context, R.string.hidden_prescription_label) : "";
		cardHolder.rxNumberLabel.setText(base.MsgOvr.getString(context, R.string.RxNum) + " " + prescription.RxNumber + hiddenLabel);
		
		if (!showItemOptions) {
			// INVISIBLE rather than GONE keeps the space the button takes on the card.
			cardHolder.moreOptionsButton.setVisibility(View.INVISIBLE);
		} else {
			cardHolder.moreOptionsButton.setVisibility(View.VISIBLE);
			cardHolder.moreOptionsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new ListOptionsPopup(context, prescriptionOptions(prescription), new ListOptionsPopup.ListOptionsHandler() {
						public void handleOption(String text) {
							// Hide and unhide change the prescription and rebuild the rows. Every
							// option, including these two, is then forwarded to the listener,
							// after the rebuild.
							if (text.equals(CLAIMED_PRESCRIPTION_HIDE)) {
								hidePrescription(prescription);
								items = buildItems();
								notifyDataSetChanged();
							} else if (text.equals(CLAIMED_PRESCRIPTION_UNHIDE)) {
								showPrescription(prescription);
								items = buildItems();
								notifyDataSetChanged();
							}
							if (prescriptionOptionListener != null) {
								prescriptionOptionListener.onPrescriptionOptionSelected(prescription, text);
							}
						}
					}).show(v);
				}
			});
			// A focusable child inside a list row stops the row from receiving list item clicks,
			// so the button is made unfocusable.
			cardHolder.moreOptionsButton.setFocusable(false);
		}

		// Pill image stays hidden until its download finishes; the tag names the prescription
		// whose image the card now waits for
		cardHolder.pillImage.setVisibility(View.INVISIBLE);
		cardHolder.pillImage.setScaleType(ImageView.ScaleType.FIT_XY );
		// The tag is the prescription object itself; the callback compares by reference to detect
		// a card that was rebound in the meantime.
		cardHolder.pillImage.setTag(prescription);

		//	Executes after image downloads
		final ImageDownload.DownloadImagePostExecute callback = new ImageDownload.DownloadImagePostExecute() {
			@Override
			public void execute(Drawable image) {
				// A card reused for another row before this download finished keeps its own image.
				if (cardHolder.pillImage.getTag() != prescription) {
					return;
				}
				cardHolder.pillImage.setImageDrawable(image);
				cardHolder.pillImage.setBackgroundColor(context.getResources().getColor(android.R.color.black));
				cardHolder.pillImage.setVisibility(View.VISIBLE);
			}
		};

		// Download image
		ImageDownload downloader = new ImageDownload();
		// The placeholder resource is passed along with the callback; the callback only shows the
		// image while the card still belongs to this prescription.
		downloader.downloadImage(baseUrl, prescription, callback, placeholderImage, true, context);

		// Setting a click listener makes the image clickable again after bindAddNewCard turned
		// clicking off.
		cardHolder.pillImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (imageSelectedListener != null) {
					imageSelectedListener.onImageSelected(prescription);
				}
			}
		});
		cardHolder.pillImage.setFocusable(false);

		cardHolder.medSyncIcon.setVisibility(View.VISIBLE);
		String toolTip = "";
		// MedSync takes precedence over the enrollment type; the codes "A" and "R" pick the other
		// two icons, and any other code hides the icon.
		if (prescription.MedSync) {
			cardHolder.medSyncIcon.setImageDrawable(base.imageMgr.lookup("sync"));
			toolTip = base.MsgOvr.getString(context, R.string.medSyncToolTip);
		} else if (prescription.EnrollmentType.equals("A")) {
			cardHolder.medSyncIcon.setImageDrawable(base.imageMgr.lookup("autorefill"));
			toolTip = base.MsgOvr.getString(context, R.string.autoRefillToolTip);
		} else if (prescription.EnrollmentType.equals("R")) {
			cardHolder.medSyncIcon.setImageDrawable(base.imageMgr.lookup("reminder"));
			toolTip = base.MsgOvr.getString(context, R.string.refillReminderToolTip);
		} else {
			cardHolder.medSyncIcon.setVisibility(View.INVISIBLE);
		}

		final String toolTipText = toolTip;

		cardHolder.medSyncIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The positive button has an empty handler, so pressing it only closes the dialog.
				new AlertDialog.Builder(context)
						.setMessage(toolTipText)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
		cardHolder.medSyncIcon.setFocusable(false);

		// showDirections takes precedence over showScheduleInfo, and either one hides the
		// last-fill line set earlier in this method.
		if (showDirections) {
			cardHolder.directionsLabel.setText(prescription.Directions);
			cardHolder.directionsLabel.setVisibility(View.VISIBLE);
			cardHolder.lastFillDateLabel.setVisibility(View.GONE);
		}else if(showScheduleInfo){
			// Show schedule data
			DosageSchedule schedule = base.scheduleMgr.scheduleForRxNumber(prescription.RxNumber);
			cardHolder.directionsLabel.setText(schedule.getScheduleTitle(context));
			cardHolder.directionsLabel.setVisibility(View.VISIBLE);
			cardHolder.lastFillDateLabel.setVisibility(View.GONE);
		} else {
			cardHolder.directionsLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns a recycled or new card into the "add new" card, hiding every prescription field.
	 */
	public final void bindAddNewCard(PrescriptionCardHolder holder) {
		// Clearing the tag makes any pending download callback for the card's previous
		// prescription fail its tag check and leave the add icon in place.
		holder.pillImage.setTag(null);
		holder.pillImage.setVisibility(View.VISIBLE);
		holder.pillImage.setImageResource(android.R.drawable.ic_input_add);
		holder.pillImage.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		holder.pillImage.setScaleType(ImageView.ScaleType.CENTER);
		holder.pillImage.setFocusable(false);
		holder.pillImage.setClickable(false);

		holder.drugNameLabel.setText(base.MsgOvr.getString(context, R.string.prescription_add_new));

		holder.rxNumberLabel.setVisibility(View.GONE);
		holder.directionsLabel.setVisibility(View.GONE);
		holder.lastFillDateLabel.setVisibility(View.GONE);
		holder.moreOptionsButton.setVisibility(View.GONE);
		holder.doctorNameLabel.setVisibility(View.GONE);
		holder.medSyncIcon.setVisibility(View.GONE);
	}

	/**
	 * A profile with no patient gets an empty title and a hidden root view, and returns before any
	 * options are wired.
	 */
	public final void bindProfileHeader(ProfileHeaderHolder holder, final CProfile profile) {

		CPatient patient = profile.Patient;
		if (patient == null) {
			holder.titleLabel.setText("");
			holder.rootView.setVisibility(View.GONE);
			return;
		}

        holder.titleLabel.setText(patient.Name);
        holder.infoLabel.setText(profile.Patient.getPatientInfo(context));

		if (!showItemOptions) {
            holder.moreOptionsButton.setVisibility(View.GONE);
		} else {
            holder.moreOptionsButton.setVisibility(View.VISIBLE);
            holder.moreOptionsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new ListOptionsPopup(context, profileOptions(profile), new ListOptionsPopup.ListOptionsHandler() {
						public void handleOption(String text) {
							if (profileOptionListener != null) {
								profileOptionListener.onProfileOptionSelected(profile, text);
							}
						}
					}).show(v);
				}
			});
            holder.moreOptionsButton.setFocusable(false);
		}

		// Patient info visibility is applied last, after the option button is set up.
		if (showPatientInfo) {
            holder.rootView.setVisibility(View.VISIBLE);
		} else {
            holder.rootView.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflated fresh on every call. A collapsed row (isHidden true) keeps only the show icon, and
	 * an expanded row keeps only the hide icon.
	 */
	public final View createHiddenRow(HiddenPrescriptionsRow row) {
		View v = inflater.inflate(R.layout.show_hidden_list_item, null);
		ImageView showIcon = (ImageView)v.findViewById(R.id.showHidden_showHiddenIcon);
		ImageView hideIcon = (ImageView)v.findViewById(R.id.showHidden_hideHiddenIcon);
		if (row.isHidden()) {
			hideIcon.setVisibility(View.GONE);
		} else {
			showIcon.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * The flag is set on the prescription before the user object is told, so the rebuild in the
	 * option handler already sees it as hidden.
	 */
	public final void hidePrescription(CPrescription prescription) {
		prescription.IsHidden = true;
		base.user.hidePrescription(prescription);

		CProfile expandedPro = null;
		// If several expanded profiles hold the prescription, the last one in the list is the one
		// found.
		for (CProfile pro : expandedProfiles) {
			if (pro.Prescriptions.contains(prescription)) {
				expandedPro = pro;
			}
		}
		if (expandedPro != null) {
			if (!expandedProfiles.contains(expandedPro)) {
				expandedProfiles.add(expandedPro);
			}
		}
	}

	/**
	 * After unhiding, an expanded profile that no longer reports hidden prescriptions is
	 * collapsed. buildItems then lists all of its prescriptions with no toggle row.
	 */
	public final void showPrescription(CPrescription prescription) {
		prescription.IsHidden = false;
		base.user.showPrescription(prescription);

		CProfile expandedPro = null;
		for (CProfile pro : expandedProfiles) {
			if (pro.Prescriptions.contains(prescription)) {
				expandedPro = pro;
			}
		}
		if (expandedPro != null) {
			if (!expandedPro.isHiddenPrescriptions()) {
				expandedProfiles.remove(expandedPro);
			}
		}
	}

	/**
	 * Info always comes first. A claimed prescription adds unhide or hide depending on IsHidden,
	 * and an unclaimed one adds delete. Only hide and unhide are acted on inside the adapter; the
	 * rest reach the listener alone.
	 */
	public final List<String> prescriptionOptions(CPrescription prescription) {
		List<String> options = new ArrayList<>();
		options.add(PRESCRIPTION_INFO);
		if (base.user.isPrescriptionClaimed(prescription)) {
			if (prescription.IsHidden) {
				options.add(CLAIMED_PRESCRIPTION_UNHIDE);
			} else {
				options.add(CLAIMED_PRESCRIPTION_HIDE);
			}
		}else {
			options.add(UNCLAIMED_PRESCRIPTION_DELETE);
		}
		return options;
	}
	
	/**
	 * Always the same two options, info then delete, whatever the profile.
	 */
	public final List<String> profileOptions(CProfile profile) {
		List<String> options = new ArrayList<>();
		options.add(PROFILE_INFO);
		options.add(PROFILE_DELETE);
		return options;
	}
	
	/**
	 * Receives taps on a card's pill image.
	 */
	public static interface OnImageSelectedListener {
		abstract void onImageSelected(CPrescription prescription);
	}
	
	public static interface OnProfileOptionSelectedListener {
		abstract void onProfileOptionSelected(CProfile profile, String text);
	}
	
	public static interface OnPrescriptionOptionSelectedListener {
		abstract void onPrescriptionOptionSelected(CPrescription prescription, String text);
	}
	
	public static interface OnProfileSelectedListener {
		abstract void onProfileSelected(CProfile profile);
	}
	
	public static interface OnPrescriptionSelectedListener {
		abstract void onPrescriptionSelected(CPrescription prescription);
	}

	public static interface OnAddNewPrescriptionListener{
		abstract void onAddNewPrescription();
	}

	/**
	 * Caches a prescription card's child views; it is stored as the card's tag so getView can tell
	 * reusable cards from other row views.
	 */
	public static class PrescriptionCardHolder {
		public ImageButton pillImage;
		public ImageView medSyncIcon ;
		public TextView drugNameLabel;
		public TextView doctorNameLabel;
		public TextView rxNumberLabel;
		public TextView lastFillDateLabel;
		public TextView directionsLabel;
		public ImageButton moreOptionsButton;
	}

	/**
	 * Holds a profile header's views. A new holder is made for every header, since headers are not
	 * reused.
	 */
	public static class ProfileHeaderHolder {
		public TextView titleLabel;
		public TextView infoLabel;
		public View rootView;
		public ImageButton moreOptionsButton;
	}

	/**
	 * Row object for a profile's expand/collapse control. hidden true means the profile is
	 * collapsed, showing only its visible prescriptions.
	 */
	public class HiddenPrescriptionsRow {

		public boolean hidden;
		public CProfile profile;

		public HiddenPrescriptionsRow(CProfile profile, boolean hidden) {
			this.hidden = hidden;
			this.profile = profile;
		}

		public CProfile getProfile() {
			return profile;
		}

		public boolean isHidden() {
			return hidden;
		}
	}
}
