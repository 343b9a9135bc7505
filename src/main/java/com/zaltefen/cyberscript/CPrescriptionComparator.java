/*
 * Orders prescriptions for display: optionally by visibility, then by doctor name when enabled,
 * then by most recent fill date, drug name and prescription number, with nulls handled by
 * compareNullable.
 */
package com.zaltefen.cyberscript;

import com.zaltefen.cyberscript.models.CPrescription;

import java.util.Comparator;

public class CPrescriptionComparator implements Comparator<CPrescription>
{
   public boolean         hiddenFirst;
   public boolean         sortByDoctor = false;

   public CPrescriptionComparator (boolean hiddenFirst)
   {
      this.hiddenFirst = hiddenFirst;
   }
   
   /**
    * Null sorts before any non-null value, and two nulls compare equal.
    */
   public final <T> int compareNullable (Comparable<T> comparable, T comparingVal)
   {
      if (comparable != null && comparingVal != null)
         return comparable.compareTo (comparingVal);
      
      if (comparable == null && comparingVal != null)
         return -1;
      
      if (comparable != null && comparingVal == null)
         return 1;
      
      return 0;
   }
   
   @Override
   public int compare (CPrescription a, CPrescription b)
   {
      int result = 0;
      // When hiddenFirst is set and exactly one of the two is hidden, the one that is not hidden
      // sorts first.
      if ((!a.IsHidden != !b.IsHidden) && hiddenFirst)
         return !a.IsHidden ? -1 : 1;

      if (sortByDoctor)
      {
         result = compareNullable (a.DoctorName, b.DoctorName);
      }
      
      // Negating puts later dates first and also moves null dates after dated ones.
      if (result == 0)
      {
         result = -compareNullable (a.LastFillDate, b.LastFillDate);  //reverse it from normal order
      }
      
      if (result == 0)
      {
         result = compareNullable (a.DrugName, b.DrugName);
      }
      //if still equal, use rx number
      if (result == 0)
      {
         result = compareNullable (a.RxNumber, b.RxNumber);
      }
      
      return result;
   }
}
