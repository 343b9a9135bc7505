package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltefen.cyberscript.ImageDownload;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.ui.ListOptionsPopup;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists prescriptions with an optional trailing "add new" card that appears only once an add-new
 * listener is set, plus optional multi-selection.
 */
public class PrescriptionListAdapter extends CardListAdapter
{
    
    public static class PrescriptionCardHolder
    {
        public ImageButton pillImage;
        public ImageButton moreOptionsBtn;
        public TextView drugName;
        public TextView lastFillDate;
        public TextView rxNumber;
        public TextView directions;
    }
    
    /**
     * Handles a selection event in the represented list
     */
    public interface OnPrescriptionSelectedListener
    {
        public void onPrescriptionSelected(CPrescription prescription);
    }
    
    public interface OnOptionsSelectedListener
    {
        public void onOptionSelected(CPrescription prescription, String option);
    }
    
    public interface OnAddNewPrescriptionListener
    {
        public void onAddNewPrescription();
    }
    
    public interface OnImageSelectedListener
    {
        public void onImageSelected(CPrescription prescription);
    }
    
    public Context context;
    public LayoutInflater inflater;
    /**
     * Selection is kept by object equality in this list, separately from the prescription order,
     * so it survives row recycling.
     */
    public List<CPrescription> selectedPrescriptions;
    
    public List<CPrescription> prescriptions;
    public List<String> options;
    
    public boolean selectable = false;
    public boolean showDirections = false;
    
    public String baseUrl;
    
    public OnPrescriptionSelectedListener prescriptionListener;
    public OnOptionsSelectedListener optionsListener;
    public OnAddNewPrescriptionListener addNewListener;
    public OnImageSelectedListener imageListener;
    
    /**
     * Creates a new prescription list adapter
     * @param context the context in which the prescriptions should be shown
     * @param prescriptions the prescriptions to show the user
     * @param options the options to show in the more options menu
     */
    public PrescriptionListAdapter(Context context, List<CPrescription> prescriptions, List<String> options)
    {
        this.prescriptions = prescriptions;
        this.selectedPrescriptions = new ArrayList<CPrescription>();
        this.options = options;
        
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        
        if (this.prescriptions == null)
        {
            this.prescriptions = new ArrayList<CPrescription>();
        }
        
        // Read once at construction and passed to every image download.
        this.baseUrl = base.MsgOvr.getString(this.context, R.string._URLBase);
    }
    
    @Override
    public int getCount()
    {
        // the add new prescription item may or may not be visible (depending on whether the add option is setup)
        return this.addNewListener != null ? this.prescriptions.size() + 1 : this.prescriptions.size();
    }
    
    public List<CPrescription> getSelectedPrescriptions()
    {
        return this.selectedPrescriptions;
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        final PrescriptionCardHolder holder;
        
        if (v == null)
        {
            v = this.inflater.inflate(R.layout.prescription_card, null);
            holder = new PrescriptionCardHolder();
            holder.pillImage = (ImageButton) v.findViewById(R.id.prescriptionCard_pillImage);
            holder.moreOptionsBtn = (ImageButton) v.findViewById(R.id.prescriptionCard_moreOptionsBtn);
            holder.drugName = (TextView) v.findViewById(R.id.prescriptionCard_drugName);
            holder.lastFillDate = (TextView) v.findViewById(R.id.prescriptionCard_lastFillDate);
            holder.rxNumber = (TextView) v.findViewById(R.id.prescriptionCard_rxNumber);
            holder.directions = (TextView) v.findViewById(R.id.prescriptionCard_directions);
            
            // This lookup is not kept in the holder.
            final ImageView medSyncImg = (ImageView) v.findViewById(R.id.prescriptionCard_medSyncIcon);
            
            v.setTag(holder);
        }
        else
        {
            holder = (PrescriptionCardHolder) v.getTag();
        }
        
        if (position < this.prescriptions.size())
        {
            bindPrescriptionView(v, holder, this.prescriptions.get(position));
        }
        else
        {
            bindAddNewView(holder);
        }
        
        return v;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Without an add-new listener there is no extra row, so this branch is reached only for
        // the add-new card.
        if (position >= this.prescriptions.size())          // if the add new item was clicked
        {
            if (this.addNewListener != null)
            {
                this.addNewListener.onAddNewPrescription();
            }
            
            return;
        }
        
        CPrescription item = this.prescriptions.get(position);
        if (this.prescriptionListener != null)
        {
            // The listener fires before the selection toggles, so it sees the selection state from
            // before this click.
            this.prescriptionListener.onPrescriptionSelected(item);
        }
        
        if (this.selectable)
        {
            // if this item is selected, you should have clicked to de-select it
            boolean newSelectedStatus = !this.selectedPrescriptions.contains(item);
            if (newSelectedStatus)
            {
                this.selectedPrescriptions.add(item);                 // add it to the list
            }
            else
            {
                this.selectedPrescriptions.remove(item);              // remove it from the list
            }
            // Only the clicked view is updated; other visible rows get their state back from
            // bindPrescriptionView.
            setSelected(view, newSelectedStatus);
        }
    }
    
