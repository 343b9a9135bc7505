/*
 * Models a form as a title plus an ordered list of components whose Type names their kind. Each
 * concrete component sets Type in its no-argument constructor, and every other constructor calls
 * this() first, so Type is filled however a component is made. containsSubmitButton and
 * getSubmitButtonId both scan Components in order and look only at FormSubmitButton.
 */
package com.zaltefen.cyberscript.verification;

import java.util.ArrayList;
import java.util.List;

/**
 * A verification form sent by the server (JSON names = field names): Title and Components, each
 * component telling its kind by Type: Message (Text), Field (Label, Key), Question (Text, Key,
 * Choices), Button and SubmitButton (Id, Text).
 */
public class RequestForm {
    public String Title;
    /**
     * An empty list by default, so a form made with no components can still be looped over. The
     * two-argument constructor keeps the caller's list itself.
     */
    public List<FormComponent> Components = new ArrayList<>();

    public RequestForm() {
    }

    public RequestForm(String title, List<FormComponent> components) {
        Title = title;
        Components = components;
    }

    /**
     * A plain FormButton does not count; only the submit kind does.
     */
    public boolean containsSubmitButton() {
        for (FormComponent c : Components) {
            if (c instanceof FormSubmitButton) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the Id of the first submit button, or -1 if there is none. If -1 could be a real Id,
     * call containsSubmitButton to tell the two cases apart.
     */
    public int getSubmitButtonId() {
        for (FormComponent c : Components) {
            if (c instanceof FormSubmitButton) {
                return ((FormSubmitButton) c).Id;
            }
        }
        return -1;
    }

    public static abstract class FormComponent {
        public String Type;
    }

    public static class FormMessage extends FormComponent {
        public String Text;

        public FormMessage() {
            Type = "Message";
        }

        public FormMessage(String text) {
            this();
            Text = text;
        }
    }

    public static class FormField extends FormComponent {
        public String Label;
        public String Key;

        public FormField() {
            Type = "Field";
        }

        public FormField(String label, String key) {
            this();
            Label = label;
            Key = key;
        }
    }

    public static class FormQuestion extends FormComponent {
        public String Text;
        public String Key;
        /**
         * Defaults to empty, so a Question built without choices renders as an empty RadioGroup.
         */
        public List<String> Choices = new ArrayList<>();

        public FormQuestion() {
            Type = "Question";
        }

        public FormQuestion(String text, String key, List<String> choices) {
            this();
            Text = text;
            Key = key;
            Choices = choices;
        }
    }

    public static class FormButton extends FormComponent {
        public int Id;
        public String Text;

        public FormButton() {
            Type = "Button";
        }

        public FormButton(int id, String text) {
            this();
            Id = id;
            Text = text;
        }
    }

    public static class FormSubmitButton extends FormButton {
        public FormSubmitButton() {
            // The implicit super() call has already set Type to "Button"; this line overwrites it.
            Type = "SubmitButton";
        }

        public FormSubmitButton(int id, String text) {
            this();
            Id = id;
            Text = text;
        }
    }
}
