/*
 * Holds the shipping addresses and credit cards offered at checkout and links them to prescription
 * numbers so choices can be narrowed. Callers register each address and card under an index, then
 * addPrescription tags the entries at given indexes with a prescription's number. Once any
 * prescription is added, the option lists come back empty and the getters return only entries
 * tagged with requested numbers; before that they return the full lists.
 */
package com.zaltefen.cyberscript;

import android.content.Context;
import android.util.SparseArray;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.Address;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CreditCard;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

public class BillingMgr
{
   /**
    * A two-letter code identifies each option, and getName maps that code to a localized label.
    */
   public enum DefaultOption
   {
      AddressOnFile ("AF"), AddressEnterNew ("AN"), BillingOnFile ("BF"), BillingEnterNew ("BN");

      public String mCode;

      private DefaultOption (String code)
      {
         mCode = code;
      }

      public String getName (Context context)
      {
         if (mCode.equals ("AF"))
            return base.MsgOvr.getString (context, R.string.ShipToOnFile);
         if (mCode.equals ("AN"))
            return base.MsgOvr.getString (context, R.string.ShipToNew2);
         if (mCode.equals ("BF"))
            return base.MsgOvr.getString (context, R.string.BillToOnFile);
         if (mCode.equals ("BN"))
            return base.MsgOvr.getString (context, R.string.BillToNew);

         return "";
      }
   }

   /**
    * Each list keeps one copy of an entry, judged by equals, in insertion order, while the sparse
    * arrays map a caller's index to an entry; one entry may sit under several indexes.
    */
   public List<Address>                   shippingAddresses  = new ArrayList<Address> ();
   public List<CreditCard>                creditCards        = new ArrayList<CreditCard> ();
   public SparseArray<CreditCard>         creditCardsByIndex = new SparseArray<CreditCard> ();
   public SparseArray<Address>            addressesByIndex   = new SparseArray<Address> ();

   /**
    * Set by addPrescription; clearBillingInfo does not reset it.
    */
   public boolean                         hasPrescriptions   = false;
   
   public boolean AllowEmptyBilling ()
   {
      // Empty billing is allowed only with no prescriptions and a company charge-account option of
      // 2.
      if (hasPrescriptions)
         return false;

      return (base.params.company_charge_account_opt == 2); 
   }

   public void addCreditCard (CreditCard creditCard, int mapIndex)
   {
      if (!creditCards.contains (creditCard))
         creditCards.add (creditCard);
      creditCardsByIndex.put (mapIndex, creditCard);
   }

   public void addPrescription (CPrescription rx, int addressIndex, int creditCardIndex)
   {
      hasPrescriptions = true;
      
      // An index with no registered card or address is skipped without error.
      CreditCard c = creditCardsByIndex.get (creditCardIndex);
      Address a = addressesByIndex.get (addressIndex);
      if (c != null)
         c.addPrescriptionNum (rx.RxNumber);
      if (a != null)
         a.addPrescriptionNum (rx.RxNumber);
   }

   public void addShippingAddress (Address shippingAddr, int mapIndex)
   {
      if (!shippingAddresses.contains (shippingAddr))
         shippingAddresses.add (shippingAddr);
      addressesByIndex.put (mapIndex, shippingAddr);
   }

   public void clearBillingInfo ()
   {
      creditCardsByIndex.clear ();
      addressesByIndex.clear ();
      shippingAddresses.clear ();
      creditCards.clear ();
   }

   public List<DefaultOption> getAllowedBillingOptions ()
   {
      List<DefaultOption> options = new ArrayList<DefaultOption> ();
   
      if (hasPrescriptions)
         return options;

      // Option 0 offers only entering a new card, 1 offers the card on file and a new one; any
      // other value, such as 2, yields an empty list.
      int option = base.params.company_charge_account_opt;
      if (option == 0)
      {
         options.add (DefaultOption.BillingEnterNew);
      }
      else if (option == 1)
      {
         options.add (DefaultOption.BillingOnFile);
         options.add (DefaultOption.BillingEnterNew);
      }
      
      return options;
   }

   public List<DefaultOption> getAllowedShippingOptions ()
   {
      List<DefaultOption> options = new ArrayList<DefaultOption> ();

      if (hasPrescriptions)
         return options;

      options.add (DefaultOption.AddressOnFile);
      options.add (DefaultOption.AddressEnterNew);

      return options;
   }

   public List<CreditCard> getCreditCards (List<String> prescriptionNums)
   {
      // Without prescriptions or a filter list, the field itself is returned, not a copy.
      if (!hasPrescriptions || prescriptionNums == null)
         return creditCards;

      List<CreditCard> filteredCreditCards = new ArrayList<CreditCard> ();
      for (CreditCard c : creditCards)
      {
         // A card is kept if it carries any requested number; the break stops it being added
         // twice, e.g. numbers [A, B] and a card tagged with both give one entry.
         for (String rxNum : prescriptionNums)
         {
            if (c.getPrescriptionNums ().contains (rxNum))
            {
               filteredCreditCards.add (c);
               break;
            }
         }
      }

      return filteredCreditCards;
   }

   public String getLinkedPrescription (CreditCard creditCard, Address shippingAddr)
   {
      if (creditCard == null || shippingAddr == null)
         return null;

      // Returns the first number, in the card's order, that the address also carries, or null when
      // they share none.
      for (String rxNumber : creditCard.getPrescriptionNums ())
      {
         if (shippingAddr.getPrescriptionNums ().contains (rxNumber))
            return rxNumber;
      }

      return null;
   }

   public List<Address> getShippingAddresses (List<String> prescriptionNums)
   {
      if (!hasPrescriptions || prescriptionNums == null)
         return shippingAddresses;

      // Same matching as the card filter, applied to addresses.
      List<Address> filteredShippingAddresses = new ArrayList<Address> ();
      for (Address a : shippingAddresses)
      {
         for (String rxNum : prescriptionNums)
         {
            if (a.getPrescriptionNums ().contains (rxNum))
            {
               filteredShippingAddresses.add (a);
               break;
            }
         }
      }

      return filteredShippingAddresses;
   }

   public List<CreditCard> getCreditCards (Address shippingAddr, List<String> prescriptionNums)
   {
      if (!hasPrescriptions)
         return creditCards;

      if (shippingAddr == null || prescriptionNums == null)
         return creditCards;

      // A card qualifies only through a number it shares with both the requested list and the
      // given address.
      List<CreditCard> filteredCreditCards = new ArrayList<CreditCard> ();

      for (CreditCard c : creditCards)
      {
         for (String rxNum : prescriptionNums)
         {
            if (c.getPrescriptionNums ().contains (rxNum))
            {
               if (shippingAddr.getPrescriptionNums ().contains (rxNum))
               {
                  filteredCreditCards.add (c);
                  break;
               }
            }
         }
      }

      return filteredCreditCards;
   }

   public List<Address> getShippingAddresses (CreditCard c, List<String> prescriptionNums)
   {
      if (!hasPrescriptions)
         return shippingAddresses;

      if (c == null || prescriptionNums == null)
         return shippingAddresses;

      // An address qualifies only through a number it shares with both the given card and the
      // requested list.
      List<Address> filteredShippingAddresses = new ArrayList<Address> ();
      for (Address a : shippingAddresses)
      {
         for (String rxNum : prescriptionNums)
         {
            if (a.getPrescriptionNums ().contains (rxNum))
            {
               if (c.getPrescriptionNums ().contains (rxNum))
               {
                  filteredShippingAddresses.add (a);
                  break;
               }
            }
         }
      }

      return filteredShippingAddresses;
   }
}
