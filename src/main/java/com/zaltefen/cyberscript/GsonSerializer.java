/*
 * Builds a Gson with custom JSON conversions for Date, DaysOfTheWeek, DosageSchedule.ScheduleType
 * and the RequestForm.FormComponent types, and offers fromJson and toJson helpers that use it.
 * Dates are written as text with a colon inside the zone offset and are read back by removing that
 * colon. The day and schedule types travel as integers. Form components are sent to a concrete
 * subclass according to their Type property. Each helper call builds a new Gson through
 * createGson, so no converter state is shared between calls.
 */
package com.zaltefen.cyberscript;

import com.zaltefen.cyberscript.models.DaysOfTheWeek;
import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.verification.RequestForm;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GsonSerializer {

	public static class DateSerializer implements JsonSerializer<Date> {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc,
				JsonSerializationContext context) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			String d = formatter.format(src);
			// The Z pattern always writes the offset as the last five characters, a sign and four
			// digits. Length minus 2 is therefore the spot between the offset's hours and minutes.
			StringBuilder s = new StringBuilder(d);
			s.insert(d.length() - 2, ":"); //The formatter writes the time zone offset like -0700, but we need a colon in it; e.g. -0700 -> -07:00
			d = s.toString();
			return new JsonPrimitive(d);
		}
	}

	public static class DateDeserializer implements JsonDeserializer<Date> {

		@Override
		public Date deserialize(JsonElement json, Type t,
				JsonDeserializationContext context) {
			// The element must be a JSON primitive; getAsJsonPrimitive throws for an object or an
			// array.
			String s = json.getAsJsonPrimitive().getAsString();
			StringBuilder s2 = new StringBuilder(s);
			int colonIndex = s.lastIndexOf(":"); //The time zone offset comes with a colon (e.g. -07:00) that the Z pattern does not accept, so the last colon is stripped.
			// Deleting the single character at colonIndex turns an offset such as +05:30 into
			// +0530, which is the form the Z pattern parses.
			s2.replace(colonIndex, colonIndex + 1, "");
			s = s2.toString();
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			try {
				return formatter.parse(s);
			} catch (ParseException e) {				
				e.printStackTrace();
				// A string that still does not match the pattern gives a null Date instead of an
				// exception, so that field ends up null in the result.
				return null;
			}	
		}		
	}

	public static class DaysOfWeekSerializer implements JsonSerializer<DaysOfTheWeek> {
		@Override
		public JsonElement serialize(DaysOfTheWeek src, Type typeOfSrc,
				JsonSerializationContext context) {			
			// A day travels as its getDayNumber value, and getDayFromDayNumber reverses this on
			// reading.
			return new JsonPrimitive(src.getDayNumber());
		}
	}
	
	public static class DaysOfWeekDeserializer implements JsonDeserializer<DaysOfTheWeek> {

		@Override
		public DaysOfTheWeek deserialize(JsonElement json, Type t,
				JsonDeserializationContext context) {
			// getAsInt throws if the element is not numeric. There is no fallback here, unlike
			// ScheduleTypeDeserializer.
			int n = json.getAsInt();
			return DaysOfTheWeek.getDayFromDayNumber(n);			
		}
		
	}
	
	public static class ScheduleTypeSerializer implements JsonSerializer<DosageSchedule.ScheduleType> {
		@Override
		public JsonElement serialize(DosageSchedule.ScheduleType src, Type typeOfSrc,JsonSerializationContext context) {			
			return new JsonPrimitive(src.getEnumVal());
		}
	}
	
	public static class ScheduleTypeDeserializer implements JsonDeserializer<DosageSchedule.ScheduleType> {

		@Override
		public DosageSchedule.ScheduleType deserialize(JsonElement json, Type t,JsonDeserializationContext context) {
			DosageSchedule.ScheduleType s;
			try {
				int n = json.getAsInt();
				s = DosageSchedule.ScheduleType.typeFromEnumVal(n);
			}
			catch(Exception e){
				// Any failure, whether the element is not an int or typeFromEnumVal throws, yields
				// Daily instead of failing the whole parse.
				s = DosageSchedule.ScheduleType.Daily;
			}
			return s;
		}
		
	}
	
	public static class FormComponentDeserializer implements JsonDeserializer<RequestForm.FormComponent> {

		@Override
		public RequestForm.FormComponent deserialize(JsonElement json, Type t,
				JsonDeserializationContext context) {
				RequestForm.FormComponent component = null;
				// The Type property picks the subclass and is compared ignoring case, so "field"
				// and "Field" both select FormField.
				String componentType = json.getAsJsonObject().get("Type").getAsString();
				// This plain Gson has none of the adapters from createGson. Date, DaysOfTheWeek
				// and ScheduleType fields inside a component are therefore read with Gson's
				// default handling.
				Gson gson = new GsonBuilder().create();
				if (componentType.equalsIgnoreCase("Message")){
					component = gson.fromJson(json, RequestForm.FormMessage.class);
				}
				else if (componentType.equalsIgnoreCase("Field")){
					component = gson.fromJson(json, RequestForm.FormField.class);
				}
				else if (componentType.equalsIgnoreCase("Button")){
					component = gson.fromJson(json, RequestForm.FormButton.class);
				}
                else if (componentType.equalsIgnoreCase("Question")){
                    component = gson.fromJson(json, RequestForm.FormQuestion.class);
                }
				else if (componentType.equalsIgnoreCase("SubmitButton")){
					component = gson.fromJson(json, RequestForm.FormSubmitButton.class);
				}
				else {
					// An unrecognised Type aborts the whole enclosing fromJson call with this
					// exception.
					throw new JsonParseException("Unsupported type in form component deserializer.");
				}
				return component;
		
		}
		
	}
	
	public static Gson createGson(){
		//Use GsonBuilder to register the custom serializers/deserializers.
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Date, DaysOfTheWeek and ScheduleType each get one serializer and one deserializer
		// registration. Gson applies the serializer when writing and the deserializer when
		// reading.
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
		gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
		gsonBuilder.registerTypeAdapter(DaysOfTheWeek.class, new DaysOfWeekSerializer());
		gsonBuilder.registerTypeAdapter(DaysOfTheWeek.class, new DaysOfWeekDeserializer());
		gsonBuilder.registerTypeAdapter(DosageSchedule.ScheduleType.class, new ScheduleTypeSerializer());
		gsonBuilder.registerTypeAdapter(DosageSchedule.ScheduleType.class, new ScheduleTypeDeserializer());
		// FormComponent has only a deserializer, so writing components to JSON uses Gson's
		// reflective default.
		gsonBuilder.registerTypeAdapter(RequestForm.FormComponent.class, new FormComponentDeserializer());
		return gsonBuilder.create();
	}


	/**
	 * A new Gson is built on every call, so each parse repeats all the adapter registrations in
	 * createGson.
	 */
	public static <T> T fromJson(String jsonString, Class<T> classToMapTo) {
		Gson gson = createGson();
		return gson.fromJson(jsonString, classToMapTo);
	}
	
	public static String toJson(Object value) {
		Gson gson = createGson();
		return gson.toJson(value);
	}
	
}