    public void setOnAddNewPrescriptionListener(OnAddNewPrescriptionListener listener)
    {
        this.addNewListener = listener;
    }
    
    public void setOnImageSelectedHandler(OnImageSelectedListener listener)
    {
        this.imageListener = listener;
    }
    
    public void setOnOptionsSelectedHandler(OnOptionsSelectedListener listener)
    {
        this.optionsListener = listener;
    }
    
    public void setOnPrescriptionSelectedListener(OnPrescriptionSelectedListener listener)
    {
        this.prescriptionListener = listener;
    }
    
    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }
    
    public void setSelected(View view, boolean selected)
    {
        // toggle the selected status of the view
        try
        {
            // Errors such as a missing root layout are printed and ignored, so a failed highlight
            // never stops the click.
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.prescriptionCard_rootLayout);
            if (selected)
            {
                layout.setSelected(true);
            }
            else
            {
                layout.setSelected(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void setSelectedPrescriptions(List<CPrescription> selected)
    {
        // Stores the caller's list itself, so later selection toggles change that list.
        this.selectedPrescriptions = selected;
        
        // move the selected prescriptions to the top of the list
        this.prescriptions.removeAll(selected);
        this.prescriptions.addAll(0, selected);
    }
    
    public void setShowDirections(boolean show)
    {
        this.showDirections = show;
    }
    
    public void setStartAllSelected(boolean startAllSelected)
    {
        if (startAllSelected)
        {
            // Prescriptions already selected are removed first, so none is listed twice.
            this.selectedPrescriptions.removeAll(this.prescriptions);
            this.selectedPrescriptions.addAll(this.prescriptions);
        }
    }
    
    public final void bindPrescriptionView(final View view, final PrescriptionCardHolder holder,
                                      final CPrescription prescription)
    {
        // Selection is set again on every bind because recycled views keep the highlight of their
        // previous row.
        setSelected(view, this.selectedPrescriptions.contains(prescription));
        
        holder.drugName.setVisibility(View.VISIBLE);
        holder.drugName.setText(prescription.DrugName);
        
        // bind the last fill date if it's available
        if (prescription.LastFillDate != null)
        {
            holder.lastFillDate.setVisibility(View.VISIBLE);
            holder.lastFillDate.setText(base.MsgOvr.getString(this.context,
                    R.string.RxInfo_LastFilledOn) + " " + prescription.getFormattedLastFillDate());
        }
        else
        {
            holder.lastFillDate.setVisibility(View.GONE);
        }
        
        holder.rxNumber.setVisibility(View.VISIBLE);
        holder.rxNumber.setText(base.MsgOvr.getString(this.context, R.string.RxNum) + " " + prescription.RxNumber);
        
        if (this.options == null)
        {
            holder.moreOptionsBtn.setVisibility(View.GONE);
        }
        else
        {
            holder.moreOptionsBtn.setVisibility(View.VISIBLE);
            holder.moreOptionsBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // create an options popup
                    ListOptionsPopup popup = new ListOptionsPopup(context, options,
                            new ListOptionsPopup.ListOptionsHandler()
                            {
                                @Override
                                public void handleOption(String option)
                                {
                                    if (optionsListener != null)
                                    {
                                        optionsListener.onOptionSelected(prescription, option);
                                    }
                                }
                            });
                    popup.show(v);                             // show the popup on this button
                }
            });
            
            // prevent the "more options" button from being able to be focused, or else it intercepts the click
            // event on the overall layout
            holder.moreOptionsBtn.setFocusable(false);
        }
        
        // by default, hide the image button until the image is loaded; the tag names the
        // prescription whose image the row now waits for
        holder.pillImage.setVisibility(View.INVISIBLE);
        holder.pillImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.pillImage.setTag(prescription);
        ImageDownload.DownloadImagePostExecute postExecute = new ImageDownload.DownloadImagePostExecute()
        {
            @Override
            public void execute(Drawable image)
            {
                // A row reused for another card before this download finished keeps its own image.
                if (holder.pillImage.getTag() != prescription)
                {
                    return;
                }
                holder.pillImage.setImageDrawable(image);
                // A black backdrop behind the downloaded image; bindAddNewView resets it to
                // transparent.
                holder.pillImage.setBackgroundColor(context.getResources()
                        .getColor(android.R.color.black));
                holder.pillImage.setVisibility(View.VISIBLE);
            }
        };
        
        // download the image
        new ImageDownload().downloadImage(this.baseUrl, prescription, postExecute, R.drawable.no_image_found, true,
                this.context);
        
        // Takes a fresh listener per bind so the click reports this row's prescription.
        holder.pillImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (PrescriptionListAdapter.this.imageListener != null)
                {
                    PrescriptionListAdapter.this.imageListener.onImageSelected(prescription);
                }
            }
        });
        
        // Unfocusable for the same reason as the options button, so row clicks still reach the
        // list.
        holder.pillImage.setFocusable(false);
        
        if (this.showDirections)
        {
            holder.directions.setText(prescription.Directions);
            holder.directions.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.directions.setVisibility(View.GONE);
        }
    }
    
    @Override
    public CPrescription getItem(int position)
    {
        // the position may be the add new prescription last item, so ensure it's not
        if (position < this.prescriptions.size())
        {
            return this.prescriptions.get(position);
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    public final void bindAddNewView(PrescriptionCardHolder holder)
    {
        // Recycled rows may carry a downloaded image, FIT_XY scaling, a pending download and the
        // hidden state that waits for it, so all are reset for the plus icon.
        holder.pillImage.setTag(null);
        holder.pillImage.setVisibility(View.VISIBLE);
        holder.pillImage.setImageResource(android.R.drawable.ic_input_add);
        holder.pillImage.setBackgroundColor(this.context.getResources().getColor(android.R.color.transparent));
        holder.pillImage.setScaleType(ImageView.ScaleType.CENTER);
        
        // don't let this button take focus or clicks so the list item receives them
        holder.pillImage.setFocusable(false);
        // bindPrescriptionView sets a click listener, which makes the button clickable, so it is
        // made unclickable again here.
        holder.pillImage.setClickable(false);
        
        holder.drugName.setText(base.MsgOvr.getString(this.context, R.string.prescription_add_new));
        // Hide the rows that only prescription cards use.
        holder.rxNumber.setVisibility(View.GONE);
        holder.directions.setVisibility(View.GONE);
        holder.lastFillDate.setVisibility(View.GONE);
        holder.moreOptionsBtn.setVisibility(View.GONE);
    }
}
